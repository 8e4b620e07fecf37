/*
 * Binds a list of events to list item views, with subclasses supplying the per-row model. getView
 * inflates the item layout only when no view is recycled, and keeps an EventCellModel in the
 * view's tag so the child views are looked up once per view. The model then fills the row from the
 * event. Rows whose event id is in the shared set of new ids show a marker, and resetNewItemIds
 * empties that set and redraws. Thumbnail bitmaps are looked up by image id in a weak-valued cache
 * before the image is asked for its bitmap.
 */
package com.zalsanix.events;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsanix.PriceView;
import com.zalsanix.R;
import com.zalsanix.model.Event;
import com.zalsanix.model.Image;
import com.zalsanix.utils.UIAttributesFactory;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.List;
import java.util.Set;

/**
 * A base class for event list adapters. List item model is customizable so different
 * subclasses can use different attributes set.
 */
public abstract class EventListAdapter extends BaseAdapter {
  private final Context context;
  private final List<Event> events;
  /**
   * This is the caller's set itself, not a copy, so resetNewItemIds also clears it for whoever
   * passed it in.
   */
  private final Set<Integer> newItemIds;
  /**
   * Weak values let a bitmap be collected once nothing else holds it; a later miss just asks the
   * Image again.
   */
  private final Cache<Integer, Bitmap> imageIdToBitmap =
      CacheBuilder.newBuilder().weakValues().concurrencyLevel(1).build();
  /**
   * Created once in the constructor and shared by every cell model, so rows never build their own
   * typefaces.
   */
  private Typeface regularFont;
  private Typeface boldFont;

  public EventListAdapter(Context context, List<Event> events, Set<Integer> newItemIds) {
    this.context = Preconditions.checkNotNull(context);
    this.events = Preconditions.checkNotNull(events);
    this.newItemIds = Preconditions.checkNotNull(newItemIds);
    createFonts();
  }

  private void createFonts() {
    final UIAttributesFactory factory = new UIAttributesFactory(context);
    regularFont = factory.createRegularFont();
    boldFont = factory.createBoldFont();
  }

  /**
   * Emptying the set makes every row hide its marker, and notifyDataSetChanged makes the list
   * rebind the visible rows.
   */
  public void resetNewItemIds() {
    newItemIds.clear();
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return events.size();
  }

  @Override
  public Event getItem(int position) {
    return events.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The row position doubles as the id, so ids follow list order rather than event identity.
    return position;
  }

  protected abstract EventCellModel createCellModel(View itemView);

  @Override
  public View getView(int position, View itemView, ViewGroup parent) {
    Event event = getItem(position);
    if (itemView == null) {
      LayoutInflater inflator = LayoutInflater.from(context);
      itemView = inflator.inflate(R.layout.view_event_item, parent, false);
    }
    // A recycled view already carries the model built for it, while a newly inflated one has no
    // tag yet.
    EventCellModel cellModel = (EventCellModel) itemView.getTag();
    if (cellModel == null) {
      cellModel = createCellModel(itemView);
      itemView.setTag(cellModel);
    }
    cellModel.fillWithEvent(event);
    return itemView;
  }

  /**
   * Inner and non-static so it can read the adapter's fonts and its newItemIds set.
   */
  protected abstract class EventCellModel {
    protected final ImageView icon;
    protected final TextView name;
    protected final TextView date;
    protected final PriceView price;
    protected final ImageView newMarker;
    protected final View itemView;

    public EventCellModel(View itemView, Event.Type eventType) {
      this.itemView = itemView;
      this.icon = (ImageView) itemView.findViewById(R.id.ticketItemIcon);
      this.name = (TextView) itemView.findViewById(R.id.ticketItemName);
      this.date = (TextView) itemView.findViewById(R.id.ticketItemDate);
      this.price = (PriceView) itemView.findViewById(R.id.eventPrice);
      this.newMarker = (ImageView) itemView.findViewById(R.id.newMarker);
      // Fonts and price type are the same for every event, so they are set once per view rather
      // than on each bind.
      configureViews(eventType);
    }

    private void configureViews(Event.Type eventType) {
      name.setTypeface(regularFont);
      date.setTypeface(boldFont);
      price.setType(eventType);
    }

    /**
     * The base never sets the date text, so each subclass override must fill it after calling
     * this.
     */
    public void fillWithEvent(Event event) {
      icon.setImageBitmap(getThumbnailBitmap(event.getThumbnailImage()));
      name.setText(event.getName());
      price.setGo(event.isIGoLabelNeeded());
      price.setPrice(event.getPrice());
      EventUtils.setEventViewAlpha(itemView, event);
      // INVISIBLE rather than GONE keeps the marker's space, so rows with and without it line up.
      newMarker.setVisibility(
          newItemIds.contains(event.getId()) ? View.VISIBLE : View.INVISIBLE);
    }
  }

  /**
   * Returns null when the image is null or yields no bitmap. A null bitmap is not cached, so the
   * image is asked again on the next bind.
   */
  protected Bitmap getThumbnailBitmap(Image image) {
    Bitmap bitmap = null;
    if (image != null) {
      bitmap = imageIdToBitmap.getIfPresent(image.getId());
      if (bitmap == null) {
        bitmap = image.getBitmap();
        if (bitmap != null) {
          imageIdToBitmap.put(image.getId(), bitmap);
        }
      }
    }
    return bitmap;
  }
}
