/*
 * Opens one member's details in a started app and drives its vote button, a TextView whose text is
 * the vote count and whose selected state marks the card's own vote. Each click is answered by the
 * test service. waitForCount polls through MembersRunner.waitFor until the text shows the expected
 * count, and only then are the selected and enabled states checked. One test votes first through
 * the service's URL so that the app's own vote is refused and an AlertDialog appears. Another
 * stops and restarts the activity while the answer is pending, which is why it uses its own start
 * that keeps the ActivityController.
 */
package com.zalsanix.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.zalsanix.AppRunner;
import com.zalsanix.AppTest;
import com.zalsanix.MainActivity;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;

import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Vote and unvote a member; the count and the button follow the service's answer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoteTest extends AppTest {

    @Test
    public void votingAndUnvotingChangeTheCountAndTheButton() {
        TabsFragmentActivity tabs = MembersRunner.startInSamara();
        MemberDetailsFragment details = MembersRunner.openMember(tabs, "Рестораны и кафе", "Волжский");
        final TextView vote = (TextView) details.getView().findViewById(R.id.voteButton);
        // Starting state: a count of 12 and no vote from this card.
        assertEquals("12", vote.getText().toString());
        assertFalse(vote.isSelected());

        // The first click votes: the count goes from 12 to 13 and the button becomes selected.
        vote.performClick();
        waitForCount(tabs, vote, "13");
        assertTrue(vote.isSelected());
        // The button must be usable again once the answer has arrived.
        assertTrue(vote.isEnabled());

        // The second click takes the vote back: 13 returns to 12 and the selection clears.
        vote.performClick();
        waitForCount(tabs, vote, "12");
        assertFalse(vote.isSelected());
        assertTrue(vote.isEnabled());
    }

    @Test
    public void aVoteTheServiceRefusesShowsTheErrorAndKeepsTheCount() throws Exception {
        TabsFragmentActivity tabs = MembersRunner.startInSamara();
        MemberDetailsFragment details = MembersRunner.openMember(tabs, "Рестораны и кафе", "Волжский");
        // the card has voted elsewhere meanwhile, so the service answers "false" to the app's vote
        new URL("http://127.0.0.1:" + AppRunner.servicePort() + "/member/101/vote?cardNumber=1000001").openStream().close();
        final TextView vote = (TextView) details.getView().findViewById(R.id.voteButton);
        vote.performClick();
        // The condition waits for both the shown dialog and the re-enabled button, so the
        // assertions below run only after the refusal has been fully handled.
        MembersRunner.waitFor(tabs, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && vote.isEnabled();
            }
        });
        // The dialog's message is expected as the first visible text in its decor view.
        assertEquals("Не удалось отдать голос. Попробуйте ещё раз.",
                AppRunner.visibleTexts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).get(0));
        // A refused vote leaves the count at 12 and the button unselected.
        assertEquals("12", vote.getText().toString());
        assertFalse(vote.isSelected());
    }

    @Test
    public void aVoteAnsweredWhileTheUserIsAwayLeavesTheButtonUsable() {
        // Uses this class's own start so the controller can pause, stop and restart the same
        // activity.
        ActivityController<TabsFragmentActivity> app = startInSamara();
        MemberDetailsFragment details = MembersRunner.openMember(app.get(), "Рестораны и кафе", "Волжский");
        TextView vote = (TextView) details.getView().findViewById(R.id.voteButton);
        vote.performClick();
        // the user leaves the app before the answer comes, and comes back
        app.pause().stop();
        // The service's answer can arrive while the activity is stopped.
        AppRunner.idleFor(1000);
        app.restart().resume();
        // restart and resume keep the same activity instance, so the vote view taken before the
        // stop is still the one on screen.
        waitForCount(app.get(), vote, "13");
        // Extra frames let any late update run before the button is checked.
        MembersRunner.frames(app.get(), 500);
        assertTrue(vote.isEnabled());
    }

    /** As MembersRunner.startInSamara, keeping the screen's controller to pause it (the device has its battery state). */
    private static ActivityController<TabsFragmentActivity> startInSamara() {
        AppRunner.chargeBattery();
        // MainActivity is set up only to obtain the intent it starts; the tabs screen is then
        // built from that intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<TabsFragmentActivity> app =
                Robolectric.buildActivity(TabsFragmentActivity.class, AppRunner.waitForStartedActivity(main)).setup();
        AppRunner.locate(app.get(), 53.195878, 50.100202);
        return app;
    }

    /**
     * Compares the button's whole text with the expected count on each poll.
     */
    private static void waitForCount(TabsFragmentActivity tabs, final TextView vote, final String count) {
        MembersRunner.waitFor(tabs, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count.equals(vote.getText().toString());
            }
        });
    }
}
