package ru.yandex.yandexmapkit.overlay.location;

/**
 * Stand-in for the map library (ru.yandex.yandexmapkit), which no registry serves: told of each
 * new position of the device while the my-location layer is enabled.
 */
public interface OnMyLocationListener {
    void onMyLocationChange(MyLocationItem myLocationItem);
}
