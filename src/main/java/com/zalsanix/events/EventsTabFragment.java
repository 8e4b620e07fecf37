package com.zalsanix.events;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.zalsanix.BackNavigationFragment;
import com.zalsanix.NavigationSource;
import com.zalsanix.events.purchase.EventsPaymentManager;
import com.zalsanix.model.Card;
import com.zalsanix.model.category.Category;

/**
 * Tab of tickets or coupons: its root is the list of the card's events of that category. The
 * payment page is started from this tab, so its result arrives here and is handed on to the
 * event details screen on top of the stack.
 */
@SuppressLint("ValidFragment")
public class EventsTabFragment extends BackNavigationFragment {

    public EventsTabFragment(Category.Type categoryType, Card card) {
        super(createRootFragment(categoryType, card));
    }

    private static Fragment createRootFragment(Category.Type categoryType, Card card) {
        Fragment rootFragment;
        switch (categoryType) {
            case TICKET:
                rootFragment = new TicketListFragment(card.getNumber(), NavigationSource.CATEGORY);
                break;
            case COUPON:
                rootFragment = new CouponListFragment(card.getNumber(), NavigationSource.CATEGORY);
                break;
            default:
                throw categoryType.newUnsupportedCategoryTypeException();
        }
        return rootFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The payment was started by the EventDetailsFragment on top of the stack, which is still
        // there when the payment page returns.
        if (requestCode == EventsPaymentManager.EVENT_PAYMENT_REQUEST_CODE) {
            getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        }
    }
}
