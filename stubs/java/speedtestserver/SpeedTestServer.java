// Stands in for the measurement SDK's speed test servers: a local server on the loopback address.
package speedtestserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Answers a speed test on the loopback address:
 * GET /ping answers 200 with no body;
 * GET /download?bytes=N sends N random bytes (none without the parameter);
 * POST /upload reads the whole body and answers with the number of bytes received;
 * GET /ip answers with the address the request came from.
 */
public class SpeedTestServer {
    private static final int BLOCK_BYTES = 64 << 10;

    private final byte[] block = new byte[BLOCK_BYTES];
    private HttpServer server;
    private ExecutorService executor;

    public SpeedTestServer() {
        new Random().nextBytes(block);
    }

    /**
     * Starts listening on port, or on a free port when port is 0, and returns this.
     */
    public synchronized SpeedTestServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ping", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                drain(exchange.getRequestBody());
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.createContext("/download", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                drain(exchange.getRequestBody());
                long remaining = requestedBytes(exchange.getRequestURI().getRawQuery());
                exchange.sendResponseHeaders(200, remaining == 0 ? -1 : remaining);
                OutputStream out = exchange.getResponseBody();
                try {
                    while (remaining > 0) {
                        int count = (int) Math.min(block.length, remaining);
                        out.write(block, 0, count);
                        remaining -= count;
                    }
                } finally {
                    // the client may hang up before the end
                    exchange.close();
                }
            }
        });
        server.createContext("/upload", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                long received = drain(exchange.getRequestBody());
                sendText(exchange, Long.toString(received));
            }
        });
        server.createContext("/ip", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                drain(exchange.getRequestBody());
                sendText(exchange, exchange.getRemoteAddress().getAddress().getHostAddress());
            }
        });
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "speed-test-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The base URL to give the measurement as the system property speedtest.url.
     */
    public synchronized String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /**
     * Starts the server on the port given as the first argument (8080 without one) and runs until
     * the process is stopped.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        SpeedTestServer server = new SpeedTestServer().start(port);
        System.out.println("Speed test server listening at " + server.url());
    }

    private static long requestedBytes(String query) {
        if (query != null) {
            for (String parameter : query.split("&")) {
                if (parameter.startsWith("bytes=")) {
                    try {
                        return Math.max(0L, Long.parseLong(parameter.substring("bytes=".length())));
                    } catch (NumberFormatException e) {
                        break;
                    }
                }
            }
        }
        return 0L;
    }

    private static long drain(InputStream in) throws IOException {
        byte[] buffer = new byte[BLOCK_BYTES];
        long total = 0;
        int count;
        while ((count = in.read(buffer)) >= 0) {
            total += count;
        }
        in.close();
        return total;
    }

    private static void sendText(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        exchange.close();
    }
}
