/*
 * Fills a member's discount badge: a large discount with a shadow copy inside a frame, and a
 * smaller secondary discount in its own frame. configureDiscountForMember picks one of three
 * layouts from the member's luxury flags and the card setting read through LuxuryUtils. The
 * private setters format the text through UIAttributesFactory and show or hide the frames. Null or
 * empty discount text hides the matching frame instead of showing an empty badge.
 */
package com.zalsanix;

import android.text.Spannable;
import android.view.View;
import android.widget.TextView;

import com.zalsanix.model.Member;
import com.zalsanix.utils.LuxuryUtils;
import com.zalsanix.utils.UIAttributesFactory;
import com.zalsanix.utils.Utils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class DiscountConfigurator {

    private final TextView discount;
    private final TextView discountShadow;
    private final View discountFrame;
    private final TextView smallDiscount;
    private final TextView smallDiscountShadow;
    private final View smallDiscountFrame;
    private final UIAttributesFactory uiAttributesFactory;

    public DiscountConfigurator(UIAttributesFactory uiAttributesFactory,
                                TextView discount, TextView discountShadow, View discountFrame,
                                TextView smallDiscount, TextView smallDiscountShadow, View smallDiscountFrame) {
        this.discount = Preconditions.checkNotNull(discount);
        this.discountShadow = Preconditions.checkNotNull(discountShadow);
        this.discountFrame = Preconditions.checkNotNull(discountFrame);
        this.smallDiscount = Preconditions.checkNotNull(smallDiscount);
        this.smallDiscountShadow = Preconditions.checkNotNull(smallDiscountShadow);
        this.smallDiscountFrame = Preconditions.checkNotNull(smallDiscountFrame);
        this.uiAttributesFactory = Preconditions.checkNotNull(uiAttributesFactory);
    }

    public void configureDiscountForMember(Member member) {
        if (member.isLuxuryDiscountAvailable()) {
            // A luxury card shows only the luxury discount, at full opacity and with its shadow.
            // Otherwise the luxury discount is dimmed to 0.55 alpha with no shadow, and the
            // regular discount fills the small badge.
            if (LuxuryUtils.getCardIsLuxury(discount.getContext())) {
                setDiscountText((member.getLuxuryDiscount()));
                hideSmallDiscountText();
                setDiscountBackground(R.drawable.bg_discount_luxury1);
                discountShadow.setVisibility(View.VISIBLE);
                setDiscountAlpha(1f);
            } else {
                setDiscountText(member.getLuxuryDiscount());
                showSmallDiscountText();
                setSmallDiscountText(member.getDiscount());
                setDiscountBackground(R.drawable.bg_discount_luxury2);
                discountShadow.setVisibility(View.GONE);
                setDiscountAlpha(0.55f);
            }
        } else {
            // Without a luxury discount available, luxury members still get the luxury background,
            // but with the regular discount text.
            int backgroundId = (member.isLuxury() ? R.drawable.bg_discount_luxury1 : R.drawable.bg_discount);
            setDiscountBackground(backgroundId);
            discountShadow.setVisibility(View.VISIBLE);
            setDiscountText(member.getDiscount());
            hideSmallDiscountText();
            setDiscountAlpha(1f);
        }
    }

    private void setDiscountText(String discountText) {
        if (Strings.isNullOrEmpty(discountText)) {
            // Hiding the frame also hides the background set by setDiscountBackground, so the
            // order of those two calls does not matter.
            hideDiscountText();
        } else {
            // Built once and set on both the text and its shadow view so the two always match.
            Spannable discountSpan = uiAttributesFactory.createSpannable(
                    discountText,
                    R.dimen.member_menu_item_discount_text_size,
                    R.dimen.member_menu_item_discount_digits_size
            );
            discount.setText(discountSpan);
            discountShadow.setText(discountSpan);
            showDiscountText();
        }
    }

    private void setDiscountBackground(int drawableResId) {
        Utils.setBackground(discountFrame, discountFrame.getContext().getResources().getDrawable(drawableResId));
    }

    private void setDiscountAlpha(float alpha) {
        // Alpha goes on the text views and not the frame, so the background stays opaque when the
        // discount is dimmed.
        Utils.setViewAlpha(discount, alpha);
        Utils.setViewAlpha(discountShadow, alpha);
    }

    private void hideDiscountText() {
        discountFrame.setVisibility(View.GONE);
    }

    private void showDiscountText() {
        discountFrame.setVisibility(View.VISIBLE);
    }

    private void setSmallDiscountText(String discountText) {
        // Unlike setDiscountText, non-empty text does not show the frame, so callers call
        // showSmallDiscountText first, as the non-luxury-card branch does.
        if (Strings.isNullOrEmpty(discountText)) {
            hideSmallDiscountText();
        } else {
            Spannable discountSpan = uiAttributesFactory.createSpannable(
                    discountText, R.dimen.member_menu_item_discount_text_size, R.dimen.member_menu_item_discount_digits_size);
            smallDiscount.setText(discountSpan);
            smallDiscountShadow.setText(discountSpan);
        }
    }

    private void hideSmallDiscountText() {
        smallDiscountFrame.setVisibility(View.GONE);
    }

    private void showSmallDiscountText() {
        smallDiscountFrame.setVisibility(View.VISIBLE);
    }
}
