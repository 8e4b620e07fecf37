/*
 * Shows the details screen for one event inside an events tab and runs the purchase flow for it.
 * onCreateView binds the views and wires the listeners. onResume then shows a full-screen spinner
 * and either reloads the event (after setUpdateRequired) or goes straight to the member step. Once
 * the event has a member, or member loading is given up, showEventDetails fills the views, starts
 * the image load and removes the spinner. The buy path validates the date and email, then launches
 * a payment intent whose result is passed to EventsPaymentManager. Subclasses decide date
 * validity, payment-block visibility, the title, the ticket label and the my-tickets screen.
 */
package com.zalsanix.events;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsanix.BackButtonListener;
import com.zalsanix.ComparableFragment;
import com.zalsanix.CopApplication;
import com.zalsanix.MetricaEvents;
import com.zalsanix.NavigationSource;
import com.zalsanix.PriceView;
import com.zalsanix.R;
import com.zalsanix.TabFragmentVisibilityAware;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.TitleBar;
import com.zalsanix.events.purchase.AbstractMyTicketsFragment;
import com.zalsanix.events.purchase.EventsPaymentManager;
import com.zalsanix.info.ShareFragment;
import com.zalsanix.map.ItemMapFragment;
import com.zalsanix.members.MemberDetailsFragment;
import com.zalsanix.model.Event;
import com.zalsanix.model.Image;
import com.zalsanix.model.Member;
import com.zalsanix.model.Ticket;
import com.zalsanix.persistence.IDataLoader;
import com.zalsanix.persistence.UiCompletionCallback;
import com.zalsanix.utils.KeyboardUtils;
import com.zalsanix.utils.UIAttributesFactory;
import com.zalsanix.utils.Utils;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Abstract base for event detail screens. The ValidFragment lint check is suppressed because the
 * only constructor takes arguments, which that check reports.
 */
@SuppressLint("ValidFragment")
public abstract class EventDetailsFragment extends Fragment implements ComparableFragment, TabFragmentVisibilityAware {

    /**
     * Passed to the metrics call when the view is created, to record where the user came from.
     */
    protected final NavigationSource navigationSource;

    public static final String TAG = "EventDetailsFragment";

    private FrameLayout contentFrameLayout;
    private ProgressBar loadingProgressBar;

    private TitleBar titleBar;

    private ImageView eventImageView;
    private TextView failedLoadingTextView;

    private TextView descriptionTextView;
    private TextView addressTextView;
    private EditText emailEditText;

    private Button myTicketsButton;
    private PriceView priceView;
    private Button buyButton;
    private Button openMemberButton;
    private Button callToMemberButton;
    private Button showMapButton;
    private Button shareButton;

    private TextView plusButton;
    private TextView minusButton;
    private TextView ticketsCountTextView;

    private TextView rbkInfoTextView;

    private ViewGroup imageLoadingProgressBar;
    private View paymentBlock;

    /**
     * Replaced by setEvent or by a successful reload. Its member may be filled in later by
     * startMemberLoading.
     */
    private Event event;
    /**
     * Set by setUpdateRequired and cleared only when a reload returns a non-null event. onResume
     * reads it to choose between fetching the event and using the current one.
     */
    private boolean isUpdateRequired;
    /**
     * Number of tickets to buy. It starts at 1, the minus button never takes it below 1, and no
     * upper limit is applied here.
     */
    private int ticketsNumber = 1;

    /**
     * Becomes true once onCreateView has bound the views. Until then showEventDetails does
     * nothing, so setEvent can be called before the view exists without touching unbound fields.
     */
    private boolean mIsInit;

    /**
     * Both arguments are required; checkNotNull throws NullPointerException on null.
     */
    public EventDetailsFragment(final Event event, final NavigationSource navigationSource) {
        this.event = checkNotNull(event);
        this.navigationSource = checkNotNull(navigationSource);
    }

    /**
     * Swaps in a new event and refreshes at once. The refresh loads the member first if the new
     * event has none.
     */
    public void setEvent(final Event event) {
        this.event = checkNotNull(event);
        loadMemberAndShowDetails();
    }

    public Event getEvent() {
        return event;
    }

    /**
     * Only raises a flag. The reload itself happens on the next onResume.
     */
    public void setUpdateRequired() {
        isUpdateRequired = true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootLayout = inflater.inflate(R.layout.fragment_event_details, container, false);

        contentFrameLayout = (FrameLayout) rootLayout.findViewById(R.id.contentFrame);
        loadingProgressBar = (ProgressBar) rootLayout.findViewById(R.id.loadingProgressBar);

        titleBar = (TitleBar) rootLayout.findViewById(R.id.titleBarContainer);

        eventImageView = (ImageView) rootLayout.findViewById(R.id.eventImage);
        failedLoadingTextView = (TextView) rootLayout.findViewById(R.id.failedLoadingTextView);

        descriptionTextView = ((TextView) rootLayout.findViewById(R.id.eventDescription));
        addressTextView = ((TextView) rootLayout.findViewById(R.id.eventAddress));
        myTicketsButton = ((Button) rootLayout.findViewById(R.id.myTicketsButton));
        priceView = ((PriceView) rootLayout.findViewById(R.id.priceView));
        buyButton = ((Button) rootLayout.findViewById(R.id.buyButton));
        openMemberButton = ((Button) rootLayout.findViewById(R.id.openMemberButton));
        showMapButton = ((Button) rootLayout.findViewById(R.id.showMapButton));
        shareButton = ((Button) rootLayout.findViewById(R.id.shareButton));

        plusButton = ((TextView) rootLayout.findViewById(R.id.ticketPlus));
        minusButton = ((TextView) rootLayout.findViewById(R.id.ticketMinus));
        emailEditText = ((EditText) rootLayout.findViewById(R.id.emailEditText));
        ticketsCountTextView = ((TextView) rootLayout.findViewById(R.id.ticketCount));
        rbkInfoTextView = (TextView) rootLayout.findViewById(R.id.rbkTextInfo);
        imageLoadingProgressBar = (ViewGroup) rootLayout.findViewById(R.id.imageLoadingProgressBar);
        paymentBlock = rootLayout.findViewById(R.id.paymentBlock);
        callToMemberButton = (Button) rootLayout.findViewById(R.id.callToMemberButton);

        // Set after all lookups, so showEventDetails can rely on every view field being non-null.
        mIsInit = true;

        KeyboardUtils.setupAutoHidingKeyboardTappedOutside(rootLayout.findViewById(R.id.parentView));

        titleBar.showActionButton(TitleBar.ButtonType.Back, new BackButtonListener(getActivity()));

        setupFonts();
        setButtonListeners();
        configureEmailEditText();

        titleBar.getTitleView().setText(getEventTitle());

        // The payment block and the call button are mutually exclusive. If hasVisiblePaymentBlock
        // is true the block shows and the call button is gone, and the reverse when it is false.
        paymentBlock.setVisibility(hasVisiblePaymentBlock() ? View.VISIBLE : View.GONE);
        callToMemberButton.setVisibility(hasVisiblePaymentBlock() ? View.GONE : View.VISIBLE);

        // getTabFragment casts the parent fragment, so this fragment must be hosted by an
        // EventsTabFragment by the time its view is created.
        MetricaEvents.onEventOpened(event, navigationSource, getTabFragment().getDbHelper());

        return rootLayout;
    }

    /**
     * The keyboard's Done action follows the same payment path as the buy button. It returns true
     * only for Done, so other actions keep their default handling. The field is pre-filled with
     * the email saved by the last payment attempt that passed validation.
     */
    private void configureEmailEditText() {
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtils.hideKeyboard(emailEditText);
                    tryToTakePayment();
                    result = true;
                }
                return result;
            }
        });

        emailEditText.setText(Utils.getLastEnteredEmail(getActivity()));
    }

    /**
     * Fills the event views from the current event. Descriptions are rendered as HTML. The
     * my-tickets button is hidden when the event has no tickets; otherwise its label comes from
     * getTicketString, so 3 tickets gives getTicketString(3). The method then starts the image
     * load, drops the full-screen spinner and clears the event's new status.
     */
    private void showEventDetails() {

        if(mIsInit) {

            descriptionTextView.setText(Html.fromHtml(event.getDescription()));

            // A blank address hides the view. The text is only set when the address will be shown.
            if (!isAddressVisible()) {
                addressTextView.setVisibility(View.GONE);
            } else {
                addressTextView.setText(event.getAddress());
            }

            priceView.setPrice(event.getPrice());
            priceView.setType(event.getType());

            // getTickets must not return null, since isEmpty is called on it directly.
            final Collection<Ticket> tickets = event.getTickets();
            if (tickets.isEmpty()) {
                myTicketsButton.setVisibility(View.GONE);
            } else {
                myTicketsButton.setVisibility(View.VISIBLE);
                myTicketsButton.setText(getTicketString(tickets.size()));
            }

            updateTicketsCount();

            startImageLoading();
            hideProgressBar();

            resetNewStatusForCurrentEvent();
        }
    }

    /**
     * Blank means null, empty or whitespace only, as StringUtils.isBlank defines it. The method is
     * protected so subclasses can change when the address appears.
     */
    protected boolean isAddressVisible() {
        final String address = event.getAddress();
        return !StringUtils.isBlank(address);
    }

    @Override
    public void onResume() {
        super.onResume();

        showProgressBar();
        loadEventIfRequired();
    }

    /**
     * Hides the soft keyboard whenever the tab's hidden state changes, so it does not remain over
     * another tab or reappear with stale input.
     */
    public void onTabFragmentHiddenChanged(final boolean hidden) {
        KeyboardUtils.hideKeyboard(emailEditText);
    }

    private void loadEventIfRequired() {
        if (isUpdateRequired) {
            startEventLoading();
        } else {
            loadMemberAndShowDetails();
        }
    }

    private void startEventLoading() {
        // Reloads the event by id together with the stored card number. A null result keeps the
        // old event and leaves the flag set, so the next resume tries again. A non-null result
        // replaces the event and clears the flag. In every outcome the screen moves on to the
        // member step, but only if still resumed; otherwise the next onResume repeats the whole
        // path.
        getTabFragment().getDataLoader().loadEvent(event.getId(), Utils.getCardNumber(getActivity()), new UiCompletionCallback<Event>(getActivity()) {
            @Override
            protected void uiLoadingCompleted(final Event result, final boolean fromServer) {
                if (result == null) {
                    if (isResumed()) {
                        loadMemberAndShowDetails();
                    }
                } else {
                    event = result;
                    isUpdateRequired = false;
                    if (isResumed()) {
                        loadMemberAndShowDetails();
                    }
                }
            }

            @Override
            protected void uiLoadingFailed(final Exception e) {
                if (isResumed()) {
                    loadMemberAndShowDetails();
                }
            }
        });
    }

    /**
     * The member is needed before details are shown, so an event without one goes through a member
     * load first.
     */
    private void loadMemberAndShowDetails() {
        if (event.getMember() == null) {
            startMemberLoading();
        } else {
            showEventDetails();
        }
    }

    /**
     * Loads the event's member by memberId. The member is stored even when the fragment is not
     * resumed, so the next resume skips this load. A failure is logged and, if resumed, shown as a
     * retry dialog.
     */
    private void startMemberLoading() {
        getTabFragment().getDataLoader().loadMember(event.getMemberId(), Utils.getCardNumber(getActivity()), new UiCompletionCallback<Member>(getActivity()) {
            @Override
            protected void uiLoadingCompleted(final Member member) {
                event.setMember(member);
                if (isResumed()) {
                    showEventDetails();
                }
            }

            @Override
            protected void uiLoadingFailed(final Exception e) {
                Log.e(TAG, "failed to load member for event", e);
                if (isResumed()) {
                    showMemberLoadingFailedError();
                }
            }
        });
    }

    /**
     * Try again repeats the member load. Cancel shows the details without a member, after which
     * the member button reports that the member is not available.
     */
    private void showMemberLoadingFailedError() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.unavailable_event_member_error_title);
        builder.setMessage(R.string.unavailable_event_member_error_text);
        builder.setPositiveButton(R.string.try_again_alert_button_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                startMemberLoading();
            }
        });
        builder.setNegativeButton(R.string.cancel_alert_button_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                showEventDetails();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Uses the application-wide data loader rather than the tab's. A null image counts as a
     * failure. Results that arrive while not resumed are dropped, which leaves the image spinner
     * up until details are shown again.
     */
    private void startImageLoading() {
        showImageProgressBar();

        IDataLoader dataLoader = ((CopApplication) getActivity().getApplication()).getDataLoader();

        dataLoader.loadImage(event.getImageId(), new UiCompletionCallback<Image>(getActivity()) {

            @Override
            public void uiLoadingCompleted(final Image image) {
                if (isResumed()) {
                    if (image == null) {
                        showImageErrorMessage();
                    } else {
                        showImage(image);
                    }
                }
            }

            @Override
            public void uiLoadingFailed(final Exception exception) {
                if (isResumed()) {
                    showImageErrorMessage();
                }
            }
        });
    }

    /**
     * Each of the three image-state methods sets the error text, spinner and image, so exactly one
     * of the three is visible after any of them runs.
     */
    private void showImage(final Image image) {
        eventImageView.setImageBitmap(image.getBitmap());
        failedLoadingTextView.setVisibility(View.GONE);

        imageLoadingProgressBar.setVisibility(View.GONE);
        eventImageView.setVisibility(View.VISIBLE);
    }

    private void showImageErrorMessage() {
        failedLoadingTextView.setVisibility(View.VISIBLE);

        imageLoadingProgressBar.setVisibility(View.GONE);
        eventImageView.setVisibility(View.GONE);
    }

    private void showImageProgressBar() {
        failedLoadingTextView.setVisibility(View.GONE);

        imageLoadingProgressBar.setVisibility(View.VISIBLE);
        eventImageView.setVisibility(View.GONE);
    }

    /**
     * INVISIBLE rather than GONE keeps the content's layout space while it is hidden.
     */
    private void showProgressBar() {
        loadingProgressBar.setVisibility(View.VISIBLE);
        contentFrameLayout.setVisibility(View.INVISIBLE);
    }

    private void hideProgressBar() {
        loadingProgressBar.setVisibility(View.INVISIBLE);
        contentFrameLayout.setVisibility(View.VISIBLE);
    }

    private void setButtonListeners() {
        myTicketsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Absent new tickets means the screen lists the existing tickets rather than any
                // just bought.
                final AbstractMyTicketsFragment myTicketsFragment = createMyTicketsFragment(Optional.<List<String>>absent());

                getTabFragment().pushFragment(myTicketsFragment, EventDetailsFragment.this, true);
            }
        });

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                tryToTakePayment();
            }
        });

        openMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Member member = event.getMember();
                // A null member happens when member loading failed and the user chose cancel.
                if (member == null) {
                    showMemberIsNotAvailableError();
                } else {
                    // Opens the member as the first screen of the catalog tab, passing the event's
                    // city id. getCity must therefore be non-null here.
                    final MemberDetailsFragment memberDetailsFragment = new MemberDetailsFragment(member, event.getCity().getId(), Optional.absent(), getParentNavigationSource());
                    ((TabsFragmentActivity) getActivity()).showAsInitialFragmentOnAnotherTab(TabsFragmentActivity.CATALOG_TAG, memberDetailsFragment);
                }
            }
        });

        showMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                MetricaEvents.onEventShownOnMap(event, getTabFragment().getDbHelper());
                openMap(event);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final ShareFragment shareFragment = new ShareFragment();
                shareFragment.shareEvent(event);
                getTabFragment().pushFragment(shareFragment, EventDetailsFragment.this, true);
            }
        });

        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                decreaseTicketsCount();
            }
        });

        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                increaseTicketsCount();
            }
        });

        callToMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                MetricaEvents.onEventCalled(event, getTabFragment().getDbHelper());

                // ACTION_CALL places the call directly rather than opening the dialer. On Android
                // this requires the CALL_PHONE permission.
                final Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + event.getPhone()));
                startActivity(callIntent);
            }
        });
    }

    /**
     * The map screen gets the tab's city resolver and data loader and is pushed onto this tab's
     * stack.
     */
    private void openMap(final Event event) {
        final ItemMapFragment mapFragment =
                new ItemMapFragment(getTabFragment().getCityIdResolver(), getTabFragment().getDataLoader(), event);
        getTabFragment().pushFragment(mapFragment, this, true);
    }

    private void showMemberIsNotAvailableError() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.deleted_member_message_title);
        builder.setMessage(R.string.deleted_member_message_text);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Validation runs first. Only when it passes is the email saved for next time and the payment
     * activity launched from the tab fragment with request code 2, carrying the event, the email
     * and the ticket count.
     */
    private void tryToTakePayment() {
        final Optional<PaymentValidationError> possibleError = validatePayment();
        if (possibleError.isPresent()) {
            showValidationError(possibleError.get());
        } else {
            final String email = emailEditText.getText().toString();
            Utils.setLastEnteredEmail(getActivity(), email);

            final Intent payIntent = EventsPaymentManager.createPaymentIntent(getActivity(), event, email, ticketsNumber, true);
            getTabFragment().startActivityForResult(payIntent, 2);
        }
    }

    /**
     * Every result is handed to a new EventsPaymentManager built from the tab fragment and its db
     * helper. No request-code filtering happens here.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final EventsPaymentManager manager = new EventsPaymentManager(getTabFragment(), getTabFragment().getDbHelper());
        manager.onActivityResult(requestCode, resultCode, data);
    }

    private void increaseTicketsCount() {
        ++ticketsNumber;
        updateTicketsCount();
    }

    /**
     * At 1 the minus button does nothing and the label is not rewritten.
     */
    private void decreaseTicketsCount() {
        if (ticketsNumber > 1) {
            --ticketsNumber;
            updateTicketsCount();
        }
    }

    private void updateTicketsCount() {
        ticketsCountTextView.setText(Integer.toString(ticketsNumber));
    }

    /**
     * The my-tickets button gets the bold font; every other view listed here gets the regular one.
     */
    private void setupFonts() {
        final UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(getActivity());
        descriptionTextView.setTypeface(uiAttributesFactory.createRegularFont());
        addressTextView.setTypeface(uiAttributesFactory.createRegularFont());
        myTicketsButton.setTypeface(uiAttributesFactory.createEuropeBoldFont());
        buyButton.setTypeface(uiAttributesFactory.createRegularFont());
        openMemberButton.setTypeface(uiAttributesFactory.createRegularFont());
        showMapButton.setTypeface(uiAttributesFactory.createRegularFont());
        shareButton.setTypeface(uiAttributesFactory.createRegularFont());
        titleBar.getTitleView().setTypeface(uiAttributesFactory.createRegularFont());
        rbkInfoTextView.setTypeface(uiAttributesFactory.createRegularFont());
        callToMemberButton.setTypeface(uiAttributesFactory.createRegularFont());
    }

    /**
     * Checks run in order and the first failure wins. For example, an expired event with a blank
     * email reports only the date error. An email that fails the address check is then split by
     * blankness: "" or "   " gives the missing-email error, and "abc" gives the incorrect-email
     * error.
     */
    private Optional<PaymentValidationError> validatePayment() {
        if (!isValidEventDate()) {
            return Optional.of(new PaymentValidationError(getString(R.string.no_active_event_title), getString(R.string.no_active_event_text)));
        }

        final String email = emailEditText.getText().toString();
        if (!Utils.isValidEmailAddress(email)) {
            if (StringUtils.isBlank(email)) {
                return Optional.of(new PaymentValidationError(getString(R.string.missing_email_address_title), getString(R.string.missing_email_address_text)));
            } else {
                return Optional.of(new PaymentValidationError(getString(R.string.incorrect_email_address_title), getString(R.string.incorrect_email_address_text)));
            }
        }
        return Optional.absent();
    }

    private void showValidationError(final PaymentValidationError paymentValidationError) {
        showErrorDialog(paymentValidationError.getTitle(), paymentValidationError.getMessage());
    }

    private void showErrorDialog(final String title, final String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Read by validatePayment to reject buying for an event that is no longer active.
     */
    protected abstract boolean isValidEventDate();

    /**
     * Decides in onCreateView whether the payment block or the call button is shown.
     */
    protected abstract boolean hasVisiblePaymentBlock();

    /**
     * Builds the my-tickets button label from the number of tickets the event holds.
     */
    protected abstract String getTicketString(final int count);

    /**
     * Resolves the three string resource ids and lets Utils pick and fill one of them for the
     * value. Which template is chosen for a given value is decided by Utils.
     */
    protected final String formatNumberStringByTemplate(final int value, final int template1, final int template2, final int template3) {
        final String template1String = getResources().getString(template1);
        final String template2String = getResources().getString(template2);
        final String template3String = getResources().getString(template3);
        return Utils.formatNumberStringByTemplate(value, template1String, template2String, template3String);
    }

    /**
     * Given absent when opened from the my-tickets button.
     */
    public abstract AbstractMyTicketsFragment createMyTicketsFragment(final Optional<List<String>> newTickets);

    protected abstract String getEventTitle();

    /**
     * Clears the new mark for this event only, passed as a one-element list of its id.
     */
    private void resetNewStatusForCurrentEvent() {
        ((TabsFragmentActivity) getActivity()).resetNewEventIds(Lists.newArrayList(event.getId()));
    }

    /**
     * Used as the navigation source for the member screen opened from here.
     */
    protected abstract NavigationSource getParentNavigationSource();

    /**
     * Casts the parent fragment; a parent of any other type throws ClassCastException.
     */
    protected EventsTabFragment getTabFragment() {
        return (EventsTabFragment) getParentFragment();
    }

    @Override
    public boolean isSameContent(final ComparableFragment fragment) {
        if (fragment == this) {
            return true;
        } else if (fragment == null || fragment.getClass() != getClass()) {
            return false;
        } else {
            return this.event.equals(((EventDetailsFragment) fragment).event);
        }
    }

    /**
     * Title and message for one failed payment check, both required to be non-null and shown
     * together in a single dialog.
     */
    private static class PaymentValidationError {
        private final String title;
        private final String message;

        private PaymentValidationError(final String title, final String message) {
            this.title = checkNotNull(title);
            this.message = checkNotNull(message);
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }
    }
}
