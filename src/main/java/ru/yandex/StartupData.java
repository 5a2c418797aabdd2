package ru.yandex;

/**
 * What the map hands its startup listeners when it is ready; the traffic layer needs nothing of it.
 */
public class StartupData {
}
