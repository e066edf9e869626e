// Stands in for the measurement SDK's speed test runner and its result columns (com.opensignal.datacollection.measurements.e.g).
package com.opensignal.datacollection.measurements.e;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * One speed test against the server named by the system property speedtest.url: latency from
 * request round trips, then a timed download and a timed upload, each lasting speedtest.duration.ms
 * milliseconds. The getters may be read from any thread at any time: b() and c() give kbit/s,
 * d() gives ms (-1 before the first answer). f(), g() and i() turn true when the ping, download and
 * upload phases are over, after which the getters hold the final values.
 */
public class g implements Runnable {
    private static final String DEFAULT_URL = "http://127.0.0.1:8080";
    private static final long DEFAULT_DURATION_MS = 10000L;
    private static final int TIMEOUT_MS = 5000;
    private static final int ROUNDS = 5;
    private static final int PINGS_PER_ROUND = 3;
    private static final int DOWNLOAD_CHUNK_BYTES = 8 << 20;
    private static final int BLOCK_BYTES = 64 << 10;

    /**
     * Result columns of a speed test: speeds in kbit/s and the median latency of each of the five
     * ping rounds in ms.
     */
    public enum c_2 implements com.opensignal.datacollection.j.e {
        SP_DL_SPEED_TRIMMED(Long.class),
        SP_UL_MONITOR_TYPE(Integer.class),
        SP_UL_SPEED_TRIMMED(Long.class),
        SP_UL_SPEED_TRIMMED_BUFF(Long.class),
        SP_HTTP_LAT_0_MEDIAN(Long.class),
        SP_HTTP_LAT_1_MEDIAN(Long.class),
        SP_HTTP_LAT_2_MEDIAN(Long.class),
        SP_HTTP_LAT_3_MEDIAN(Long.class),
        SP_HTTP_LAT_4_MEDIAN(Long.class);

        final Class type;

        c_2(Class type) {
            this.type = type;
        }

        @Override
        public final Class b() {
            return this.type;
        }
    }

    /**
     * Bytes moved in one transfer phase. The first fifth of the phase is left out of the final
     * speed, so a slow start does not lower it.
     */
    private static final class Transfer {
        volatile boolean running;
        volatile long bytes;
        volatile long startNanos;
        volatile long trimNanos;
        volatile long trimBytes;
        volatile long kbps;
        long trimAfterNanos;

        void begin(long durationMs) {
            trimAfterNanos = durationMs * 1000000L / 5;
            startNanos = System.nanoTime();
            running = true;
        }

        void add(int count) {
            bytes += count;
            long now = System.nanoTime();
            if (trimNanos == 0 && now - startNanos >= trimAfterNanos) {
                trimBytes = bytes;
                trimNanos = now;
            }
            kbps = rate(bytes, now - startNanos);
        }

        void refresh() {
            if (running) {
                kbps = rate(bytes, System.nanoTime() - startNanos);
            }
        }

        void finish() {
            if (!running) {
                return;
            }
            long now = System.nanoTime();
            running = false;
            if (trimNanos != 0 && now > trimNanos) {
                kbps = rate(bytes - trimBytes, now - trimNanos);
            } else {
                kbps = rate(bytes, now - startNanos);
            }
        }

        // bits per millisecond, which is kbit/s
        static long rate(long bytes, long nanos) {
            return nanos <= 0 ? 0 : bytes * 8000000L / nanos;
        }
    }

    private final j listener;
    private final boolean started;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;
    private final long[] latencyMedians = {-1, -1, -1, -1, -1};
    private volatile int latency = -1;
    private volatile String publicIp;
    private volatile boolean pingDone;
    private volatile boolean downloadDone;
    private volatile boolean uploadDone;
    private final Transfer download = new Transfer();
    private final Transfer upload = new Transfer();

    /**
     * A test that reports to listener when run. It is the current test from here on, so f.c() stops
     * it even before it runs. With replace it stops any test already running; without it, it does
     * not run while another test runs.
     */
    public g(j listener, boolean replace) {
        this.listener = listener;
        this.started = f.start(this, replace);
    }

    public long b() {
        return download.kbps;
    }

    public long c() {
        return upload.kbps;
    }

    public int d() {
        return latency;
    }

    /**
     * The latency is updated with every answer, so there is nothing to recompute.
     */
    public void e() {
    }

    public boolean f() {
        return pingDone;
    }

    public boolean g() {
        return downloadDone;
    }

    /**
     * Recomputes the running download speed up to now, also while a read is waiting.
     */
    public void h() {
        download.refresh();
    }

    public boolean i() {
        return uploadDone;
    }

    public void j() {
        upload.refresh();
    }

    /**
     * Median latency of each of the five ping rounds in ms; all -1 when no request was answered.
     */
    public long[] latencyMedians() {
        synchronized (latencyMedians) {
            return latencyMedians.clone();
        }
    }

    /**
     * The client address the server saw, or null when it could not be asked.
     */
    public String publicIp() {
        return publicIp;
    }

    @Override
    public void run() {
        if (!started) {
            return;
        }
        try {
            for (f.a_2 state : f.a_2.values()) {
                state.a(false);
            }
            String base = System.getProperty("speedtest.url", DEFAULT_URL);
            if (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            long durationMs = Long.getLong("speedtest.duration.ms", DEFAULT_DURATION_MS);

            if (!emit(f.a_2.NOT_STARTED) || !emit(f.a_2.PRE_TEST_RUNNING)) {
                return;
            }
            try {
                publicIp = readText(open(base + "/ip")).trim();
            } catch (IOException e) {
                publicIp = null;
            }

            if (!emit(f.a_2.PING_RUNNING)) {
                return;
            }
            if (!measureLatency(base) && !fail(f.a_2.PING_RUNNING)) {
                return;
            }
            pingDone = true;

            InputStream in = null;
            try {
                in = openDownload(base);
            } catch (IOException e) {
                markFailed(f.a_2.DL_PREPARING, f.a_2.DL_STARTED, f.a_2.DL_RUNNING);
            }
            if (!emit(f.a_2.DL_PREPARING) || !emit(f.a_2.DL_STARTED) || !emit(f.a_2.DL_RUNNING)) {
                return;
            }
            if (in != null) {
                try {
                    download(base, in, durationMs);
                } catch (IOException e) {
                    if (!fail(f.a_2.DL_RUNNING)) {
                        return;
                    }
                }
            }
            download.finish();
            downloadDone = true;

            OutputStream out = null;
            try {
                out = openUpload(base);
            } catch (IOException e) {
                markFailed(f.a_2.UL_PREPARING, f.a_2.UL_STARTED, f.a_2.UL_RUNNING);
            }
            if (!emit(f.a_2.UL_PREPARING) || !emit(f.a_2.UL_STARTED) || !emit(f.a_2.UL_RUNNING)) {
                return;
            }
            if (out != null) {
                try {
                    upload(out, durationMs);
                } catch (IOException e) {
                    if (!fail(f.a_2.UL_RUNNING)) {
                        return;
                    }
                }
            }
            upload.finish();
            uploadDone = true;

            emit(f.a_2.JUST_COMPLETED);
        } finally {
            HttpURLConnection last = connection;
            if (last != null) {
                last.disconnect();
            }
            f.finished(this);
        }
    }

    /**
     * Stops the test: the open connection is closed and no further state is reported.
     */
    void cancel() {
        synchronized (this) {
            cancelled = true;
        }
        HttpURLConnection open = connection;
        if (open != null) {
            open.disconnect();
        }
    }

    /**
     * Reports state unless the test was stopped; false when it was.
     */
    private boolean emit(f.a_2 state) {
        synchronized (this) {
            if (cancelled) {
                return false;
            }
            if (listener != null) {
                listener.a(this, state);
            }
            return true;
        }
    }

    private void markFailed(f.a_2... states) {
        for (f.a_2 state : states) {
            state.a(true);
        }
    }

    /**
     * Flags the state and reports it again.
     */
    private boolean fail(f.a_2 state) {
        if (cancelled) {
            return false;
        }
        state.a(true);
        return emit(state);
    }

    /**
     * Five rounds of requests to /ping. Each round keeps the median of its answered round trips; a
     * round without any answer takes the median of all answers. False when nothing was answered.
     */
    private boolean measureLatency(String base) {
        List<Long> all = new ArrayList<>();
        long[] medians = new long[ROUNDS];
        long best = Long.MAX_VALUE;
        for (int round = 0; round < ROUNDS && !cancelled; round++) {
            List<Long> samples = new ArrayList<>();
            for (int k = 0; k < PINGS_PER_ROUND && !cancelled; k++) {
                try {
                    long start = System.nanoTime();
                    readText(open(base + "/ping"));
                    long ms = (System.nanoTime() - start + 999999L) / 1000000L;
                    samples.add(ms);
                    all.add(ms);
                    latency = (int) Math.min(best, median(samples));
                } catch (IOException e) {
                    // an unanswered request counts for nothing
                }
            }
            medians[round] = samples.isEmpty() ? -1 : median(samples);
            if (medians[round] >= 0) {
                best = Math.min(best, medians[round]);
            }
        }
        if (all.isEmpty()) {
            return false;
        }
        long overall = median(all);
        synchronized (latencyMedians) {
            for (int round = 0; round < ROUNDS; round++) {
                latencyMedians[round] = medians[round] >= 0 ? medians[round] : overall;
                best = Math.min(best, latencyMedians[round]);
            }
        }
        // the lowest round median, as the stored result reads it back
        latency = (int) best;
        return true;
    }

    private static long median(List<Long> values) {
        List<Long> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        int middle = sorted.size() / 2;
        if (sorted.size() % 2 == 1) {
            return sorted.get(middle);
        }
        return (sorted.get(middle - 1) + sorted.get(middle)) / 2;
    }

    private InputStream openDownload(String base) throws IOException {
        HttpURLConnection request = open(base + "/download?bytes=" + DOWNLOAD_CHUNK_BYTES);
        int code = request.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("download answered " + code);
        }
        return request.getInputStream();
    }

    /**
     * Reads from /download until the phase time is over, asking again whenever a response ends.
     */
    private void download(String base, InputStream in, long durationMs) throws IOException {
        byte[] buffer = new byte[BLOCK_BYTES];
        download.begin(durationMs);
        long deadline = download.startNanos + durationMs * 1000000L;
        while (!cancelled && System.nanoTime() < deadline) {
            int count = in.read(buffer);
            if (count < 0) {
                in.close();
                in = openDownload(base);
            } else {
                download.add(count);
            }
        }
        // The response is left unfinished, so its connection cannot be used again.
        connection.disconnect();
    }

    private OutputStream openUpload(String base) throws IOException {
        HttpURLConnection request = open(base + "/upload");
        request.setRequestMethod("POST");
        request.setDoOutput(true);
        request.setChunkedStreamingMode(BLOCK_BYTES);
        request.setRequestProperty("Content-Type", "application/octet-stream");
        return request.getOutputStream();
    }

    /**
     * Sends random bytes to /upload until the phase time is over; the phase ends when the server
     * has answered, so every byte counted has arrived.
     */
    private void upload(OutputStream out, long durationMs) throws IOException {
        byte[] block = new byte[BLOCK_BYTES];
        new Random().nextBytes(block);
        upload.begin(durationMs);
        long deadline = upload.startNanos + durationMs * 1000000L;
        while (!cancelled && System.nanoTime() < deadline) {
            out.write(block);
            upload.add(block.length);
        }
        if (cancelled) {
            return;
        }
        out.close();
        readText(connection);
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection opened = (HttpURLConnection) new URL(url).openConnection();
        opened.setConnectTimeout(TIMEOUT_MS);
        opened.setReadTimeout(TIMEOUT_MS);
        opened.setUseCaches(false);
        connection = opened;
        if (cancelled) {
            opened.disconnect();
            throw new IOException("cancelled");
        }
        return opened;
    }

    /**
     * Reads a whole answer; an answer other than 200 is an error. Reading to the end lets the
     * connection be used again.
     */
    private static String readText(HttpURLConnection answered) throws IOException {
        int code = answered.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException(answered.getURL() + " answered " + code);
        }
        InputStream in = answered.getInputStream();
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) >= 0) {
                text.write(buffer, 0, count);
            }
            return new String(text.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    public String toString() {
        return "latency " + latency + " ms " + Arrays.toString(latencyMedians()) + ", download " + b()
                + " kbit/s, upload " + c() + " kbit/s, public IP " + publicIp;
    }
}
