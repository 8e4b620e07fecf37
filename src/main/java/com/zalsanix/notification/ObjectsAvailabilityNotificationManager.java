package com.zalsanix.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.zalsanix.R;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

/**
 * Менеджер планирует периодическое обновление информации о новых предложениях и событиях.
 */
public class ObjectsAvailabilityNotificationManager {

    private final Context context;

    /**
     * At most one alarm is pending. Each start sets a single one-shot alarm, and
     * ObjectsAvailabilityUpdateTimeReceiver sets the next one after each firing.
     */
    public ObjectsAvailabilityNotificationManager(Context context) {
        this.context = Preconditions.checkNotNull(context);
    }

    public void startBackgroundNotifications() {
        final long repeatInterval = getRepeatIntervalForNewOffersAndEventsCount();
        final PendingIntent operation = getNewOffersUpdateTimePendingIntent();
        final AlarmManager alarmManager = getAlarmManager();
        // One-shot RTC_WAKEUP alarm that wakes the device. If the resource holds 6 hours, it fires
        // 21,600,000 ms from now.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + repeatInterval, operation);
    }

    public void stopBackgroundNotifications() {
        // Built the same way as in start (same receiver, request code 0), so the cancel matches
        // the scheduled alarm.
        final PendingIntent operation = getNewOffersUpdateTimePendingIntent();
        final AlarmManager alarmManager = getAlarmManager();
        alarmManager.cancel(operation);
    }

    /**
     * Возвращает истину, если заряд батареи низкий - не более 20%.
     *
     * @return истина - если заряд батареи низкий
     */
    private boolean isLowBattery() {
        final Intent batteryStatus = getBatteryStatus();
        final int currentLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Float division: level 15 with scale 100 gives 0.15, which counts as low. Integer
        // division would give 0.
        final float batteryPct = currentLevel / (float) scale;
        return batteryPct <= 0.20;
    }

    /**
     * Возвращает истину, если телефон заряжается с адаптера питания.
     *
     * @return истина - если телефон заряжается с адаптера питания
     */
    private boolean isBatteryPluggedAc() {
        final Intent batteryStatus = getBatteryStatus();
        final int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
    }

    /**
     * Возвращает интент с информацией о состоянии батареи.
     *
     * @return интент с информацией о состоянии батареи
     */
    private Intent getBatteryStatus() {
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver registers nothing and just returns the last sticky
        // ACTION_BATTERY_CHANGED intent.
        return context.getApplicationContext().registerReceiver(null, intentFilter);
    }

    /**
     * Возвращает интервал для запроса количества новых предложений и событий.
     *
     * @return интервал для запроса количества предложений и событий
     */
    private long getRepeatIntervalForNewOffersAndEventsCount() {
        int intervalId;
        // The low-battery interval applies only at 20% or less while not on AC. USB or wireless
        // charging still counts as low.
        if (!isLowBattery() || isBatteryPluggedAc()) {
            intervalId = R.integer.new_offers_and_events_count_okay_battery_refresh_interval_hours;
        } else {
            intervalId = R.integer.new_offers_and_events_count_low_battery_refresh_interval_hours;
        }
        // The resource holds whole hours, which are converted to milliseconds for AlarmManager.
        return TimeUnit.HOURS.toMillis(context.getResources().getInteger(intervalId));
    }

    private PendingIntent getNewOffersUpdateTimePendingIntent() {
        final int requestCode = 0;
        final Intent intent = new Intent(context, ObjectsAvailabilityUpdateTimeReceiver.class);
        // Each call cancels the previous PendingIntent and creates a new one.
        final int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
