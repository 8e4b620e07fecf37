/*
 * Binds a list of purchased tickets to list rows, one row per ticket, choosing a ticket or coupon
 * layout from the event's type. getView reuses a row view and the TicketCellModel holder stored in
 * its tag, then the holder fills the text fields and starts loading the QR image. Fonts are
 * created once in the constructor and shared by every holder. Loaded QR bitmaps go into one
 * adapter-wide map keyed by QR id, so any later row showing the same id skips the loader.
 */
package com.zalsanix.events.purchase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsanix.CopApplication;
import com.zalsanix.R;
import com.zalsanix.model.Event;
import com.zalsanix.model.Image;
import com.zalsanix.model.Member;
import com.zalsanix.model.Ticket;
import com.zalsanix.persistence.IDataLoader;
import com.zalsanix.persistence.UiCompletionCallback;
import com.zalsanix.utils.UIAttributesFactory;
import com.zalsanix.utils.Utils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

public class MyTicketsAdapter extends BaseAdapter {

    /**
     * Ticket rows show one moment as two-digit day, month and year, a slash, then 24-hour time;
     * coupon rows use the date-only form below for both ends of their range.
     */
    private static final SimpleDateFormat SIMPLE_DATE_TIME_FORMAT = new SimpleDateFormat("dd.MM.yy / HH:mm");
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("dd.MM.yy");

    /**
     * Cache of QR bitmaps by QR id, shared by all rows, filled only by successful loads and never
     * cleared while the adapter lives.
     */
    private final Map<Integer, Bitmap> qrImageIdToBitmap = Maps.newHashMap();

    private final List<Ticket> tickets;
    private final Context context;
    /**
     * Set by createFonts in the constructor before any row can be built, since TicketCellModel
     * reads these when it configures its views.
     */
    private Typeface regularFont;
    private Typeface europeBoldFont;
    private Typeface roubleFont;

    public MyTicketsAdapter(Context context, List<Ticket> tickets) {
        // Both arguments must be non-null; the list is held by reference, so count and items
        // follow later changes to it.
        this.tickets = Preconditions.checkNotNull(tickets);
        this.context = Preconditions.checkNotNull(context);
        createFonts();
    }

    @Override
    public int getCount() {
        return tickets.size();
    }

    @Override
    public Ticket getItem(int position) {
        return tickets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they name a slot rather than a ticket and change if the list
        // order changes.
        return position;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        final Ticket ticket = getItem(position);
        final Event event = ticket.getEvent();
        // A row is inflated only when no view is offered for reuse; false leaves attaching to the
        // parent list.
        if (itemView == null) {
            itemView = LayoutInflater.from(context).inflate(getLayoutId(event.getType()),
                    parent, false);
        }
        // The holder is created once per row view and kept in its tag, so view lookups and font
        // setup run only for fresh views.
        TicketCellModel cell = (TicketCellModel) itemView.getTag();
        if (cell == null) {
            cell = new TicketCellModel(itemView);
            itemView.setTag(cell);
        }
        // Every bind overwrites all text fields and resets the QR state, since a reused row may
        // still show an earlier ticket.
        cell.fillWithTicket(ticket);
        return itemView;
    }

    private void createFonts() {
        UIAttributesFactory factory = new UIAttributesFactory(context);
        regularFont = factory.createRegularFont();
        europeBoldFont = factory.createEuropeBoldFont();
        roubleFont = factory.createRoubleFont();
    }

    private int getLayoutId(Event.Type eventType) {
        switch (eventType) {
            case TICKET:
                return R.layout.view_my_ticket_item;
            case COUPON:
                return R.layout.view_my_coupon_item;
            default:
                // Any type other than TICKET or COUPON has no layout and fails here with the
                // type's own exception.
                throw eventType.newUnsupportedEventTypeException();
        }
    }

    /**
     * View holder for one row; as an inner class it reads the adapter's fonts, context, date
     * formats and QR cache.
     */
    private class TicketCellModel {
        protected final TextView memberName;
        protected final TextView eventName;
        protected final TextView date;
        protected final TextView price;
        protected final TextView priceRouble;
        protected final TextView ticketNumber;
        protected final ImageView qrCode;
        protected final TextView qrCodeError;
        protected final ProgressBar qrCodeProgressBar;
        /**
         * QR id this row was last bound to; load callbacks compare against it to ignore results
         * that arrive after the row was rebound.
         */
        private int boundQrCodeId;

        public TicketCellModel(View itemView) {
            memberName = (TextView) itemView.findViewById(R.id.memberName);
            eventName = (TextView) itemView.findViewById(R.id.eventName);
            date = (TextView) itemView.findViewById(R.id.dateTextView);
            price = (TextView) itemView.findViewById(R.id.eventPrice);
            priceRouble = (TextView) itemView.findViewById(R.id.eventPriceRouble);
            // The alternative text is set once per holder and fillWithTicket never touches this
            // view, so the replacement lasts across rebinds.
            if(!Utils.isRoubleSignCanBeDisplayed()) {
                priceRouble.setText(Utils.getRoubleSignAlternativeText(context));
            }
            ticketNumber = (TextView) itemView.findViewById(R.id.ticketNumber);
            qrCode = (ImageView) itemView.findViewById(R.id.qrCodeImage);
            qrCodeError = (TextView) itemView.findViewById(R.id.failedLoadingTextView);
            qrCodeProgressBar = (ProgressBar) itemView.findViewById(R.id.loadingProgressBar);
            configureViews();
        }

        private void configureViews() {
            memberName.setTypeface(regularFont);
            eventName.setTypeface(europeBoldFont);
            date.setTypeface(regularFont);
            price.setTypeface(europeBoldFont);
            priceRouble.setTypeface(roubleFont);
            ticketNumber.setTypeface(europeBoldFont);
        }

        public void fillWithTicket(Ticket ticket) {
            final Event event = ticket.getEvent();
            final Member member = event.getMember();
            // With no member, the name view is cleared, so a reused row shows no other ticket's name.
            memberName.setText(member != null ? member.getName() : null);
            eventName.setText(event.getName());
            date.setText(createDateString(event));
            // The pattern prints a whole number with at least one digit, so a price of 1250.6
            // shows as 1251 and 0.4 shows as 0.
            final DecimalFormat decimalFormat = new DecimalFormat("#0");
            price.setText(decimalFormat.format(ticket.getPrice()));
            // The number follows the numero sign and a space, so ticket number 42 reads "№ 42".
            ticketNumber.setText("№ " + ticket.getNumber());
            loadQrImage(ticket.getQrcodeId());
        }

        private String createDateString(Event event) {
            // Handles the same two types as getLayoutId, and any other type throws the same way.
            switch (event.getType()) {
                case TICKET:
                    return createTicketDateString(event);
                case COUPON:
                    return createCouponDateString(event);
                default:
                    throw event.getType().newUnsupportedEventTypeException();
            }
        }

        private String createTicketDateString(Event event) {
            return SIMPLE_DATE_TIME_FORMAT.format(event.getDate());
        }

        private String createCouponDateString(Event event) {
            final String fromDateString = SIMPLE_DATE_FORMAT.format(event.getFromDate());
            final String toDateString = SIMPLE_DATE_FORMAT.format(event.getToDate());
            // The two formatted ends fill the two arguments of the coupon date string resource,
            // start first.
            return context.getResources().getString(R.string.coupon_menu_item_date_string,
                    fromDateString, toDateString);
        }

        /**
         * The progress state is set first, so a reused row never shows another ticket's QR while
         * loading. A cache hit replaces it at once. A null result or a failure shows the error and
         * is not cached, so the next bind tries again. A result for a QR id the row no longer shows
         * is only cached.
         */
        private void loadQrImage(final int qrCodeId) {
            // Recorded before anything else, so callbacks from an earlier bind of this row see a
            // different id and leave the views alone.
            boundQrCodeId = qrCodeId;
            showProgressBar();
            final Bitmap qrBitmap = qrImageIdToBitmap.get(qrCodeId);
            if (qrBitmap != null) {
                showQrImage(qrBitmap);
            } else {
                // The loader comes from the application object, so the application context must be
                // a CopApplication or this cast throws.
                final IDataLoader dataLoader = ((CopApplication) context
                        .getApplicationContext()).getDataLoader();
                dataLoader.loadImage(qrCodeId,
                        new UiCompletionCallback<Image>(context) {

                            @Override
                            protected void uiLoadingCompleted(Image result) {
                                if (result == null) {
                                    if (boundQrCodeId == qrCodeId) {
                                        showQrImageErrorMessage();
                                    }
                                } else {
                                    final Bitmap bitmap = result.getBitmap();
                                    if (boundQrCodeId == qrCodeId) {
                                        showQrImage(bitmap);
                                    }
                                    // Cached even when the row has moved on, so a later bind of
                                    // this id finds it without loading again.
                                    qrImageIdToBitmap.put(qrCodeId, bitmap);
                                }
                            }

                            @Override
                            protected void uiLoadingFailed(Exception e) {
                                if (boundQrCodeId == qrCodeId) {
                                    showQrImageErrorMessage();
                                }
                            }
                        });
            }
        }

        /**
         * Each of the three show methods makes exactly one of image, error text and progress bar
         * visible and hides the other two.
         */
        private void showProgressBar() {
            qrCode.setVisibility(View.GONE);
            qrCodeError.setVisibility(View.GONE);
            qrCodeProgressBar.setVisibility(View.VISIBLE);
        }

        private void showQrImageErrorMessage() {
            qrCode.setVisibility(View.GONE);
            qrCodeError.setVisibility(View.VISIBLE);
            qrCodeProgressBar.setVisibility(View.GONE);
        }

        private void showQrImage(Bitmap bitmap) {
            qrCode.setImageBitmap(bitmap);
            qrCode.setVisibility(View.VISIBLE);
            qrCodeError.setVisibility(View.GONE);
            qrCodeProgressBar.setVisibility(View.GONE);
        }
    }
}
