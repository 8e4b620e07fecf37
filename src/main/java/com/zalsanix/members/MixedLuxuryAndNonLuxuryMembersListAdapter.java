/*
 * Extends the member list adapter for lists that mix luxury and non-luxury members. The two kinds
 * of row get separate view types. A luxury row is given a luxury background and 0.8 alpha when the
 * card read from the context is not luxury.
 */
package com.zalsanix.members;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zalsanix.R;
import com.zalsanix.model.Member;
import com.zalsanix.utils.LuxuryUtils;
import com.zalsanix.utils.Utils;

import java.util.List;

public class MixedLuxuryAndNonLuxuryMembersListAdapter extends MembersListAdapter {
    /**
     * Read once in the constructor; a later change to the card is not seen by this adapter.
     */
    private boolean cardIsLuxury;

    public MixedLuxuryAndNonLuxuryMembersListAdapter(Context context, List<Member> members) {
        super(context, members);
        this.cardIsLuxury = LuxuryUtils.getCardIsLuxury(context);
    }
    @Override
    public int getItemViewType(int position) {
        // The isEmpty check keeps getItem from being called on an empty list. Type 0 is non-luxury
        // and type 1 is luxury, which matches getViewTypeCount's 2.
        return isEmpty() || !getItem(position).isLuxury() ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View resultView = super.getView(position, convertView, parent);
        Member member = getItem(position);
        // The background and alpha are only ever set, never reset. Because luxury rows have their
        // own view type, a styled row is only reused for another luxury row.
        if (member.isLuxury() && !cardIsLuxury) {
            resultView.setBackgroundResource(R.drawable.members_search_result_list_item_luxury_background);
            Utils.setViewAlpha(resultView, 0.8f);
        }
        return resultView;
    }
}
