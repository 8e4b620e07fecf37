/*
 * Checks the card pager and the full-screen card. The pager has three pages: the card image, then
 * two code pages. Each page shows the card number 1000001, and the page indicator follows the
 * current page. For each code page the test waits until the indicator, the page's layout and its
 * code image agree. Two clicks on the card start just one full-screen activity, which shows the
 * card drawable and closes on a tap. A second test sends the luxury broadcast just before the
 * screen is torn down, and it passes if nothing throws afterwards.
 */
package com.zalsanix.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.zalsanix.AppRunner;
import com.zalsanix.AppTest;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.card.FullScreenCardActivity;
import com.zalsanix.card.NumberView;
import com.zalsanix.utils.LuxuryUtils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The card pager (card, barcode, QR code) with its page indicator, and the full-screen card. */
@RunWith(RobolectricTestRunner.class)
public class MyCardTest extends AppTest {

    /**
     * Each test starts from a device with no stored state.
     */
    @Before
    public void newDevice() {
        Shell.newDevice();
    }

    @Test
    public void theCardPagerShowsTheCardItsBarcodeAndQrCodeAndTheCardOpensFullScreen() {
        final TabsFragmentActivity tabs = AppRunner.start();
        final ViewPager pager = (ViewPager) tabs.findViewById(R.id.viewPager);
        final CirclePageIndicator indicator = (CirclePageIndicator) tabs.findViewById(R.id.viewPageIndicator);
        // Three pages: the card, the barcode and the QR code.
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(indicator.isShown());

        View card = page(pager, 0);
        assertEquals(1000001, ((NumberView) card.findViewById(R.id.cardNumberView)).getNumber());
        assertNotNull(((ImageView) card.findViewById(R.id.cardImageView)).getDrawable());
        // Pages 1 and 2 are the code pages; each must be laid out, must show its code image, and
        // must be the indicator's current page.
        for (final int position : new int[] {1, 2}) {
            pager.setCurrentItem(position);
            Shell.waitUntil(tabs, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    View code = page(pager, position);
                    // The indicator's current page is private, so it is read by reflection, and
                    // the wait ends only once it matches the position set on the pager.
                    return position == (int) ReflectionHelpers.getField(indicator, "mCurrentPage") && code != null && code.findViewById(R.id.codeImageView).isShown()
                            && ((ImageView) code.findViewById(R.id.codeImageView)).getDrawable() != null;
                }
            });
            // Code pages also carry the card number, which page() relies on to find them.
            assertEquals(1000001, ((NumberView) page(pager, position).findViewById(R.id.cardNumberView)).getNumber());
        }

        pager.setCurrentItem(0);
        // 500 ms lets the scroll back to page 0 settle, so page() finds that page at left 0.
        Shell.pass(tabs, 500);
        page(pager, 0).findViewById(R.id.cardImageView).performClick();
        // The second click is on purpose: it must not start a second full-screen activity.
        page(pager, 0).findViewById(R.id.cardImageView).performClick();
        Intent fullScreen = shadowOf(tabs).getNextStartedActivity();
        // Only one started activity is queued, so the double click opened the full-screen card
        // just once.
        assertNull(shadowOf(tabs).getNextStartedActivity());
        FullScreenCardActivity full = Robolectric.buildActivity(FullScreenCardActivity.class, fullScreen).setup().get();
        assertEquals(1000001, ((NumberView) full.findViewById(R.id.cardNumberView)).getNumber());
        // The full-screen image must be built from the card drawable resource.
        assertEquals(R.drawable.card, shadowOf(((ImageView) full.findViewById(R.id.cardImageView)).getDrawable())
                .getCreatedFromResId());
        full.findViewById(R.id.parentView).performClick();
        // A tap anywhere on the full-screen card closes it.
        assertTrue(full.isFinishing());
    }

    @Test
    public void theCardBecomingLuxuryAsTheScreenClosesIsLeftForTheNextScreen() {
        ActivityController<TabsFragmentActivity> app = Shell.launch();
        // The broadcast is delivered synchronously, so it is handled before the teardown below
        // starts.
        LocalBroadcastManager.getInstance(app.get()).sendBroadcastSync(new Intent(LuxuryUtils.ACTION_CARD_BECAME_LUXURY));
        app.pause().stop().destroy();
        // Time passes after destruction, so work the broadcast scheduled runs against a destroyed
        // screen; the test passes if none of it throws.
        Shell.pass(app.get(), 500);
    }

    /** The pager's page at the position (pages are laid out one pager width apart). */
    private static View page(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // A page at position p sits at left p × width; with width 720, page 2 is the child at
            // left 1440. Views without a card number are skipped.
            if (child.getLeft() == position * pager.getWidth() && child.findViewById(R.id.cardNumberView) != null) {
                return child;
            }
        }
        // Null while the page is not laid out at that offset, which keeps the waits above polling.
        return null;
    }
}
