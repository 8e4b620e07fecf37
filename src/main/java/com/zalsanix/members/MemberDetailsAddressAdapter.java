/*
 * List adapter that shows one member address per row and uses the list position as the item id.
 * getView reuses a recycled row when it gets one, rebinds the text and font, and hides the divider
 * under the last row only, so rows stay separated without a trailing line.
 */
package com.zalsanix.members;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalsanix.R;
import com.zalsanix.model.MemberAddress;
import com.zalsanix.utils.UIAttributesFactory;

import java.util.List;

public class MemberDetailsAddressAdapter extends BaseAdapter {

    private final Context context;
    private final UIAttributesFactory uiAttributesFactory;
    private final List<MemberAddress> addresses;

    public MemberDetailsAddressAdapter(Context context, UIAttributesFactory uiAttributesFactory, List<MemberAddress> addresses) {
        this.context = context;
        this.uiAttributesFactory = uiAttributesFactory;
        this.addresses = addresses;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int i) {
        return addresses.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.view_member_address_item, viewGroup, false);
        }

        TextView textView = (TextView) view.findViewById(R.id.textView);
        View divider = view.findViewById(R.id.dividerView);

        MemberAddress address = addresses.get(position);
        textView.setTypeface(uiAttributesFactory.createRegularFont());
        textView.setText(address.getAddress());

        // With three addresses, positions 0 and 1 show the divider and position 2 hides it.
        // Visibility is set on every bind because a recycled row may carry the other state.
        divider.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);

        return view;
    }
}
