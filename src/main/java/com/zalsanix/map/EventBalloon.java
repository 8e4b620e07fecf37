/*
 * Balloon for events that share one map point. It shows the first event's name, date, price and
 * thumbnail, and a tap opens the whole list in the events screen. The constructor fills the views
 * through postViewInitialize, which reads the model view that inflateView assigns. The thumbnail
 * is loaded from the database on the first show and cached on the Event.
 */
package com.zalsanix.map;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsanix.NavigationSource;
import com.zalsanix.PriceView;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.events.EventUtils;
import com.zalsanix.events.EventsFragmentManager;
import com.zalsanix.model.Event;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.utils.BorderImageView;
import com.zalsanix.utils.UIAttributesFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class EventBalloon extends Balloon {

    /**
     * Two-digit day, month and year; the second format adds hour and minute after a slash.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");
    private static final DateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yy / HH:mm");

    private final DatabaseHelper dbHelper;

    /**
     * Only the first entry is displayed, while a click passes the whole list on; an empty list
     * makes get(0) throw IndexOutOfBoundsException.
     */
    private final List<Event> events;

    private final TabsFragmentActivity tabsFragmentActivity;

    public EventBalloon(Activity activity, GeoPoint geoPoint, List<Event> events, DatabaseHelper dbHelper) {
        // checkNotNull runs as an argument, so a null activity or point throws before the
        // superclass constructor starts.
        super(Preconditions.checkNotNull(activity), Preconditions.checkNotNull(geoPoint));

        this.dbHelper = Preconditions.checkNotNull(dbHelper);
        this.events = Preconditions.checkNotNull(events);

        // Throws ClassCastException unless the activity is a TabsFragmentActivity; it is used for
        // click navigation and for coupon date resources.
        tabsFragmentActivity = (TabsFragmentActivity) activity;
        // Must follow the field assignments above, because it reads the first event and, for
        // coupons, resources through tabsFragmentActivity.
        postViewInitialize(activity);
    }

    @Override
    protected void onBalloonClicked() {
        // All events at this point are passed, tagged with NavigationSource.MAP as their origin.
        new EventsFragmentManager(tabsFragmentActivity).tryToShowEvents(events, NavigationSource.MAP);
    }

    @Override
    protected void onBalloonWillShow() {
        Event event = getEvent();
        // Queries the image table by the event's thumbnail id only when no image is cached on the
        // Event, and stores the result so later shows skip the query.
        if (event.getThumbnailImage() == null) {
            event.setThumbnailImage(
                    dbHelper.getImageHelper().queryForId(event.getThumbnailImageId()));
        }
        ImageView logoImageView = getLogoImageView();
        logoImageView.setImageBitmap(event.getThumbnailImage().getBitmap());
    }

    @Override
    protected void onBalloonWillHide() {
    }

    private ImageView getLogoImageView() {
        return (ImageView) model.findViewById(R.id.iconImageView);
    }

    @Override
    public void inflateView(Context context) {
        // Inflated without a parent into the library's model field, which every findViewById call
        // in this class reads.
        model = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_event_balloon, null);
    }

    private void postViewInitialize(Context context) {
        UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(context);

        BorderImageView iconImageView = (BorderImageView) model.findViewById(R.id.iconImageView);
        TextView nameTextView = (TextView) model.findViewById(R.id.nameTextView);
        TextView dateTextView = (TextView) model.findViewById(R.id.dateTextView);
        PriceView priceView = (PriceView) model.findViewById(R.id.eventPrice);
        View separatorView = model.findViewById(R.id.separator);
        nameTextView.setTypeface(uiAttributesFactory.createRegularFont());
        dateTextView.setTypeface(uiAttributesFactory.createBoldFont());

        Event event = getEvent();

        nameTextView.setText(event.getName());
        dateTextView.setText(createDateString(event));
        priceView.setType(event.getType());
        priceView.setGo(event.isIGoLabelNeeded());
        // Type and the go label are set for every event, but POSTER events hide the price view
        // while other types show it with the event's price.
        if (event.getType() == Event.Type.POSTER) {
            priceView.setVisibility(View.GONE);
        } else {
            priceView.setVisibility(View.VISIBLE);
            priceView.setPrice(event.getPrice());
        }

        // The same alpha rule is applied to all five views, based on the event.
        for (View view : ImmutableList.of(iconImageView, nameTextView, dateTextView, priceView, separatorView)) {
            EventUtils.setEventViewAlpha(view, event);
        }
    }

    private String createDateString(Event event) {
        // TICKET and POSTER show one date and time, COUPON shows a from/to range, and any other
        // type throws the exception built by the type itself.
        switch (event.getType()) {
            case TICKET:
            case POSTER:
                return createTicketDateString(event);
            case COUPON:
                return createCouponDateString(event);
            default:
                throw event.getType().newUnsupportedEventTypeException();
        }
    }

    private String createTicketDateString(Event event) {
        return dateTimeFormat.format(event.getDate());
    }

    private String createCouponDateString(Event event) {
        String fromDate = dateFormat.format(event.getFromDate());
        String toDate = dateFormat.format(event.getToDate());
        // Both formatted dates fill the two arguments of the coupon string resource.
        return tabsFragmentActivity.getResources().getString(R.string.coupon_balloon_date_string, fromDate, toDate);
    }

    @Override
    public int compareTo(Object another) {
        // ranks equal to any other balloon, so comparisons agree both ways
        return 0;
    }

    private Event getEvent() {
        return events.get(0);
    }
}
