package ru.yandex.yandexmapkit.net;

/**
 * Stand-in for the map library (ru.yandex.yandexmapkit), which no registry serves: one HTTP GET of
 * the Downloader, with its answer (status and body) once done.
 */
public class DownloadJob {
    private final int type;
    private final String url;
    private final DownloadHandler handler;
    private Object userData;
    int responseCode;
    byte[] data;
    int attemptCount;

    public DownloadJob(int type, String url, DownloadHandler handler) {
        this.type = type;
        this.url = url;
        this.handler = handler;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public DownloadHandler getHandler() {
        return handler;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public Object getUserData() {
        return userData;
    }

    /** The HTTP status, 0 when no answer came. */
    public int getResponseCode() {
        return responseCode;
    }

    /** The body of the answer, null when none came. */
    public byte[] getData() {
        return data;
    }

    public int getAttemptCount() {
        return attemptCount;
    }
}
