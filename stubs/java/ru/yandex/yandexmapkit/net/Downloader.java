package ru.yandex.yandexmapkit.net;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Stand-in for the map library (ru.yandex.yandexmapkit), which no registry serves: fetches the
 * jobs of its DownloadHandlers by HTTP GET on a background thread and hands each job back on
 * the main thread. The servers are a setting: servers[n] is the base address of server n
 * (7: traffic). None is set by default, so nothing leaves the machine; the stand-in backend
 * sets servers[7] to itself when it starts. A job to a server that is not set fails (status 0).
 */
public class Downloader {
    /** Server number of the traffic (jams) server. */
    public static final int SERVER_JAMS = 7;
    private static final int ATTEMPTS = 4;
    private static final long RETRY_MS = 1000;

    /** Base addresses of the servers by number; set by the tests and the start. */
    public static String[] servers = new String[8];

    /** The map layers the servers offer, with the zooms they cover. */
    public static Layers layers = new Layers();

    private static final byte[] UUID_BYTES = uuidBytes();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static String getServer(int n) {
        return n >= 0 && n < servers.length ? servers[n] : null;
    }

    public static byte[] getUUIDBytes() {
        return UUID_BYTES.clone();
    }

    /** A number that names a request: a CRC-32 of its key and the device's id. */
    public static long computePacketId(byte[] key, byte[] uuid) {
        CRC32 crc = new CRC32();
        crc.update(key);
        crc.update(uuid);
        return crc.getValue();
    }

    /**
     * Asks the handler for its job of this type and fetches it; a failed fetch is tried again,
     * up to four attempts, while the handler does not take the answer.
     */
    public void downloadProccess(DownloadHandler handler, int type) {
        handler.onStartDownload(type);
        DownloadJob job = handler.onCreateDownloadJob(type);
        if (job != null) {
            start(job, 0);
        }
    }

    private void start(final DownloadJob job, long delayMs) {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(job);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean last = job.attemptCount >= ATTEMPTS || job.responseCode == 404;
                        if (!job.getHandler().onFinishDownload(job, last) && !last) {
                            start(job, RETRY_MS);
                        }
                    }
                });
            }
        }, "Downloader");
        thread.setDaemon(true);
        if (delayMs == 0) {
            thread.start();
        } else {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    thread.start();
                }
            }, delayMs);
        }
    }

    private static void fetch(DownloadJob job) {
        job.attemptCount++;
        job.responseCode = 0;
        job.data = null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(job.getUrl()).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            job.responseCode = c.getResponseCode();
            if (job.responseCode == 200) {
                InputStream in = c.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                in.close();
                job.data = out.toByteArray();
            }
        } catch (IOException | RuntimeException e) {
            job.responseCode = 0;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private static byte[] uuidBytes() {
        UUID id = UUID.randomUUID();
        return ByteBuffer.allocate(16).putLong(id.getMostSignificantBits())
                .putLong(id.getLeastSignificantBits()).array();
    }

    /**
     * The layers by name with the zooms they cover ({min, max}); the traffic layer
     * ("semaphores") covers zooms 4 to 17.
     */
    public static class Layers {
        public final Map<String, int[]> layerData = new HashMap<String, int[]>();

        public Layers() {
            layerData.put("semaphores", new int[] { 4, 17 });
        }

        public boolean isAvailable(String layer, int zoom) {
            int[] zooms = layerData.get(layer);
            return zooms != null && zoom >= zooms[0] && zoom <= zooms[1];
        }
    }
}
