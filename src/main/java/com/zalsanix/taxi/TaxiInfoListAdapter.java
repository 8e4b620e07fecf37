/*
 * Shows taxi services as rows of name and phone, and highlights at most one selected row with a
 * visible call icon and a light gray background. Rows are reused through a holder stored as each
 * view's tag. The selection is a position index, -1 when nothing is selected, and changing it
 * makes the list redraw.
 */
package com.zalsanix.taxi;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsanix.R;
import com.zalsanix.model.taxi.TaxiInfo;
import com.zalsanix.utils.UIAttributesFactory;
import com.zalsanix.utils.Utils;

public class TaxiInfoListAdapter extends ArrayAdapter<TaxiInfo> {

    private Typeface regularTypeface;

    /**
     * An index, not an item. -1 matches no row, and if the items are cleared and reloaded, the
     * same index stays selected.
     */
    private int selectedPosition = -1;

    private class TaxiInfoCellModel {
        TextView name;
        TextView phone;
        ImageView callIcon;

        View rootView;

        TaxiInfoCellModel(View rootView) {
            this.rootView = rootView;
            findViews();
            configure();
        }

        private void findViews() {
            name = (TextView) rootView.findViewById(R.id.name);
            phone = (TextView) rootView.findViewById(R.id.phone);
            callIcon = (ImageView) rootView.findViewById(R.id.callIcon);
        }

        private void configure() {
            name.setTypeface(regularTypeface);
            phone.setTypeface(regularTypeface);
        }

        /**
         * Both branches set the visibility and the background, so a reused row never keeps another
         * row's highlight. INVISIBLE keeps the icon's space, so the text does not shift when the
         * selection moves.
         */
        private void setTaxiInfo(TaxiInfo taxiInfo, boolean selected) {
            name.setText(taxiInfo.getName());
            phone.setText(taxiInfo.getPhone());
            if (selected) {
                callIcon.setVisibility(View.VISIBLE);
                Utils.setBackground(rootView, new ColorDrawable(0xfff5f5f5));
            } else {
                callIcon.setVisibility(View.INVISIBLE);
                Utils.setBackground(rootView, new ColorDrawable(0xffffffff));
            }
        }
    }

    public TaxiInfoListAdapter(Context context) {
        // Resource id 0 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's default row creation.
        super(context, 0);
        regularTypeface = new UIAttributesFactory(context).createRegularFont();
    }

    /**
     * notifyDataSetChanged makes the list call getView again, so both the old and the new selected
     * rows are redrawn.
     */
    public void setSelected(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public int getSelected() {
        return selectedPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TaxiInfo taxiInfo = getItem(position);
        TaxiInfoCellModel cellModel;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.view_taxi_info_item, parent, false);
            cellModel = new TaxiInfoCellModel(convertView);
            convertView.setTag(cellModel);
        }

        // The holder is read back from the tag on both paths; for a freshly inflated view it is
        // the holder created just above.
        cellModel = (TaxiInfoCellModel) convertView.getTag();
        cellModel.setTaxiInfo(taxiInfo, position == selectedPosition);

        return convertView;
    }
}
