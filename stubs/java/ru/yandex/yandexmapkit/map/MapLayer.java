package ru.yandex.yandexmapkit.map;

/**
 * Stand-in for the map library (ru.yandex.yandexmapkit), which no registry serves: a kind of map
 * the view can show. Without tiles a layer is only its name and the colour of the ground.
 */
public class MapLayer {
    private final String name;
    private final int backgroundColor;

    public MapLayer(String name, int backgroundColor) {
        this.name = name;
        this.backgroundColor = backgroundColor;
    }

    public String getName() {
        return name;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public String toString() {
        return name;
    }
}
