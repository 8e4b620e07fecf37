/*
 * Tests the info tab: the terms of use shown as HTML, the about screen, the website links and two
 * mail actions. It also covers the error dialog, with its retry, shown when no app handles mail.
 * Each test starts through openInfo, choosing Самара. Whether InfoRunner.install has registered a
 * mailto activity before a tap decides between a started intent and the error dialog.
 */
package com.zalsanix.info;

import static com.zalsanix.info.InfoRunner.answer;
import static com.zalsanix.info.InfoRunner.findShown;
import static com.zalsanix.info.InfoRunner.install;
import static com.zalsanix.info.InfoRunner.message;
import static com.zalsanix.info.InfoRunner.openTab;
import static com.zalsanix.info.InfoRunner.shownAlert;
import static com.zalsanix.info.InfoRunner.shows;
import static com.zalsanix.info.InfoRunner.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.zalsanix.AppTest;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.utils.HtmlTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The info menu with terms of use, about and feedback. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest extends AppTest {

    /**
     * Checking the title means every later tap starts from the info menu.
     */
    private TabsFragmentActivity openInfo() {
        TabsFragmentActivity tabs = InfoRunner.firstStartChoosingCity(0);
        openTab(tabs, TabsFragmentActivity.INFO_TAG);
        assertTrue(shows(tabs, tabs.getString(R.string.info_fragment_title)));
        return tabs;
    }

    @Test
    public void infoMenuOpensTermsAboutAndFeedback() throws Exception {
        TabsFragmentActivity tabs = openInfo();
        // The mail app is installed before any tap, so the feedback and email buttons start
        // intents instead of showing the error dialog.
        install(tabs, "com.example.mail", Intent.ACTION_SENDTO, null, "mailto");

        tap(tabs, R.id.termsOfUseButton);
        HtmlTextView content = (HtmlTextView) findShown(tabs.getWindow().getDecorView(), R.id.contentTextView);
        // The shadow records the last loadDataWithBaseURL call, so the HTML is checked as it was
        // passed in, not as rendered.
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("1. Дисконтная карта"));
        HtmlTextView header = (HtmlTextView) findShown(tabs.getWindow().getDecorView(), R.id.headerTextView);
        assertTrue(shadowOf(header).getLastLoadDataWithBaseURL().data.contains("Пользовательское соглашение"));
        // The action bar button returns from the terms to the info menu.
        tap(tabs, R.id.actionBarButtonContainer);
        assertTrue(shows(tabs, tabs.getString(R.string.info_fragment_title)));

        tap(tabs, R.id.feedbackButton);
        // getNextStartedActivity consumes the intent, so each later check reads only the intent of
        // its own tap.
        Intent feedback = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        // For a mailto URI, the scheme-specific part is the address alone.
        assertEquals("feedback@example.com", feedback.getData().getSchemeSpecificPart());
        assertEquals(tabs.getString(R.string.feedback_email_subject), feedback.getStringExtra(Intent.EXTRA_SUBJECT));

        tap(tabs, R.id.aboutDeveloperButton);
        assertTrue(shows(tabs, tabs.getString(R.string.info_about_text)));
        tap(tabs, R.id.openWebsiteButton);
        assertEquals("https://example.com", shadowOf(tabs).getNextStartedActivity().getDataString());
        tap(tabs, R.id.topDogLogo);
        assertEquals("https://developer.example.com", shadowOf(tabs).getNextStartedActivity().getDataString());
        tap(tabs, R.id.sendEmailButton);
        Intent email = shadowOf(tabs).getNextStartedActivity();
        assertEquals("info@example.com", email.getData().getSchemeSpecificPart());
        assertEquals(tabs.getString(R.string.company_email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        tap(tabs, R.id.actionBarButtonContainer);
        assertTrue(shows(tabs, tabs.getString(R.string.info_fragment_title)));
    }

    @Test
    public void withoutAMailAppFeedbackAndAboutOfferARetry() throws Exception {
        TabsFragmentActivity tabs = openInfo();

        tap(tabs, R.id.feedbackButton);
        assertEquals(tabs.getString(R.string.unavailable_email_handlers_error_text), message(shownAlert()));
        // The dialog appears instead of an intent being started.
        assertNull(shadowOf(tabs).getNextStartedActivity());
        // With nothing installed, the retry fails again and shows the same message.
        answer(tabs, DialogInterface.BUTTON_POSITIVE);
        assertEquals(tabs.getString(R.string.unavailable_email_handlers_error_text), message(shownAlert()));
        // The negative button closes the dialog without retrying.
        answer(tabs, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shownAlert());

        tap(tabs, R.id.aboutDeveloperButton);
        tap(tabs, R.id.sendEmailButton);
        assertEquals(tabs.getString(R.string.unavailable_email_handlers_error_text), message(shownAlert()));
        // The app is installed while the dialog is open, so the positive retry now finds it and
        // starts the mail intent.
        install(tabs, "com.example.mail", Intent.ACTION_SENDTO, null, "mailto");
        answer(tabs, DialogInterface.BUTTON_POSITIVE);
        assertNull(shownAlert());
        assertEquals("info@example.com", shadowOf(tabs).getNextStartedActivity().getData().getSchemeSpecificPart());
    }
}
