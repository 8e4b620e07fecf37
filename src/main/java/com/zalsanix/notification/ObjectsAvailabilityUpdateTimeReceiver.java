/*
 * Alarm target that asks ObjectsAvailabilityNotificationService to refresh the new offer and event
 * counts, then schedules the next alarm through ObjectsAvailabilityNotificationManager, so the
 * alarm keeps repeating by rescheduling itself each time it fires.
 */
package com.zalsanix.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Ресивер времени обновления информации о новых предложениях/событиях.
 */
public class ObjectsAvailabilityUpdateTimeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Intent serviceIntent = new Intent(context, ObjectsAvailabilityNotificationService.class);
        serviceIntent.setAction(ObjectsAvailabilityNotificationService.UPDATE_NEW_OFFERS_AND_EVENTS_COUNT_ACTION);
        context.startService(serviceIntent);

        //после запуска сервиса запустить таймер для следующего запуска сервиса
        final ObjectsAvailabilityNotificationManager manager = new ObjectsAvailabilityNotificationManager(context);
        // startBackgroundNotifications sets a single one-shot alarm, so without this call the
        // updates would stop after one run; the interval is chosen again each time from the
        // current battery state.
        manager.startBackgroundNotifications();
    }
}
