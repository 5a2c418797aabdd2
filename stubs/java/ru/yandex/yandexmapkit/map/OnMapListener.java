package ru.yandex.yandexmapkit.map;

/**
 * Stand-in for the map library (ru.yandex.yandexmapkit), which no registry serves: told of what
 * the user does to the map (see MapEvent).
 */
public interface OnMapListener {
    void onMapActionEvent(MapEvent mapEvent);
}
