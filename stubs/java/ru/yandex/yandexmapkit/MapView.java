package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Stand-in for the map library (ru.yandex.yandexmapkit), which no registry serves. A plain map
 * view with no tiles and no network: it paints the ground in the colour of the current layer with
 * a grid of parallels and meridians, what the tiled surface's listeners draw (traffic), every marker of the OverlayManager's layers at its place
 * (MapController's projection), the device's position as a blue dot, the balloon of the tapped
 * marker and, when asked for, zoom and find-me buttons.
 * Touch: a drag moves the map; a tap on a balloon calls its onBalloonViewClick; a tap on a marker
 * with a balloon shows that balloon; any other tap on the map reaches every OnMapListener as a
 * MapEvent MSG_TAP (10) with the tap's x/y.
 */
public class MapView extends View {
    private final MapController mapController;
    private boolean builtInButtons = true;
    private boolean findMeButton;

    private OverlayItem balloonOwner;
    private final RectF balloonRect = new RectF();

    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private final float dp;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dp = context.getResources().getDisplayMetrics().density;
        mapController = new MapController(this);
        gridPaint.setColor(0xFFD6D0C4);
        gridPaint.setStrokeWidth(Math.max(1, dp));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Math.max(1, dp));
        textPaint.setColor(0xFF1A1A1A);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics()));
        setClickable(true);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mapController.scrollBy(distanceX, distanceY);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }
        });
    }

    public MapController getMapController() {
        return mapController;
    }

    public void showFindMeButton(boolean show) {
        findMeButton = show;
        invalidate();
    }

    /**
     * Shows or hides all the map's own buttons (zoom, find me) at once.
     */
    public void showBuiltInScreenButtons(boolean show) {
        builtInButtons = show;
        invalidate();
    }

    /**
     * Where the shown balloon is on the view (empty while none is shown).
     */
    public RectF getBalloonBounds() {
        return new RectF(balloonRect);
    }

    /**
     * Called by the controller when markers, layers or the position changed.
     */
    void onContentChanged() {
        if (balloonOwner != null && !isOnMap(balloonOwner)) {
            hideBalloon();
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mapController.getOverlayManager().getMyLocation().startUpdates();
    }

    @Override
    protected void onDetachedFromWindow() {
        mapController.getOverlayManager().getMyLocation().stopUpdates();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mapController.onSizeChanged();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * What a tap at (x, y) does: balloon, buttons, marker, then the map itself.
     */
    void onTap(float x, float y) {
        if (balloonOwner != null && balloonRect.contains(x, y)) {
            BalloonItem balloon = balloonOwner.getBalloonItem();
            OnBalloonListener listener = balloon.getOnBalloonListener();
            if (listener != null) {
                listener.onBalloonViewClick(balloon, this);
            }
            return;
        }
        if (buttonsShown()) {
            if (mapController.isZoomButtonsShown()) {
                if (zoomInRect().contains(x, y)) {
                    mapController.zoomIn();
                    return;
                }
                if (zoomOutRect().contains(x, y)) {
                    mapController.zoomOut();
                    return;
                }
            }
            if (findMeButton && findMeRect().contains(x, y)) {
                MyLocationItem me = mapController.getOverlayManager().getMyLocation().getMyLocationItem();
                if (me != null) {
                    mapController.setPositionAnimationTo(me.getGeoPoint());
                }
                return;
            }
        }
        OverlayItem hit = findItemAt(x, y);
        if (hit != null) {
            showBalloon(hit);
            return;
        }
        hideBalloon();
        MapEvent event = new MapEvent(MapEvent.MSG_TAP, x, y);
        for (OnMapListener listener : mapController.getMapListeners()) {
            listener.onMapActionEvent(event);
        }
    }

    /**
     * The topmost marker with a balloon whose picture covers (x, y).
     */
    private OverlayItem findItemAt(float x, float y) {
        List<Overlay> overlays = mapController.getOverlayManager().getOverlays();
        Rect bounds = new Rect();
        for (int o = overlays.size() - 1; o >= 0; o--) {
            List<OverlayItem> items = overlays.get(o).getOverlayItems();
            for (int i = items.size() - 1; i >= 0; i--) {
                OverlayItem item = items.get(i);
                if (item.getBalloonItem() == null) continue;
                itemBounds(item, bounds);
                // a finger is wider than a small marker
                int slop = (int) (8 * dp);
                bounds.inset(-slop, -slop);
                if (bounds.contains((int) x, (int) y)) {
                    return item;
                }
            }
        }
        return null;
    }

    private boolean isOnMap(OverlayItem item) {
        for (Overlay overlay : mapController.getOverlayManager().getOverlays()) {
            if (overlay.getOverlayItems().contains(item)) return true;
        }
        return false;
    }

    private void showBalloon(OverlayItem item) {
        if (balloonOwner == item) return;
        hideBalloon();
        balloonOwner = item;
        placeBalloon(item);
        BalloonItem balloon = item.getBalloonItem();
        OnBalloonListener listener = balloon.getOnBalloonListener();
        if (listener != null) {
            listener.onBalloonAnimationStart(balloon);
            listener.onBalloonShow(balloon);
            listener.onBalloonAnimationEnd(balloon);
        }
        invalidate();
    }

    private void hideBalloon() {
        if (balloonOwner == null) return;
        BalloonItem balloon = balloonOwner.getBalloonItem();
        balloonOwner = null;
        balloonRect.setEmpty();
        OnBalloonListener listener = balloon == null ? null : balloon.getOnBalloonListener();
        if (listener != null) {
            listener.onBalloonHide(balloon);
        }
        invalidate();
    }

    /**
     * A marker's picture has its bottom centre on the marker's place.
     */
    private void itemBounds(OverlayItem item, Rect out) {
        ScreenPoint p = mapController.getScreenPoint(item.getGeoPoint());
        Drawable d = item.getDrawable();
        int w = d != null && d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : (int) (24 * dp);
        int h = d != null && d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : (int) (24 * dp);
        int x = Math.round(p.getX());
        int y = Math.round(p.getY());
        out.set(x - w / 2, y - h, x - w / 2 + w, y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(mapController.getCurrentMapLayer().getBackgroundColor());
        drawGrid(canvas);
        mapController.getTiledSurface().render(canvas);

        Rect bounds = new Rect();
        for (Overlay overlay : mapController.getOverlayManager().getOverlays()) {
            if (!overlay.isVisible()) continue;
            for (OverlayItem item : overlay.getOverlayItems()) {
                itemBounds(item, bounds);
                if (!Rect.intersects(bounds, new Rect(0, 0, getWidth(), getHeight()))) continue;
                Drawable d = item.getDrawable();
                if (d != null) {
                    d.setBounds(bounds);
                    d.draw(canvas);
                } else {
                    fillPaint.setColor(0xFFD32F2F);
                    canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2f, fillPaint);
                }
            }
        }

        MyLocationOverlay myLocation = mapController.getOverlayManager().getMyLocation();
        MyLocationItem me = myLocation.getMyLocationItem();
        if (me != null) {
            ScreenPoint p = mapController.getScreenPoint(me.getGeoPoint());
            fillPaint.setColor(0x551E88E5);
            canvas.drawCircle(p.getX(), p.getY(), 14 * dp, fillPaint);
            fillPaint.setColor(0xFF1E88E5);
            canvas.drawCircle(p.getX(), p.getY(), 6 * dp, fillPaint);
            strokePaint.setColor(Color.WHITE);
            canvas.drawCircle(p.getX(), p.getY(), 6 * dp, strokePaint);
        }

        if (balloonOwner != null) {
            drawBalloon(canvas, balloonOwner);
        }
        if (buttonsShown()) {
            if (mapController.isZoomButtonsShown()) {
                drawButton(canvas, zoomInRect(), "+");
                drawButton(canvas, zoomOutRect(), "\u2212");
            }
            if (findMeButton) {
                RectF r = findMeRect();
                drawButton(canvas, r, null);
                strokePaint.setColor(0xFF1E88E5);
                canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 4, strokePaint);
                fillPaint.setColor(0xFF1E88E5);
                canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 10, fillPaint);
            }
        }
    }

    /**
     * Parallels and meridians about every 120 dp, at round steps of degrees.
     */
    private void drawGrid(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) return;
        double ppd = mapController.pixelsPerDegree();
        double target = 120 * dp / ppd;
        double step = Math.pow(10, Math.floor(Math.log10(target)));
        if (step * 5 <= target) step *= 5;
        else if (step * 2 <= target) step *= 2;
        GeoPoint topLeft = mapController.getGeoPoint(new ScreenPoint(0, 0));
        GeoPoint bottomRight = mapController.getGeoPoint(new ScreenPoint(w, h));
        for (double lon = Math.floor(topLeft.getLon() / step) * step; lon <= bottomRight.getLon(); lon += step) {
            float x = mapController.getScreenPoint(new GeoPoint(topLeft.getLat(), lon)).getX();
            canvas.drawLine(x, 0, x, h, gridPaint);
        }
        for (double lat = Math.floor(bottomRight.getLat() / step) * step; lat <= topLeft.getLat(); lat += step) {
            float y = mapController.getScreenPoint(new GeoPoint(lat, topLeft.getLon())).getY();
            canvas.drawLine(0, y, w, y, gridPaint);
        }
    }

    /**
     * Places the balloon's box above the marker, kept inside the view (balloonRect), and lays out
     * its text. Done when the balloon is shown, so a tap reaches it even before the next drawing.
     */
    private StaticLayout placeBalloon(OverlayItem item) {
        BalloonItem balloon = item.getBalloonItem();
        String text = balloon.getText();
        float pad = 8 * dp;
        int maxWidth = (int) Math.max(40 * dp, getWidth() * 0.8f - 2 * pad);
        float widest = 0;
        for (String line : text.split("\n")) {
            widest = Math.max(widest, textPaint.measureText(line));
        }
        int width = (int) Math.min(maxWidth, Math.ceil(widest));
        StaticLayout layout = new StaticLayout(text, textPaint, Math.max(1, width),
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);

        Rect marker = new Rect();
        itemBounds(item, marker);
        float boxW = width + 2 * pad;
        float boxH = layout.getHeight() + 2 * pad;
        float left = marker.exactCenterX() - boxW / 2;
        left = Math.max(4 * dp, Math.min(left, getWidth() - boxW - 4 * dp));
        float bottom = marker.top - 6 * dp;
        float top = bottom - boxH;
        if (top < 4 * dp) {
            // no room above: put it below the marker
            top = marker.bottom + 6 * dp;
            bottom = top + boxH;
        }
        balloonRect.set(left, top, left + boxW, bottom);
        return layout;
    }

    /**
     * The balloon's text in a white box above the marker.
     */
    private void drawBalloon(Canvas canvas, OverlayItem item) {
        StaticLayout layout = placeBalloon(item);
        float pad = 8 * dp;
        fillPaint.setColor(Color.WHITE);
        canvas.drawRoundRect(balloonRect, 6 * dp, 6 * dp, fillPaint);
        strokePaint.setColor(0xFF999999);
        canvas.drawRoundRect(balloonRect, 6 * dp, 6 * dp, strokePaint);
        canvas.save();
        canvas.translate(balloonRect.left + pad, balloonRect.top + pad);
        layout.draw(canvas);
        canvas.restore();
    }

    private void drawButton(Canvas canvas, RectF r, String label) {
        fillPaint.setColor(0xF2FFFFFF);
        canvas.drawRoundRect(r, 4 * dp, 4 * dp, fillPaint);
        strokePaint.setColor(0xFF999999);
        canvas.drawRoundRect(r, 4 * dp, 4 * dp, strokePaint);
        if (label != null) {
            Paint p = new Paint(textPaint);
            p.setTextSize(22 * dp);
            p.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = p.getFontMetrics();
            canvas.drawText(label, r.centerX(), r.centerY() - (fm.ascent + fm.descent) / 2, p);
        }
    }

    private boolean buttonsShown() {
        return builtInButtons && getWidth() > 0;
    }

    private RectF zoomInRect() {
        float size = 40 * dp;
        float margin = 8 * dp;
        float right = getWidth() - margin;
        float top = getHeight() / 2f - size - margin / 2;
        return new RectF(right - size, top, right, top + size);
    }

    private RectF zoomOutRect() {
        RectF r = zoomInRect();
        r.offset(0, r.height() + 8 * dp);
        return r;
    }

    private RectF findMeRect() {
        float size = 40 * dp;
        float margin = 8 * dp;
        return new RectF(getWidth() - margin - size, getHeight() - margin - size,
                getWidth() - margin, getHeight() - margin);
    }
}
