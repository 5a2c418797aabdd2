package ru.yandex.yandexmapkit;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.StartupData;

/**
 * Stand-in for the map library (ru.yandex.yandexmapkit), which no registry serves: tells its
 * listeners once that the map is ready (its view has a size); a listener added later is told
 * at once.
 */
public class StartupController {
    public interface StartupListener {
        void onStartup(StartupData data);
    }

    private final List<StartupListener> listeners = new ArrayList<StartupListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private StartupData data;

    public void addStartupListener(final StartupListener listener) {
        listeners.add(listener);
        if (data != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStartup(data);
                }
            });
        }
    }

    void onMapReady() {
        if (data != null) return;
        data = new StartupData();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (StartupListener listener : new ArrayList<StartupListener>(listeners)) {
                    listener.onStartup(data);
                }
            }
        });
    }
}
