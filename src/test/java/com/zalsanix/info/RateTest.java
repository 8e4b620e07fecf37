/*
 * Checks when the rate prompt appears by launching the main screen again and again while the
 * device clock is moved on by whole days. Each launch() finishes the previous screen, builds a new
 * one from the first launch's intent, and lets it run. It returns a dialog only if a new dialog is
 * showing with the prompt's title. The tests count launches and days against that result.
 */
package com.zalsanix.info;

import static com.zalsanix.info.InfoRunner.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalsanix.AppTest;
import com.zalsanix.TabsFragmentActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The rate prompt after 10 launches and 7 days since installation (res/values/integers.xml). The rate
 * library's package is instrumented, so that its clock is the device's, which the test moves on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "hotchemi.android.rate")
public class RateTest extends AppTest {

    /**
     * Kept from the first launch so that later launches re-create the same screen without choosing
     * a city again.
     */
    private Intent mainScreen;
    /**
     * The live screen; it is finished before the next launch so that only one instance runs at a
     * time.
     */
    private TabsFragmentActivity tabs;

    /**
     * A launch of the main screen: the first through the launcher; later ones as Android re-creates it from its
     * intent. Returns the rate dialog if the launch shows it.
     */
    private AlertDialog launch() {
        // Dialogs are compared by identity with this one, so a dialog left over from an earlier
        // launch is not taken for a new prompt.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        if (tabs != null) {
            tabs.finish();
        }
        if (mainScreen == null) {
            tabs = InfoRunner.firstStartChoosingCity(0);
            mainScreen = tabs.getIntent();
        } else {
            tabs = Robolectric.buildActivity(TabsFragmentActivity.class, mainScreen).setup().get();
        }
        pass(tabs, 100);
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Both conditions are needed: the dialog must be new and showing, and the title tells the
        // rate prompt apart from any other alert.
        boolean rate = latest != before && latest.isShowing()
                && "Оцените приложение".equals(String.valueOf(shadowOf(latest).getTitle()));
        return rate ? latest : null;
    }

    private static void days(int days) {
        // Moves the clock that the instrumented rate library reads, so days pass without real
        // waiting.
        ShadowSystemClock.advanceBy(Duration.ofDays(days));
    }

    @Test
    public void theRateDialogShowsAtTheTenthLaunchAfterSevenDays() {
        assertNull(launch());
        days(7);
        // The loop makes launches 2 to 9, which gives nine launches in all; the launch below is
        // the tenth.
        for (int i = 2; i < 10; i++) {
            assertNull("launch " + i, launch());
        }
        AlertDialog rate = launch();
        assertNotNull(rate);
        // The neutral button is the one that asks for a reminder later.
        assertEquals("Напомнить позже", rate.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        InfoRunner.answer(tabs, DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(tabs).getNextStartedActivity();
        assertEquals("market://details?id=com.zalsanix", market.getDataString());
        // After the user agrees to rate, no prompt appears even a month later.
        days(30);
        assertNull(launch());
    }

    @Test
    public void theRateDialogWaitsForTheInstallDaysAndTheRemindInterval() {
        // Ten launches on day 0 reach the launch count, but the days rule still holds the prompt
        // back.
        for (int i = 1; i <= 10; i++) {
            assertNull("launch " + i, launch());
        }
        // Six days is one day short of seven, so the eleventh launch still shows nothing.
        days(6);
        assertNull(launch());
        days(1);
        AlertDialog rate = launch();
        assertNotNull(rate);
        InfoRunner.answer(tabs, DialogInterface.BUTTON_NEUTRAL);

        // After "remind later", two days are not enough and the third day brings the prompt back.
        days(2);
        assertNull(launch());
        days(1);
        rate = launch();
        assertNotNull(rate);
        // The negative answer ends the prompts: none appears 30 days later.
        InfoRunner.answer(tabs, DialogInterface.BUTTON_NEGATIVE);
        days(30);
        assertNull(launch());
    }
}
