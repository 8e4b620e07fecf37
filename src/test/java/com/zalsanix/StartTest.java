/*
 * Checks the launch path against a fresh stub server and an empty database in each test.
 * MainActivity registers the card, stores its barcode and QR images, and starts
 * TabsFragmentActivity with the card as the "card" extra. Other tests cover a second launch,
 * launching without a network, a refused card and a launcher stopped mid-load. The waits go
 * through AppRunner.waitUntil, which fails after about 20 seconds.
 */
package com.zalsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.zalsanix.model.Card;
import com.zalsanix.persistence.db.ImageHelper;
import com.zalsanix.server.StubServer;
import com.zalsanix.utils.Utils;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The launcher registers the card against the replacement and opens the main screen; its error paths. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void startRegistersTheCardLoadsItsCodesAndOpensTheMainScreenWelcomingOnlyOnTheFirstLaunch() throws Exception {
        // start waits for MainActivity's next intent and builds TabsFragmentActivity from it, so
        // the card extra is exactly what the launcher passed.
        TabsFragmentActivity tabs = AppRunner.start();

        Card card = (Card) tabs.getIntent().getSerializableExtra("card");
        assertEquals(1000001, card.getNumber());
        assertEquals(1000001, Utils.getCardNumber(tabs));
        ImageHelper images = new ImageHelper(tabs);
        // Both images must be stored with a bitmap, since offline launches draw them from here.
        assertNotNull(images.queryForId(card.getBarcodeId()).getBitmap());
        assertNotNull(images.queryForId(card.getQrcodeId()).getBitmap());
        assertTrue(AppRunner.visibleTexts(tabs.getWindow().getDecorView()).contains("Моя карта"));

        Dialog welcome = ShadowDialog.getLatestDialog();
        String welcomeText = tabs.getString(R.string.welcome_dialog_text);
        assertTrue(welcome.isShowing());
        assertTrue(AppRunner.visibleTexts(welcome.getWindow().getDecorView()).contains(welcomeText));
        welcome.findViewById(R.id.contentView).performClick();
        assertFalse(welcome.isShowing());

        // The database is reset only in @Before, so this second start finds the stored card.
        TabsFragmentActivity again = AppRunner.start();
        assertEquals(1000001, ((Card) again.getIntent().getSerializableExtra("card")).getNumber());
        // Every dialog shown in the test is checked, including the dismissed first welcome, so
        // only one still showing the welcome text fails.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing() && AppRunner.visibleTexts(dialog.getWindow().getDecorView()).contains(welcomeText));
        }
    }

    @Test
    public void offlineTheStoredCardOpensTheMainScreenWithItsStoredCodes() {
        AppRunner.start();
        // Nulling the field makes stopServer in @After skip the already stopped server.
        server.stop();
        server = null;
        setNetworkAvailable(false);

        // With no server and no network, the card and codes can only come from the first start's
        // storage.
        TabsFragmentActivity tabs = AppRunner.start();

        assertEquals(1000001, ((Card) tabs.getIntent().getSerializableExtra("card")).getNumber());
        final ViewPager pager = (ViewPager) tabs.findViewById(R.id.viewPager);
        // The second page's code image is filled in later, so the test waits for a drawable.
        pager.setCurrentItem(1);
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ImageView code = (ImageView) pager.getChildAt(1).findViewById(R.id.codeImageView);
                return code.getDrawable() != null;
            }
        });
    }

    @Test
    public void offlineWithNoStoredCardTheAlertOffersExitAndTryAgainWhichLoadsOnceTheServiceAnswers() {
        // Network is off before the first launch, so the fresh database holds no card to fall back
        // on.
        setNetworkAvailable(false);
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog noInternet = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(first.getString(R.string.unavailable_internet_connection_text),
                shadowOf(noInternet).getMessage().toString());
        // The alert is not cancelable, so only its buttons can leave it.
        assertFalse(shadowOf(noInternet).isCancelable());
        click(noInternet, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(first.isFinishing());

        // Online, but the service does not answer: the same alert, until it does.
        setNetworkAvailable(true);
        // The stopped server stays in the field until it is reassigned below, so @After then stops
        // the new one.
        server.stop();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Passing the earlier alert keeps waitForNewAlert from returning it again.
        AlertDialog retry = waitForNewAlert(noInternet);
        assertEquals(first.getString(R.string.unavailable_internet_connection_text), shadowOf(retry).getMessage().toString());
        // Try again retries the load. With the server still down, another alert appears.
        click(retry, DialogInterface.BUTTON_POSITIVE);
        AlertDialog again = waitForNewAlert(retry);

        server = StubServer.start(AppRunner.servicePort());
        click(again, DialogInterface.BUTTON_POSITIVE);
        TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class,
                AppRunner.waitForStartedActivity(second)).setup().get();
        assertEquals(1000001, ((Card) tabs.getIntent().getSerializableExtra("card")).getNumber());
    }

    @Test
    public void aBlockedCardShowsItsAlertAndTheAppEnds() {
        // This ANDROID_ID is the one the test expects the stub server to refuse as blocked.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "blocked-device");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog blocked = waitForNewAlert(null);
        assertEquals(main.getString(R.string.blocked_card_error_text), shadowOf(blocked).getMessage().toString());
        // Nothing may be started before the alert's button is pressed, nor after it ends the app.
        assertNull(shadowOf(main).getNextStartedActivity());
        click(blocked, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aLauncherStoppedWhileItsCodesLoadOpensTheMainScreenOnceOnReturn() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ImageHelper images = new ImageHelper(main.get());
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time until image 100000 is stored, then stops, so the
        // launcher is stopped mid-load. When the looper is idle it sleeps 5 ms, so 4000 rounds
        // bound the wait.
        for (int i = 0; i < 4000 && images.queryForId(100000) == null; i++) { // the new card's barcode, then it stops
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        main.pause().stop();
        AppRunner.idleFor(1000);
        // While stopped, the launcher must not open the main screen, even after a second of
        // background work.
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        main.restart().resume();
        // On return it starts the main screen. The later check rules out a second start.
        AppRunner.waitForStartedActivity(main.get());
        AppRunner.idleFor(1000);
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    private static void setNetworkAvailable(boolean available) {
        // A null active network means no connection. Otherwise a connected Wi-Fi network is
        // reported.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(available ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the looper runs what the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog waitForNewAlert(final AlertDialog previous) {
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                return latest != null && latest != previous && latest.isShowing();
            }
        });
        // Read again after the wait. It is the matched alert unless a newer one appeared
        // meanwhile.
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
