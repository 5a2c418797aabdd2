package ru.yandex.yandexmapkit.overlay.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

/**
 * Stand-in for the map library (ru.yandex.yandexmapkit), which no registry serves: the layer that
 * shows where the device is. When enabled it takes the newest last known location of the
 * device's enabled providers and, while the map is on screen, follows their updates. Each
 * position is handed to every OnMyLocationListener on the main thread. Without the location
 * permission or a known position it stays silent.
 */
public class MyLocationOverlay {
    private static final long MIN_TIME_MS = 5000;
    private static final float MIN_DISTANCE_M = 10;

    private final MapController mapController;
    private final List<OnMyLocationListener> listeners = new ArrayList<OnMyLocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean enabled;
    private boolean started;
    private boolean listening;
    private MyLocationItem item;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                setLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public MyLocationOverlay(MapController mapController) {
        this.mapController = mapController;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) {
            Location last = findLastKnownLocation();
            if (last != null) {
                setLocation(last);
            }
            listen();
        } else {
            stopListening();
            mapController.notifyRepaint();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void addMyLocationListener(OnMyLocationListener listener) {
        listeners.add(listener);
        final MyLocationItem known = item;
        if (enabled && known != null) {
            deliver(listener, known);
        }
    }

    public void removeMyLocationListener(OnMyLocationListener listener) {
        listeners.remove(listener);
    }

    /**
     * The device's last position, or null while none is known or the layer is off.
     */
    public MyLocationItem getMyLocationItem() {
        return enabled ? item : null;
    }

    /**
     * Called by the map view when it goes on screen: updates are followed from now on.
     */
    public void startUpdates() {
        started = true;
        listen();
    }

    /**
     * Called by the map view when it leaves the screen.
     */
    public void stopUpdates() {
        started = false;
        stopListening();
    }

    private LocationManager getLocationManager() {
        Context context = mapController.getMapView().getContext();
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private Location findLastKnownLocation() {
        LocationManager lm = getLocationManager();
        if (lm == null) return null;
        Location best = null;
        List<String> providers;
        try {
            providers = lm.getProviders(true);
        } catch (RuntimeException e) {
            return null;
        }
        for (String provider : providers) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException e) {
                // no permission for this provider
            } catch (IllegalArgumentException e) {
                // provider went away
            }
        }
        return best;
    }

    private void listen() {
        if (!enabled || !started || listening) return;
        LocationManager lm = getLocationManager();
        if (lm == null) return;
        try {
            for (String provider : lm.getProviders(true)) {
                try {
                    lm.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M,
                            locationListener, Looper.getMainLooper());
                    listening = true;
                } catch (SecurityException e) {
                    // no permission for this provider
                } catch (IllegalArgumentException e) {
                    // provider went away
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void stopListening() {
        if (!listening) return;
        listening = false;
        try {
            getLocationManager().removeUpdates(locationListener);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void setLocation(Location location) {
        final MyLocationItem newItem = new MyLocationItem(location);
        item = newItem;
        mapController.notifyRepaint();
        for (OnMyLocationListener listener : new ArrayList<OnMyLocationListener>(listeners)) {
            deliver(listener, newItem);
        }
    }

    private void deliver(final OnMyLocationListener listener, final MyLocationItem position) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (enabled && listeners.contains(listener)) {
                    listener.onMyLocationChange(position);
                }
            }
        });
    }
}
