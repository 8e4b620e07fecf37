/*
 * A title bar with a search field. Its clear button shows only while the field holds non-blank
 * text, and a tap on it empties the field. The children are looked up in onFinishInflate, once the
 * layout's children exist, and the listeners are attached right after.
 */
package com.zalsanix;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.apache.commons.lang.StringUtils;

public class SearchTitleBar extends TitleBar {

    private EditText searchPatternEdit;
    private ImageView clearSearchPatternButton;

    public SearchTitleBar(Context context) {
        super(context);
    }

    public SearchTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        searchPatternEdit = (EditText) findViewById(R.id.title_bar_search_edit);
        clearSearchPatternButton = (ImageView) findViewById(R.id.title_bar_search_edit_delete);

        // setupControls must run after the lookups above, or the fields are still null.
        setupControls();
    }

    private void setupControls() {
        // When user start entering any search text - button for clearing it will be shown
        searchPatternEdit.addTextChangedListener(new TextChangedListener() {
            @Override
            public void afterTextChanged(Editable s) {
                // Blank input such as "   " counts as empty and hides the button.
                setClearSearchPatternButtonVisibility(StringUtils.isNotBlank(s.toString()));
            }
        });
        searchPatternEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchPatternButton.setOnTouchListener(null);
            }
        });

        // Clear search pattern when user clicks on it
        clearSearchPatternButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires afterTextChanged, which hides the button again.
                searchPatternEdit.getText().clear();
            }
        });
    }

    private void setClearSearchPatternButtonVisibility(boolean visible) {
        clearSearchPatternButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns null until inflation has finished.
     */
    public EditText getSearchPatternEdit() {
        return searchPatternEdit;
    }
}
