package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Stand-in for Google Maps' SupportMapFragment (play-services-maps is not served): a real androidx
 * Fragment holding one GoogleMap. getMapAsync hands that map to the callback on the main looper. Its
 * view draws the map without tiles: a plain ground (pale for MAP_TYPE_NORMAL, dark green for the
 * other types), the circles (radius in metres) and the visible markers, in a flat projection
 * centred on the camera target (256 px per 360 degrees at zoom 0, doubling at each zoom step). A tap
 * on the view gives the OnMapClickListener the point under the finger.
 */
public class SupportMapFragment extends Fragment {
    private static final double METRES_PER_DEGREE = 111320.0;
    private final GoogleMap map = new GoogleMap();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SupportMapFragment() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new MapView(inflater.getContext());
        return map.view;
    }

    private class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
        }

        /** Pixels per degree at the camera's zoom. */
        private double scale() {
            return 256 * Math.pow(2, map.getCameraPosition().zoom) / 360.0 * getResources().getDisplayMetrics().density;
        }

        private float x(LatLng p) {
            return (float) ((p.longitude - map.getCameraPosition().target.longitude) * scale() + getWidth() / 2f);
        }

        private float y(LatLng p) {
            return (float) ((map.getCameraPosition().target.latitude - p.latitude) * scale() + getHeight() / 2f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(map.getMapType() == GoogleMap.MAP_TYPE_NORMAL ? 0xFFEDE8DC : 0xFF3E5F3A);
            for (Circle c : map.getCircles()) {
                if (!c.isVisible()) continue;
                float r = (float) (c.getRadius() / METRES_PER_DEGREE * scale());
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(c.getFillColor());
                canvas.drawCircle(x(c.getCenter()), y(c.getCenter()), r, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1f, c.getStrokeWidth()));
                paint.setColor(0xFF004D40);
                canvas.drawCircle(x(c.getCenter()), y(c.getCenter()), r, paint);
            }
            for (Marker m : map.getMarkers()) {
                if (!m.isVisible()) continue;
                int px = (int) x(m.getPosition()), py = (int) y(m.getPosition());
                Drawable icon = m.getIconResource() == 0 ? null : ContextCompat.getDrawable(getContext(), m.getIconResource());
                if (icon != null) {
                    int w = Math.max(icon.getIntrinsicWidth(), 24), h = Math.max(icon.getIntrinsicHeight(), 24);
                    icon.setBounds(px - w / 2, py - h, px + w / 2, py);
                    icon.draw(canvas);
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0xFFD32F2F);
                    canvas.drawCircle(px, py, 12f, paint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                performClick();
                if (map.clickListener != null) {
                    LatLng target = map.getCameraPosition().target;
                    map.clickListener.onMapClick(new LatLng(target.latitude - (event.getY() - getHeight() / 2f) / scale(),
                            target.longitude + (event.getX() - getWidth() / 2f) / scale()));
                }
            }
            return true;
        }
    }
}
