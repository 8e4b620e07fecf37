/*
 * Checks that analytics and crash reporting are wired. Before each test, the shadow application
 * routes the Metrica bind intent to a stub IMetricaService. The stub's two callbacks turn every
 * report into an "event | value" string in a thread-safe list. The test starts the app through
 * DeviceHost, waits for the activity's start report, and opens an offer through the offers tab. It
 * then waits for the offer-opening event with its JSON attributes. Last, it crashes a background
 * thread and scans ShadowLog under the Crashlytics tag for the thrown exception. @Config
 * instruments the Metrica package so that Robolectric's shadows also apply inside that library.
 */
package com.zalsanix.notification;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.yandex.metrica.IMetricaService;
import com.zalsanix.AppRunner;
import com.zalsanix.AppTest;
import com.zalsanix.TabsFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Analytics and crash reporting — Metrica activated at start and reporting the app's events, the crash reporter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.yandex.metrica")
public class AnalyticsTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** What the Metrica service (its own process, bound by the library) receives: "event | value" per report. */
    private final List<String> reports = new CopyOnWriteArrayList<String>();
    private final DeviceHost host = new DeviceHost();

    @Before
    public void bindMetricaService() {
        // The shadow routes a bind only when the intent equals this one, so the action, the
        // metrica URI and the package must match what the library passes to bindService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IMetricaService.class.getName(), Uri.parse("metrica://" + app.getPackageName()))
                        .setPackage(app.getPackageName()),
                new ComponentName(app, "com.yandex.metrica.MetricaService"), new IMetricaService.Stub() {
                    @Override
                    public void reportEvent(String event, int type, String value, Bundle configuration) {
                        // Events sent through reportEvent are stored in the same "event | value"
                        // form as those sent through reportData.
                        reports.add(event + " | " + value);
                    }

                    @Override
                    public void reportData(Bundle data) {
                        // The class loader is set before the nested bundle is read, so its
                        // parcelled contents can be unparcelled with the library's classes.
                        data.setClassLoader(IMetricaService.class.getClassLoader());
                        // Each report travels as a nested Bundle; its event name and value are
                        // read from that bundle's keys.
                        Bundle report = data.getBundle("CounterReport.Object");
                        reports.add(report.getString("CounterReport.Event") + " | " + report.getString("CounterReport.Value"));
                    }
                });
    }

    @Test
    public void metricaReportsTheOpenedOfferAndCrashesReachTheReporter() throws Exception {
        TabsFragmentActivity tabs = host.startInSamara().get();
        // The activity's start is reported as an event named after the activity with an empty
        // value.
        waitForReport("TabsFragmentActivity | ");

        host.openTab(tabs, TabsFragmentActivity.OFFERS_TAG);
        host.passUntilShown(tabs, "Еда и напитки");
        DeviceHost.clickRow(DeviceHost.list(tabs), "Еда и напитки");
        host.passUntilShown(tabs, "Второй кофе в подарок при покупке десерта");
        DeviceHost.clickRow(DeviceHost.list(tabs), "Второй кофе в подарок при покупке десерта");
        // The value is the offer's attributes as JSON and must match exactly, including key order.
        waitForReport("Открытие акции | {\"Акция\":\"Второй кофе в подарок при покупке десерта\",\"Город\":\"Самара\","
                + "\"Переход из\":\"Категория\"}");

        // An uncaught exception on a separate thread goes to the default uncaught-exception
        // handler without failing the test thread; join makes sure it has finished before the log
        // is read.
        Thread crashing = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("test crash");
            }
        });
        crashing.start();
        crashing.join();
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            // Any one log item carrying the test exception is enough.
            reported |= item.throwable != null && "test crash".equals(item.throwable.getMessage());
        }
        assertTrue(reported);
    }

    /**
     * On a timeout AppRunner.waitUntil throws an AssertionError; it is rethrown with every report
     * received so far to help diagnose the failure.
     */
    private void waitForReport(final String report) {
        try {
            AppRunner.waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return reports.contains(report);
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError(report + " not in " + reports);
        }
    }
}
