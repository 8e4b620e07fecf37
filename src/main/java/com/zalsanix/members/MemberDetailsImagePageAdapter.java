/*
 * Pager adapter that shows one member image per page, each page identified by an image id.
 * instantiateItem inflates a page, asks the data loader for the image and returns the page view
 * itself as the page key. That is why isViewFromObject compares by equality and destroyItem
 * removes that same view. The callback runs through UiCompletionCallback bound to the activity: on
 * success it sets the bitmap, on a null image or an error it shows the failure text, and in every
 * case it hides the spinner.
 */
package com.zalsanix.members;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsanix.R;
import com.zalsanix.model.Image;
import com.zalsanix.persistence.IDataLoader;
import com.zalsanix.persistence.UiCompletionCallback;
import com.zalsanix.utils.UIAttributesFactory;
import com.google.common.base.Preconditions;

import java.util.List;

public class MemberDetailsImagePageAdapter extends PagerAdapter {

    private final Activity activity;
    private final IDataLoader dataLoader;
    private final List<Integer> imageIds;
    private final UIAttributesFactory uiAttributesFactory;

    public MemberDetailsImagePageAdapter(Activity activity, IDataLoader dataLoader, List<Integer> imageIds) {
        this.activity = Preconditions.checkNotNull(activity);
        this.dataLoader = Preconditions.checkNotNull(dataLoader);
        this.imageIds = Preconditions.checkNotNull(imageIds);
        uiAttributesFactory = new UIAttributesFactory(activity);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent; the view is attached to the container explicitly just before
        // it is returned.
        final View view = LayoutInflater.from(activity).inflate(R.layout.view_member_image_pager_item, null);

        final ProgressBar loadingProgressBar = (ProgressBar) view.findViewById(R.id.loadingProgressBar);

        final TextView failedLoadingTextView = (TextView) view.findViewById(R.id.failedLoadingTextView);
        failedLoadingTextView.setTypeface(uiAttributesFactory.createRegularFont());

        // The flag returned here decides below whether the loading state is shown; when it is
        // false, the page keeps whatever state the callback or the layout gave it.
        boolean imageIsNotInCache = dataLoader.loadImage(imageIds.get(position), new UiCompletionCallback<Image>(activity) {

            @Override
            protected void uiLoadingCompleted(Image image) {
                if (image != null) {
                    ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                    imageView.setImageBitmap(image.getBitmap());

                    failedLoadingTextView.setVisibility(View.GONE);
                } else {
                    failedLoadingTextView.setVisibility(View.VISIBLE);
                }

                loadingProgressBar.setVisibility(View.GONE);
            }

            @Override
            protected void uiLoadingFailed(Exception e) {
                failedLoadingTextView.setVisibility(View.VISIBLE);
                loadingProgressBar.setVisibility(View.GONE);
            }
        });

        // Loading state: the failure text is hidden and the spinner is shown until a callback
        // hides the spinner.
        if (imageIsNotInCache) {
            failedLoadingTextView.setVisibility(View.GONE);
            loadingProgressBar.setVisibility(View.VISIBLE);
        }

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return imageIds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view.equals(o);
    }
}
