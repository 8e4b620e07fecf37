/*
 * Shows the user's card as three swipeable pages with a page indicator: the card image with its
 * number, then a barcode page and a QR code page. The card, data loader and database helper come
 * through the constructor. The card page builds its view when the page is created. Each code page
 * inflates its view on first request and loads its image through the data loader, showing
 * progress, then the image or a failure text. A local broadcast, registered from onCreate to
 * onDestroy, rereads the card from the database and rebuilds the pages on the main thread.
 */
package com.zalsanix.card;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsanix.MenuButtonListener;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.TitleBar;
import com.zalsanix.model.Card;
import com.zalsanix.model.Image;
import com.zalsanix.persistence.IDataLoader;
import com.zalsanix.persistence.UiCompletionCallback;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.utils.LuxuryUtils;
import com.zalsanix.utils.UIAttributesFactory;
import com.google.common.base.Preconditions;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Silences the lint check on fragments whose constructor takes arguments; the values are held in
 * final fields rather than in fragment arguments.
 */
@SuppressLint("ValidFragment")
public class MyCardFragment extends Fragment {
    private final Card card;
    private final IDataLoader dataLoader;
    private UIAttributesFactory uiAttributesFactory;
    private DatabaseHelper databaseHelper;

    /**
     * Set on the first tap of the card image and cleared in onResume, so further taps are ignored
     * until the fragment resumes again.
     */
    private boolean startingFullscreenCardActivity;

    public MyCardFragment(Card card, IDataLoader dataLoader, DatabaseHelper databaseHelper) {
        this.card = Preconditions.checkNotNull(card);
        this.dataLoader = Preconditions.checkNotNull(dataLoader);
        this.databaseHelper = Preconditions.checkNotNull(databaseHelper);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiAttributesFactory = new UIAttributesFactory(getActivity());
        // Registered for the fragment's whole lifetime, not just while its view exists; the
        // matching unregister is in onDestroy.
        getBroadcastManager().registerReceiver(cardBecameLuxuryBroadcastReceiver,
                new IntentFilter(LuxuryUtils.ACTION_CARD_BECAME_LUXURY));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_my_card, container, false);

        TitleBar titleBar = (TitleBar) view.findViewById(R.id.titleBarContainer);
        titleBar.showActionButton(TitleBar.ButtonType.Menu,
                new MenuButtonListener((TabsFragmentActivity) getActivity()));
        titleBar.getTitleView().setText(R.string.my_card_fragment_title);
        titleBar.getTitleView().setTypeface(uiAttributesFactory.createRegularFont());
        titleBar.alignTitleCenter();

        updateViewPager(view);

        return view;
    }

    /**
     * Called from onCreateView and again after the card changes. Each call sets a fresh adapter
     * with newly built pages and returns to the first page.
     */
    private void updateViewPager(View view) {
        CirclePageIndicator viewPageIndicator = (CirclePageIndicator) view.findViewById(R.id.viewPageIndicator);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        viewPager.setAdapter(new MyCardPageAdapter(createPages()));
        viewPager.setCurrentItem(0);
        // The indicator is bound after the adapter is set, so it reads the page count of the new
        // adapter.
        viewPageIndicator.setViewPager(viewPager);
    }

    private List<MyCardPageAdapter.Page> createPages() {
        List<MyCardPageAdapter.Page> pages = new ArrayList<MyCardPageAdapter.Page>();

        Card card = getCard();
        // The image depends on the luxury flag as read at this moment, so a later change shows
        // only after the pages are rebuilt.
        pages.add(createCardPage(card.isLuxury() ? R.drawable.card_luxury : R.drawable.card,
                card.getNumber()));
        // The barcode and QR code pages differ only in the image id they load.
        pages.add(createCardCodePage(card.getBarcodeId(), card.getNumber()));
        pages.add(createCardCodePage(card.getQrcodeId(), card.getNumber()));

        return pages;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resuming, including after returning from the full-screen card, lets the card image open
        // it again.
        startingFullscreenCardActivity = false;
    }

    private Card getCard() {
        return card;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getBroadcastManager().unregisterReceiver(cardBecameLuxuryBroadcastReceiver);
    }

    private LocalBroadcastManager getBroadcastManager() {
        return LocalBroadcastManager.getInstance(getActivity());
    }

    private MyCardPageAdapter.Page createCardPage(final int cardImageResId, final int cardNumber) {
        return new MyCardPageAdapter.Page() {
            // Runs when the Page object is made, so this page's view already exists when
            // createPages returns.
            private final View pageView = createView();

            private View createView() {
                View page = LayoutInflater.from(getActivity()).inflate(R.layout.page_my_card, null);

                NumberView numberView = (NumberView) page.findViewById(R.id.cardNumberView);
                numberView.setNumber(cardNumber);

                ImageView cardImageView = (ImageView) page.findViewById(R.id.cardImageView);
                cardImageView.setImageResource(cardImageResId);
                cardImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Guards against opening the full screen card twice on quick taps
                        if (! startingFullscreenCardActivity) {
                            startingFullscreenCardActivity = true;

                            Intent intent = new Intent(getActivity(), FullScreenCardActivity.class);
                            intent.putExtra(FullScreenCardActivity.CARD_NUMBER_EXTRA_KEY, card.getNumber());
                            // The image shown on this page, regular or luxury, is passed on so the
                            // full-screen view matches it.
                            intent.putExtra(FullScreenCardActivity.CARD_IMAGE_RES_ID_EXTRA_KEY, cardImageResId);
                            startActivity(intent);
                        }
                    }
                });

                return page;
            }

            @Override
            public View getView() {
                return pageView;
            }
        };
    }

    private MyCardPageAdapter.Page createCardCodePage(final int codeImageId, final int cardNumber) {
        return new MyCardPageAdapter.Page() {
            // These stay null until the first getView call inflates the page.
            private View page;
            private ImageView codeImageView;
            private ProgressBar progressBar;
            private TextView failedLoadingTextView;

            @Override
            public View getView() {
                if (page == null) {
                    initializePage();
                }
                
                // A missing drawable means the image was never loaded or the last load failed, so
                // each getView call retries the load.
                if (codeImageView.getDrawable() == null) {
                    loadImage();
                }

                return page;
            }

            private void initializePage() {
                page = LayoutInflater.from(getActivity()).inflate(R.layout.page_my_card_code, null);
                codeImageView = (ImageView) page.findViewById(R.id.codeImageView);
                progressBar = (ProgressBar) page.findViewById(R.id.loadingProgressBar);
                failedLoadingTextView = (TextView) page.findViewById(R.id.failedLoadingTextView);
                failedLoadingTextView.setTypeface(uiAttributesFactory.createRegularFont());

                NumberView numberView = (NumberView) page.findViewById(R.id.cardNumberView);
                numberView.setNumber(cardNumber);
            }

            private void loadImage() {
                // Only the progress bar is visible while loading; the callback then swaps it for
                // the image or the failure text.
                progressBar.setVisibility(View.VISIBLE);
                codeImageView.setVisibility(View.GONE);
                failedLoadingTextView.setVisibility(View.GONE);

                dataLoader.loadImage(codeImageId, new UiCompletionCallback<Image>(getActivity()) {
                    @Override
                    protected void uiLoadingCompleted(Image outputData) {
                        // Skipped when the fragment is no longer attached, so the page's views are
                        // left as they are.
                        if (isAdded()) {
                            progressBar.setVisibility(View.GONE);

                            // A null result, or an image without a bitmap, is handled the same way
                            // as a failed load.
                            if (outputData != null) {
                                Bitmap bitmap = outputData.getBitmap();
                                if (bitmap != null) {
                                    codeImageView.setVisibility(View.VISIBLE);
                                    codeImageView.setImageBitmap(bitmap);
                                } else {
                                    onError();
                                }
                            } else {
                                onError();
                            }
                        }
                    }

                    @Override
                    protected void uiLoadingFailed(Exception ex) {
                        if (isAdded()) {
                            onError();
                        }
                    }

                    private void onError() {
                        progressBar.setVisibility(View.GONE);
                        failedLoadingTextView.setVisibility(View.VISIBLE);
                    }
                });
            }
        };
    }

    private final BroadcastReceiver cardBecameLuxuryBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final Handler handler = new Handler(context.getMainLooper());
            // Rereads the card row into the same object that createPages reads, so the rebuild
            // picks up the new luxury flag.
            databaseHelper.getCardDao().refresh(getCard());
            // The rebuild is posted to the main looper so it runs after the refresh and on the UI
            // thread. Without a view there is nothing to rebuild; onCreateView builds the pages
            // anew.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        updateViewPager(getView());
                    }
                }
            });
        }
    };
}
