package ru.yandex.yandexmapkit.net;

/**
 * Stand-in for the map library (ru.yandex.yandexmapkit), which no registry serves: what asks the
 * Downloader for data: it makes the job and is given the job back when it is done.
 */
public interface DownloadHandler {
    DownloadJob onCreateDownloadJob(int type);

    boolean onFinishDownload(DownloadJob job, boolean finished);

    void onStartDownload(int type);
}
