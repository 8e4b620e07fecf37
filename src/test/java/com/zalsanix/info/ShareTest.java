/*
 * Checks the share screen, opened either from the info tab or from an item's details. Each share
 * button does one of four things: it starts an intent, asks for confirmation (sometimes copying
 * text and showing a hint first), signs in and posts, or shows a message when no app can take the
 * share. The helpers drive the screens through InfoRunner. Started intents are read one at a time
 * from Robolectric's list, so each test reads them in the order its taps started them.
 */
package com.zalsanix.info;

import static com.zalsanix.info.InfoRunner.answer;
import static com.zalsanix.info.InfoRunner.install;
import static com.zalsanix.info.InfoRunner.message;
import static com.zalsanix.info.InfoRunner.openTab;
import static com.zalsanix.info.InfoRunner.pass;
import static com.zalsanix.info.InfoRunner.shownAlert;
import static com.zalsanix.info.InfoRunner.shows;
import static com.zalsanix.info.InfoRunner.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.zalsanix.AppRunner;
import com.zalsanix.AppTest;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.model.Event;
import com.zalsanix.model.Member;
import com.vk.sdk.VKSdk;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Sharing the app, or an item from its details, by SMS, e-mail, social networks and messengers. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTest {

    /**
     * The share text and link that the app builds; most channels join them with a single space.
     */
    private static final String TEXT = "Скидки у партнёров города по дисконтной карте — установите приложение!";
    private static final String URL = "https://example.com/app";

    /**
     * The info tab's share button must bring up the default header, so the taps that follow reach
     * the share screen.
     */
    private TabsFragmentActivity openShare() {
        TabsFragmentActivity tabs = InfoRunner.firstStartChoosingCity(0);
        openTab(tabs, TabsFragmentActivity.INFO_TAG);
        tap(tabs, R.id.shareButton);
        assertTrue(shows(tabs, tabs.getString(R.string.share_fragment_default_header)));
        return tabs;
    }

    /** Taps the button, says Yes to the confirmation, and closes the hint that the text was copied (if any). */
    private static void confirm(TabsFragmentActivity tabs, int button, int confirmation, Integer hint) {
        tap(tabs, button);
        assertEquals(tabs.getString(confirmation), message(shownAlert()));
        answer(tabs, DialogInterface.BUTTON_POSITIVE);
        // A null hint marks channels that start the app right after the confirmation; the others
        // show a hint first.
        if (hint != null) {
            assertEquals(tabs.getString(hint), message(shownAlert()));
            // Nothing may start while the hint is open; the app starts only after the hint is
            // answered.
            assertNull(shadowOf(tabs).getNextStartedActivity());
            answer(tabs, DialogInterface.BUTTON_POSITIVE);
        }
    }

    private static String clipboard(TabsFragmentActivity tabs) {
        ClipboardManager clipboard = (ClipboardManager) tabs.getSystemService(Context.CLIPBOARD_SERVICE);
        // This throws if nothing was copied, which fails the test.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void theAppIsSharedBySmsEmailAndMessengers() throws Exception {
        TabsFragmentActivity tabs = openShare();
        // Each install registers a package that answers the given action, MIME type or scheme, so
        // the app finds a handler. Without these, the buttons show the messages that
        // appsThatAreNotInstalledGiveTheirMessage checks.
        install(tabs, "com.example.mail", Intent.ACTION_SENDTO, null, "mailto");
        install(tabs, "com.whatsapp", Intent.ACTION_SEND, "text/plain", null);
        install(tabs, "com.facebook.katana", Intent.ACTION_SEND, "text/plain", null);
        install(tabs, "com.instagram.android", Intent.ACTION_SEND, "image/*", null);
        install(tabs, "org.telegram.messenger", Intent.ACTION_SEND, "text/plain", null);

        tap(tabs, R.id.shareSmsButton);
        Intent sms = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // SMS goes out as SENDTO to an empty "smsto:" address, with the text in the "sms_body"
        // extra.
        assertEquals("smsto:", sms.getDataString());
        assertEquals(TEXT + " " + URL, sms.getStringExtra("sms_body"));

        tap(tabs, R.id.shareEmailButton);
        Intent email = shadowOf(tabs).getNextStartedActivity();
        assertEquals("mailto:", email.getDataString());
        assertEquals(tabs.getString(R.string.share_email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(TEXT + " " + URL, email.getStringExtra(Intent.EXTRA_TEXT));

        // This button asks only for confirmation and then starts an intent addressed to that
        // package.
        confirm(tabs, R.id.shareWhatsAppButton, R.string.message_sending_whats_app_confirmation_text, null);
        Intent whatsApp = shadowOf(tabs).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertEquals(TEXT + " " + URL, whatsApp.getStringExtra(Intent.EXTRA_TEXT));

        confirm(tabs, R.id.shareFacebookButton, R.string.message_sending_facebook_confirmation_text,
                R.string.message_before_post_to_facebook);
        Intent facebook = shadowOf(tabs).getNextStartedActivity();
        assertEquals("com.facebook.katana", facebook.getPackage());
        // This channel gets only the link in the intent; the text goes through the clipboard,
        // which is why a hint comes first.
        assertEquals(URL, facebook.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(TEXT, clipboard(tabs));

        confirm(tabs, R.id.shareInstagramButton, R.string.message_sending_instagram_confirmation_text,
                R.string.message_before_post_to_instagram);
        Intent instagram = shadowOf(tabs).getNextStartedActivity();
        assertEquals("com.instagram.android", instagram.getPackage());
        // This share is typed as an image, so the full text and link travel on the clipboard only.
        assertEquals("image/*", instagram.getType());
        assertEquals(TEXT + " " + URL, clipboard(tabs));

        // This button copies the text and shows a hint, but it also puts the text and link in the
        // intent.
        confirm(tabs, R.id.shareTelegramButton, R.string.message_sending_telegram_confirmation_text,
                R.string.message_before_post_to_telegram);
        Intent telegram = shadowOf(tabs).getNextStartedActivity();
        assertEquals("org.telegram.messenger", telegram.getPackage());
        assertEquals(TEXT + " " + URL, telegram.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void twitterAndVkSignInThenPost() throws Exception {
        TabsFragmentActivity tabs = openShare();

        confirm(tabs, R.id.shareTwitterButton, R.string.message_sending_twitter_confirmation_text, null);
        assertEquals(tabs.getString(R.string.message_was_posted_to_twitter), message(shownAlert()));
        // The first log line under this tag must be this post, so this has to be the first post in
        // the test.
        assertEquals("status of twitter: " + TEXT + " " + URL, ShadowLog.getLogsForTag("SocialAuthAdapter").get(0).msg);
        answer(tabs, DialogInterface.BUTTON_POSITIVE);

        // No session exists before the tap; afterwards one does, so the button signed in and then
        // posted.
        assertFalse(VKSdk.wakeUpSession());
        confirm(tabs, R.id.shareVkButton, R.string.message_sending_vk_confirmation_text, null);
        assertTrue(VKSdk.wakeUpSession());
        assertEquals(tabs.getString(R.string.message_was_posted_to_vk), message(shownAlert()));
        // The post sends the text as the message and the link as a separate attachment.
        assertEquals("wall.post {message=" + TEXT + ", attachments=" + URL + "}",
                ShadowLog.getLogsForTag("VKRequest").get(0).msg);
        answer(tabs, DialogInterface.BUTTON_POSITIVE);

        // Signed in already: the next share posts at once.
        confirm(tabs, R.id.shareVkButton, R.string.message_sending_vk_confirmation_text, null);
        assertEquals(tabs.getString(R.string.message_was_posted_to_vk), message(shownAlert()));
        // Two request log lines mean the second share posted with the session it already had.
        assertEquals(2, ShadowLog.getLogsForTag("VKRequest").size());
    }

    @Test
    public void appsThatAreNotInstalledGiveTheirMessage() throws Exception {
        TabsFragmentActivity tabs = openShare();
        // No packages are installed in this test, so every tap gives the message paired with its
        // button; the e-mail button has its own error text.
        int[][] buttonsAndMessages = {
            {R.id.shareFacebookButton, R.string.not_installed_application_message_facebook},
            {R.id.shareWhatsAppButton, R.string.not_installed_application_message_whatsapp},
            {R.id.shareInstagramButton, R.string.not_installed_application_message_instagram},
            {R.id.shareViberButton, R.string.not_installed_application_message_viber},
            {R.id.shareTelegramButton, R.string.not_installed_application_message_telegram},
            {R.id.shareEmailButton, R.string.unavailable_email_handlers_error_text},
        };
        for (int[] buttonAndMessage : buttonsAndMessages) {
            tap(tabs, buttonAndMessage[0]);
            assertEquals(tabs.getString(buttonAndMessage[1]), message(shownAlert()));
            // Each alert is closed before the next tap, so shownAlert reads the new one.
            answer(tabs, DialogInterface.BUTTON_POSITIVE);
        }
        // None of the taps started an activity.
        assertNull(shadowOf(tabs).getNextStartedActivity());
    }

    @Test
    public void smsOnADeviceWithoutAnSmsAppGivesAMessage() throws Exception {
        TabsFragmentActivity tabs = openShare();
        // a tablet: no app takes "smsto:", and starting one fails as on a device
        shadowOf(tabs.getApplication()).checkActivities(true);
        tap(tabs, R.id.shareSmsButton);
        assertEquals(tabs.getString(R.string.not_installed_application_message_sms), message(shownAlert()));
        assertNull(shadowOf(tabs).getNextStartedActivity());
    }

    @Test
    public void aMemberIsSharedFromItsDetails() throws Exception {
        TabsFragmentActivity tabs = InfoRunner.firstStartChoosingCity(0);
        openTab(tabs, TabsFragmentActivity.CATALOG_TAG);
        tapRow(tabs, "Рестораны и кафе");
        tapRow(tabs, "Кафе «Волжский берег»");
        tap(tabs, R.id.shareButton);
        assertTrue(shows(tabs, tabs.getString(R.string.share_fragment_share_member_header)));

        tap(tabs, R.id.shareSmsButton);
        // A member's text is its name, the discount wording, then the link.
        assertEquals("Кафе «Волжский берег» - скидка 10% " + URL,
                shadowOf(tabs).getNextStartedActivity().getStringExtra("sms_body"));
    }

    /** Taps the row that shows the text (or a text starting with it) in the shown list. */
    private static void tapRow(final TabsFragmentActivity tabs, final String text) {
        // Waits until the text shows anywhere in the window, because the list fills in later.
        InfoRunner.passUntil(tabs, new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppRunner.visibleTexts(tabs.getWindow().getDecorView()).toString().contains(text);
            }
        });
        ListView list = (ListView) InfoRunner.findShown(tabs.getWindow().getDecorView(), android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRunner.visibleTexts(list.getChildAt(i)).toString().contains(text)) {
                // Child indexes count from the first row on screen. For example, with the first
                // visible position at 3, child 2 is item 5.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                // Lets the click open the next screen before the caller goes on.
                pass(tabs, 1000);
                return;
            }
        }
        // Reached when the text is on screen but not in any list row that is laid out.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void eachKindOfItemHasItsHeaderAndText() throws Exception {
        TabsFragmentActivity tabs = InfoRunner.firstStartChoosingCity(0);
        openTab(tabs, TabsFragmentActivity.INFO_TAG);
        // The info tab's fragment is used to push share screens directly, as the details screens
        // do.
        InfoTabFragment info = (InfoTabFragment) tabs.getSupportFragmentManager()
                .findFragmentByTag(TabsFragmentActivity.INFO_TAG);

        // The same Member is reused, so its later renaming also sets the name of the coupon's
        // member.
        Member member = new Member();
        member.setName("Кафе «Волжский берег»");
        member.setDiscount("10%");
        ShareFragment share = new ShareFragment();
        share.shareMember(member);
        assertShares(tabs, info, share, R.string.share_fragment_share_member_header,
                "Кафе «Волжский берег» - скидка 10%");

        member.setName("Ресторан «Империал»");
        member.setDiscount("по карте клуба");
        share = new ShareFragment();
        share.shareMember(member);
        // The expected texts put the discount word only before the percentage; a discount that is
        // not a percentage appears as it stands.
        assertShares(tabs, info, share, R.string.share_fragment_share_member_header,
                "Ресторан «Империал» - по карте клуба");

        Event coupon = new Event();
        coupon.setType(Event.Type.COUPON);
        coupon.setName("Купон на стрижку");
        member.setName("Салон красоты «Афродита»");
        coupon.setMember(member);
        share = new ShareFragment();
        share.shareEvent(coupon);
        // A coupon's text is its member's name, then the coupon's name, under the coupon header.
        assertShares(tabs, info, share, R.string.share_fragment_share_coupon_header,
                "Салон красоты «Афродита» - Купон на стрижку");

        Event ticket = new Event();
        ticket.setType(Event.Type.TICKET);
        ticket.setName("Джазовый вечер");
        // Only the day, month, year, hour and minute matter: the expected text formats them as
        // day.month.two-digit-year / hours:minutes after the name.
        Calendar date = Calendar.getInstance();
        date.set(2025, Calendar.JULY, 5, 19, 0);
        ticket.setDate(date.getTime());
        share = new ShareFragment();
        share.shareEvent(ticket);
        assertShares(tabs, info, share, R.string.share_fragment_share_ticket_header, "Джазовый вечер 05.07.25 / 19:00");
    }

    /** Opens the share screen as the details screens do; its header and its SMS text. */
    private static void assertShares(TabsFragmentActivity tabs, InfoTabFragment tab, ShareFragment share, int header,
            String text) {
        // Each share screen is pushed, checked through its SMS text, and then closed with the
        // title bar's button before the next one is pushed.
        tab.pushFragment(share, true);
        pass(tabs, 500);
        assertTrue(shows(tabs, tabs.getString(header)));
        tap(tabs, R.id.shareSmsButton);
        assertEquals(text + " " + URL, shadowOf(tabs).getNextStartedActivity().getStringExtra("sms_body"));
        tap(tabs, R.id.actionBarButtonContainer);
    }
}
