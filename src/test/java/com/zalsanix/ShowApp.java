package com.zalsanix;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.zalsanix.server.StubServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test (surefire doesn't pick it up by name): run by {@link Launch} to start the app as Android would,
 * against the web-service replacement. Prints the visible texts of each screen it reaches and writes its screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowApp {

    @Test
    public void show() throws Exception {
        StubServer server = StubServer.start(AppRunner.servicePort());
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            show("1-main", main);
            TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class,
                    AppRunner.waitForStartedActivity(main)).setup().get();
            AppRunner.idleFor(3000);
            show("2-tabs", tabs);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                show("3-dialog", dialog.getWindow().getDecorView());
            }
        } finally {
            server.stop();
        }
    }

    private static void show(String name, Activity activity) throws Exception {
        System.out.println("Screen " + activity.getComponentName().flattenToShortString() + ":");
        show(name, activity.getWindow().getDecorView());
    }

    private static void show(String name, View view) throws Exception {
        for (String text : AppRunner.visibleTexts(view)) {
            System.out.println("  " + text);
        }
        File png = AppRunner.screenshot(view, new File("target/screenshots/" + name + ".png"));
        System.out.println("  screenshot: " + png.getPath());
    }
}
