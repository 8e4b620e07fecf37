/*
 * Provides the shared search-and-pick screen for taxi items of type T: a filter field, an icon and
 * a list. Every change to the filter text calls the subclass's loadItems, and the subclass answers
 * by calling setItemsForSelection. Tapping a row hands the item to onItemSelected and then returns
 * to the previous screen. The keyboard opens when the screen starts and is hidden when it stops.
 */
package com.zalsanix.taxi;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsanix.BackButtonListener;
import com.zalsanix.R;
import com.zalsanix.TitleBar;
import com.zalsanix.utils.KeyboardUtils;
import com.zalsanix.utils.UIAttributesFactory;

import java.util.List;

public abstract class SelectItemFragment<T> extends BaseTaxiFragment {

    /**
     * Must be set before ItemsAdapter is constructed, because the adapter reads its font in its
     * constructor.
     */
    private UIAttributesFactory uiAttributesFactory;

    private TitleBar titleBarContainer;
    /**
     * Protected so subclasses can set the hint, input type, text and icon.
     */
    protected ListView list;
    protected EditText filter;
    protected ImageView icon;

    private ArrayAdapter<T> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_item, container, false);
        findViews(view);
        configureUi();
        setListeners();
        KeyboardUtils.setupAutoHidingKeyboardTappedOutside(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opens the keyboard on the filter each time the screen becomes visible, including on
        // return from another screen.
        openKeyboard(filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        KeyboardUtils.hideKeyboard(filter);
    }

    private void setListeners() {
        titleBarContainer.showActionButton(TitleBar.ButtonType.Back,
                new BackButtonListener(getActivity()));

        filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Called for every change, including text set in code, so subclasses must handle
                // frequent calls themselves, for example by debouncing.
                loadItems(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        filter.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the key code is checked, so both the press and the release of Enter hide
                // the keyboard and are consumed.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    KeyboardUtils.hideKeyboard(filter);
                    handled = true;
                }
                return handled;
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The subclass is notified while the fragment is still attached, before the tab
                // goes back.
                onItemSelected(adapter.getItem(position));
                getTabFragment().goBack();
            }
        });
    }

    private void findViews(View view) {
        titleBarContainer = (TitleBar) view.findViewById(R.id.titleBarContainer);

        list = (ListView) view.findViewById(R.id.list);
        filter = (EditText) view.findViewById(R.id.filter);
        icon = (ImageView) view.findViewById(R.id.routeIcon);
    }

    private void configureUi() {
        uiAttributesFactory = new UIAttributesFactory(getActivity());

        filter.setTypeface(uiAttributesFactory.createRegularFont());

        // Created after uiAttributesFactory is set; the adapter starts empty and is filled only
        // through setItemsForSelection.
        adapter = new ItemsAdapter(getActivity(), R.layout.view_taxi_selection_item);
        list.setAdapter(adapter);

        titleBarContainer.setLogo(getTaxiLogo());
        titleBarContainer.alignTitleCenter();
    }

    /**
     * Replaces the list content; an empty list clears it.
     */
    protected void setItemsForSelection(List<T> items) {
        adapter.clear();
        for (T item : items) {
            adapter.add(item);
        }
    }

    protected abstract void loadItems(String query);

    protected abstract void onItemSelected(T item);

    /**
     * Renders each item with ArrayAdapter's default text, its toString, and applies the regular
     * font.
     */
    private class ItemsAdapter extends ArrayAdapter<T> {
        Typeface regularFont;

        public ItemsAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);

            regularFont = uiAttributesFactory.createRegularFont();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast holds only if the row layout's root is a TextView, which ArrayAdapter also
            // requires when given just a resource id.
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setTypeface(regularFont);
            return view;
        }
    }
}
