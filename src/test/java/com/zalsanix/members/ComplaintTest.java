/*
 * Drives the member complaint screen under Robolectric: the app starts located in Самара, opens a
 * restaurant member's details and taps its complaint button, then each contact button is checked
 * by the intent it starts. The SMS and e-mail intents carry the same prefilled body, TEXT, with
 * partner, city, category and card number. Whether a mail app exists is set by registering a
 * ResolveInfo for a mailto SENDTO intent with the shadow package manager. Without one, the e-mail
 * button shows an error dialog and starts nothing, and the dialog's positive button tries again.
 */
package com.zalsanix.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.zalsanix.AppRunner;
import com.zalsanix.AppTest;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** A complaint about a member by SMS, e-mail or call; no e-mail app gives the error dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComplaintTest extends AppTest {

    /**
     * Expected body shared by the SMS and e-mail intents; it ends at the problem-description label
     * with nothing after it, so both assertions require the prefilled text to stop there.
     */
    private static final String TEXT = "Партнёр: Кафе «Волжский берег»\nГород: Самара\nКатегория: Рестораны и кафе\n"
            + "Номер карты: 1000001\nОписание проблемы:";

    @Test
    public void aComplaintGoesBySmsEmailOrCall() {
        TabsFragmentActivity tabs = MembersRunner.startInSamara();
        // Installed before any tap so the e-mail button starts an intent; without it the next
        // started activity at the e-mail step would be null and the error dialog would show
        // instead.
        installEmailApp(tabs);
        View complaint = openComplaint(tabs);

        complaint.findViewById(R.id.smsButton).performClick();
        // getNextStartedActivity hands out started intents one at a time in order, so each one is
        // read right after the click that started it.
        Intent sms = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+79000000000", sms.getDataString());
        assertEquals(TEXT, sms.getStringExtra("sms_body"));

        complaint.findViewById(R.id.emailButton).performClick();
        assertEmail(shadowOf(tabs).getNextStartedActivity());

        complaint.findViewById(R.id.callButton).performClick();
        Intent call = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+78000000000", call.getDataString());
    }

    @Test
    public void noEmailAppGivesTheErrorDialogWhoseRetryChecksAgain() {
        TabsFragmentActivity tabs = MembersRunner.startInSamara();
        View complaint = openComplaint(tabs);
        complaint.findViewById(R.id.emailButton).performClick();
        // The dialog may appear only after queued work runs, so frames are drawn until it exists;
        // waitFor gives up with an AssertionError after 30 seconds.
        MembersRunner.waitFor(tabs, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(AppRunner.visibleTexts(dialog.getWindow().getDecorView())
                .contains("На устройстве нет приложения для отправки почты."));
        // Null here proves the click started no activity while no mail app could handle it.
        assertNull(shadowOf(tabs).getNextStartedActivity());

        // The mail app is added only now, so the intent started after the retry shows that the
        // positive button resolves the intent again instead of reusing the first failed lookup.
        installEmailApp(tabs);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // About 100 ms of frames, in 40 ms steps, let the click's posted work run before the
        // started intent is read.
        MembersRunner.frames(tabs, 100);
        assertEmail(shadowOf(tabs).getNextStartedActivity());
    }

    private static View openComplaint(TabsFragmentActivity tabs) {
        // The member is matched by substring, so "Волжский" finds the row «Волжский берег».
        MemberDetailsFragment details = MembersRunner.openMember(tabs, "Рестораны и кафе", "Волжский");
        details.getView().findViewById(R.id.complainButton).performClick();
        // Waits for the catalog tab's current fragment to be a resumed ComplaintsFragment, then
        // draws 500 ms more so its enter animation ends.
        ComplaintsFragment complaint = MembersRunner.waitForCurrent(tabs, "catalog", ComplaintsFragment.class);
        MembersRunner.waitForText(tabs, complaint.getView(), "Жалоба");
        return complaint.getView();
    }

    /** The host's part: an app that handles mailto: is installed on the device. */
    private static void installEmailApp(TabsFragmentActivity tabs) {
        ResolveInfo info = new ResolveInfo();
        info.isDefault = true;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.mail";
        info.activityInfo.name = "org.example.mail.ComposeActivity";
        // Registered for a SENDTO intent on the same mailto address that assertEmail expects in
        // the started intent.
        shadowOf(tabs.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:complaints@example.com")), info);
    }

    private static void assertEmail(Intent email) {
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:complaints@example.com", email.getDataString());
        assertEquals("Жалоба на партнёра", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(TEXT, email.getStringExtra(Intent.EXTRA_TEXT));
    }
}
