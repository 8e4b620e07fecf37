// Stand-in for Yandex MapKit's MapView (used in layouts as <ru.yandex.yandexmapkit.MapView>): a plain
// map without tiles. It draws a tile grid, the markers of the visible overlays and the device's
// location, shows the balloon that its MapController opens, pans on scroll, and on a tap asks the
// overlays (topmost first), then opens the balloon of the tapped marker, else hides the open balloon.
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.OnMyLocationListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapView extends FrameLayout {

    private static final int LAND_COLOR = Color.rgb(242, 239, 233);
    private static final int GRID_COLOR = Color.rgb(221, 216, 207);
    private static final int MY_LOCATION_COLOR = Color.rgb(61, 125, 216);
    private static final int TILE_SIZE_DP = 256;

    private final MapController mapController;
    private final GestureDetector gestureDetector;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mapController = new MapController(this);
        // Only taps and one-finger scrolls are handled here, so pinch zoom and fling, which the
        // real map view supports, do nothing in this stub.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                onDrag(e2.getX() + distanceX, e2.getY() + distanceY, e2.getX(), e2.getY());
                return true;
            }
        });
        mapController.getOverlayManager().getMyLocation().addMyLocationListener(new OnMyLocationListener() {
            @Override
            public void onMyLocationChange(MyLocationItem itemLayer) {
                invalidate();
            }
        });
    }

    // The stand-in draws none of the built-in controls, so these settings change nothing.

    public void showFindMeButton(boolean show) {
    }

    public void showBuiltInScreenButtons(boolean show) {
    }

    public void showJamsButton(boolean show) {
    }

    public void showScaleView(boolean show) {
    }

    public MapController getMapController() {
        return mapController;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mapController.getOverlayManager().getMyLocation().start();
    }

    @Override
    protected void onDetachedFromWindow() {
        mapController.getOverlayManager().getMyLocation().stop();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeBalloon();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(LAND_COLOR);
        drawGrid(canvas);
        for (Overlay overlay : mapController.getOverlayManager().getOverlays()) {
            if (overlay.isVisible()) {
                for (OverlayItem item : overlay.getOverlayItems()) {
                    Drawable drawable = item.getDrawable();
                    drawable.setBounds(getMarkerBounds(item));
                    drawable.draw(canvas);
                }
            }
        }
        GeoPoint myLocation = mapController.getOverlayManager().getMyLocation().getGeoPoint();
        if (myLocation != null) {
            ScreenPoint point = mapController.getScreenPoint(myLocation);
            float radius = 6 * getResources().getDisplayMetrics().density;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(point.getX(), point.getY(), radius * 1.4f, paint);
            paint.setColor(MY_LOCATION_COLOR);
            canvas.drawCircle(point.getX(), point.getY(), radius, paint);
        }
    }

    /** Called by the controller after the centre or the zoom changed. */
    void onMapMoved() {
        placeBalloon();
        invalidate();
    }

    void addBalloonView(final BalloonItem balloonItem) {
        View view = balloonItem.getView();
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                OnBalloonListener listener = balloonItem.getOnBalloonListener();
                if (listener != null) {
                    listener.onBalloonViewClick(balloonItem, v);
                }
            }
        });
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        placeBalloon();
    }

    void removeBalloonView(BalloonItem balloonItem) {
        removeView(balloonItem.getView());
    }

    private void onTap(float x, float y) {
        List<Overlay> overlays = mapController.getOverlayManager().getOverlays();
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).isVisible() && overlays.get(i).onSingleTapUp(x, y)) {
                return;
            }
        }
        OverlayItem tappedItem = findItemAt(x, y);
        if (tappedItem != null) {
            if (tappedItem.getBalloonItem() != null) {
                mapController.showBalloon(tappedItem.getBalloonItem());
            }
        } else {
            mapController.hideBalloon();
        }
    }

    private void onDrag(float x1, float y1, float x2, float y2) {
        List<Overlay> overlays = mapController.getOverlayManager().getOverlays();
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).isVisible() && overlays.get(i).onScroll(x1, y1, x2, y2)) {
                return;
            }
        }
        mapController.scrollBy(x1 - x2, y1 - y2);
    }

    /** The topmost marker of a visible overlay whose drawable covers the point, or null. */
    private OverlayItem findItemAt(float x, float y) {
        List<Overlay> overlays = mapController.getOverlayManager().getOverlays();
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (!overlays.get(i).isVisible()) {
                continue;
            }
            List<OverlayItem> items = overlays.get(i).getOverlayItems();
            for (int j = items.size() - 1; j >= 0; j--) {
                if (getMarkerBounds(items.get(j)).contains((int) x, (int) y)) {
                    return items.get(j);
                }
            }
        }
        return null;
    }

    private Rect getMarkerBounds(OverlayItem item) {
        ScreenPoint point = mapController.getScreenPoint(item.getGeoPoint());
        Drawable drawable = item.getDrawable();
        int left = Math.round(point.getX()) + item.getOffsetX() - drawable.getIntrinsicWidth() / 2;
        int top = Math.round(point.getY()) + item.getOffsetY() - drawable.getIntrinsicHeight() / 2;
        return new Rect(left, top, left + drawable.getIntrinsicWidth(), top + drawable.getIntrinsicHeight());
    }

    /** The open balloon stands with its bottom centre on top of its marker (or on its point). */
    private void placeBalloon() {
        BalloonItem balloonItem = mapController.getShownBalloon();
        if (balloonItem == null) {
            return;
        }
        ScreenPoint point = mapController.getScreenPoint(balloonItem.getGeoPoint());
        float bottom = point.getY();
        for (Overlay overlay : mapController.getOverlayManager().getOverlays()) {
            for (OverlayItem item : overlay.getOverlayItems()) {
                if (item.getBalloonItem() == balloonItem) {
                    bottom = getMarkerBounds(item).top;
                }
            }
        }
        View view = balloonItem.getView();
        view.setTranslationX(point.getX() + balloonItem.getOffsetX() - view.getMeasuredWidth() / 2f - view.getLeft());
        view.setTranslationY(bottom - view.getMeasuredHeight() - view.getTop());
    }

    private void drawGrid(Canvas canvas) {
        double tileSize = TILE_SIZE_DP * getResources().getDisplayMetrics().density
                * Math.pow(2, mapController.getZoomCurrent() - Math.floor(mapController.getZoomCurrent()));
        double originX = mapController.getCenterWorldX() - mapController.getViewWidth() / 2.0;
        double originY = mapController.getCenterWorldY() - mapController.getViewHeight() / 2.0;
        paint.setColor(GRID_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        for (double x = -(originX % tileSize); x < getWidth(); x += tileSize) {
            canvas.drawLine((float) x, 0, (float) x, getHeight(), paint);
        }
        for (double y = -(originY % tileSize); y < getHeight(); y += tileSize) {
            canvas.drawLine(0, (float) y, getWidth(), (float) y, paint);
        }
    }
}
