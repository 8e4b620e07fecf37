// Stand-in for AppRate (android-rate): counts the app's launches and the days since installation in
// SharedPreferences and, once the set numbers are reached, shows a rate dialog until the user rates
// the app or declines; "later" (the neutral button, when set) starts the remind interval again.
package hotchemi.android.rate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

public class AppRate {

    private static final String PREFERENCES_NAME = "app_rate";
    private static final String INSTALL_DATE = "install_date";
    private static final String LAUNCH_TIMES = "launch_times";
    private static final String REMIND_DATE = "remind_date";
    private static final String SHOW_DIALOG = "show_dialog";

    private static AppRate instance;

    private final Context context;
    private int installDays = 10;
    private int launchTimes = 10;
    private int remindInterval = 1;
    private boolean showNeutralButton;

    private AppRate(Context context) {
        this.context = context;
    }

    /** One instance per application (Robolectric gives each test a new application in the same process). */
    public static AppRate with(Context context) {
        // Unlike the library, whose with() keeps its first instance for the rest of the process,
        // this stub makes a new instance whenever the application context differs, so the settings
        // made on an older instance are dropped.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AppRate(context.getApplicationContext());
        }
        return instance;
    }

    public AppRate setInstallDays(int installDays) {
        this.installDays = installDays;
        return this;
    }

    public AppRate setLaunchTimes(int launchTimes) {
        this.launchTimes = launchTimes;
        return this;
    }

    /** In days. */
    public AppRate setRemindInterval(int remindInterval) {
        this.remindInterval = remindInterval;
        return this;
    }

    public AppRate setShowNeutralButton(boolean showNeutralButton) {
        this.showNeutralButton = showNeutralButton;
        return this;
    }

    /** Counts a launch; the first one also records the installation date. */
    public void monitor() {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        if (!preferences.contains(INSTALL_DATE)) {
            editor.putLong(INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(LAUNCH_TIMES, preferences.getInt(LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    public static boolean showRateDialogIfMeetsConditions(Activity activity) {
        boolean meetsConditions = instance.meetsConditions();
        if (meetsConditions) {
            instance.showRateDialog(activity);
        }
        return meetsConditions;
    }

    private boolean meetsConditions() {
        SharedPreferences preferences = getPreferences();
        return preferences.getBoolean(SHOW_DIALOG, true)
                && preferences.getInt(LAUNCH_TIMES, 0) >= launchTimes
                && isDaysAgo(preferences.getLong(INSTALL_DATE, 0), installDays)
                && isDaysAgo(preferences.getLong(REMIND_DATE, 0), remindInterval);
    }

    private static boolean isDaysAgo(long date, int days) {
        return System.currentTimeMillis() - date >= TimeUnit.DAYS.toMillis(days);
    }

    private void showRateDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog texts are fixed here, while the library takes them from its own string
        // resources.
        builder.setTitle("Оцените приложение");
        builder.setMessage("Если вам нравится приложение, пожалуйста, оцените его. Это займёт не больше минуты. "
                + "Спасибо за поддержку!");
        builder.setPositiveButton("Оценить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getPreferences().edit().putBoolean(SHOW_DIALOG, false).apply();
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + context.getPackageName())));
            }
        });
        if (showNeutralButton) {
            builder.setNeutralButton("Напомнить позже", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getPreferences().edit().putLong(REMIND_DATE, System.currentTimeMillis()).apply();
                }
            });
        }
        builder.setNegativeButton("Нет, спасибо", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getPreferences().edit().putBoolean(SHOW_DIALOG, false).apply();
            }
        });
        builder.show();
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
