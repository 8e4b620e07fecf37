package com.zalsanix.notification;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.zalsanix.AppRunner;
import com.zalsanix.R;
import com.zalsanix.SlideMenuAdapter;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.model.OfferToCategory;
import com.zalsanix.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ExploreTest {
    private StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start(AppRunner.servicePort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void frames(int ms) { for (int i = 0; i < ms / 20; i++) shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS); }

    @Test
    public void explore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceHost host = new DeviceHost();
        ActivityController<TabsFragmentActivity> tc = host.startInSamara();
        host.runStarted(ObjectsAvailabilityNotificationService.class);
        AppRunner.idleFor(1000);
        host.db().getOfferDao().deleteById(1001);
        com.j256.ormlite.stmt.DeleteBuilder<OfferToCategory, Integer> del = host.db().getOfferToCategoryDao().deleteBuilder();
        del.where().eq("offerId", 1001);
        del.delete();
        host.db().getEventDao().deleteById(3004);
        host.battery(80, 0);
        tc.pause().stop();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        shadowOf(am).fireAlarm(alarm);
        host.runStarted(ObjectsAvailabilityNotificationService.class);
        Notification n = host.waitForNotification(1);
        System.out.println("EXPLORE n " + n.extras);
        for (String k : n.extras.keySet()) System.out.println("EXPLORE  " + k + "=" + n.extras.get(k));
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        System.out.println("EXPLORE lines " + java.util.Arrays.toString(lines));
        AppRunner.idleFor(500);
        tc.restart().resume();
        System.out.println("EXPLORE alarms after restart " + shadowOf(am).getScheduledAlarms().size());
        TabsFragmentActivity tabs = tc.get();
        tabs.openSlideMenu();
        DeviceHost.frames(tabs, 600);
        ListView menu = (ListView) tabs.findViewById(R.id.menuList);
        AppRunner.screenshot(tabs.getWindow().getDecorView(), new java.io.File("target-background/screenshots/badges.png"));
        tabs.onBackPressed();
        org.robolectric.shadows.ShadowLog.stream = System.out; DeviceHost.openTab(tabs, TabsFragmentActivity.COUPONS_TAG);
        final TabsFragmentActivity ft = tabs; final DeviceHost fh = host;
        try { AppRunner.waitUntil(new java.util.concurrent.Callable<Boolean>() { public Boolean call() { DeviceHost.frames(ft, 100); fh.runStarted(ObjectsAvailabilityNotificationService.class); View m = ft.findViewById(R.id.mark_as_read_frame); return m != null && m.isShown(); }}); } catch (AssertionError e) { System.out.println("EXPLORE no mark"); for (java.util.Map.Entry<Thread, StackTraceElement[]> en : Thread.getAllStackTraces().entrySet()) { boolean z = false; for (StackTraceElement el : en.getValue()) z |= el.getClassName().startsWith("com.zalsanix"); if (z) { System.out.println("EXPLORE THREAD " + en.getKey()); for (StackTraceElement el : en.getValue()) System.out.println("EXPLORE      " + el); } } }
        com.zalsanix.BackNavigationFragment bt = (com.zalsanix.BackNavigationFragment) tabs.getSupportFragmentManager().findFragmentByTag(TabsFragmentActivity.COUPONS_TAG);
        System.out.println("EXPLORE tab " + bt + " visible " + bt.isVisible() + " root " + bt.getRootFragment() + " frags " + bt.getChildFragmentManager().getFragments());
        for (android.support.v4.app.Fragment f : bt.getChildFragmentManager().getFragments()) System.out.println("EXPLORE  frag " + f + " vis " + f.isVisible() + " view " + (f.getView() == null ? null : AppRunner.visibleTexts(f.getView())) + " kids " + f.getChildFragmentManager().getFragments());
        System.out.println("EXPLORE offers " + AppRunner.visibleTexts(tabs.getWindow().getDecorView()));
        AppRunner.screenshot(tabs.getWindow().getDecorView(), new java.io.File("target-background/screenshots/offers.png"));
        View mark = tabs.findViewById(R.id.mark_as_read_frame);
        System.out.println("EXPLORE mark " + mark + " " + (mark == null ? "" : mark.isShown()));
        mark.performClick();
        host.runStarted(ObjectsAvailabilityNotificationService.class);
        AppRunner.idleFor(1000);
        DeviceHost.frames(tabs, 300);
        System.out.println("EXPLORE after mark " + AppRunner.visibleTexts(menu) + " notif " + host.notifications().getNotification(1));
    }

    @Test
    public void coupons() throws Exception {
        DeviceHost host = new DeviceHost();
        ActivityController<TabsFragmentActivity> tc = host.startInSamara();
        host.runStarted(ObjectsAvailabilityNotificationService.class);
        final TabsFragmentActivity tabs = tc.get();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        DeviceHost.openTab(tabs, TabsFragmentActivity.COUPONS_TAG);
        for (int q = 0; q < 20; q++) { DeviceHost.frames(tabs, 100); AppRunner.idleFor(100); host.runStarted(ObjectsAvailabilityNotificationService.class); }
        System.out.println("EXPLORE2 " + AppRunner.visibleTexts(tabs.getWindow().getDecorView()));
    }

    static ListView findList(View v) {
        if (v instanceof ListView && v.getId() != R.id.menuList && v.isShown()) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { ListView l = findList(g.getChildAt(i)); if (l != null) return l; }
        }
        return null;
    }
}
