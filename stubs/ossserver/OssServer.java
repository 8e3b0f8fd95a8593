/*
 * Stand-in for the OSS server that the app uploads to, on 127.0.0.1 and a free port: stores the body of
 * each PUT /<bucket>/<key> under a folder and answers 200, and serves stored files back on GET at the same
 * path, whole or the asked range (also a download for downApk).
 */
package ossserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OssServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File root;
    private final BiConsumer<String, Long> onStored;
    private HttpServer server;

    /**
     * @param onStored told each stored key and its size in bytes
     */
    public OssServer(File root, BiConsumer<String, Long> onStored) {
        this.root = root;
        this.onStored = onStored;
    }

    /**
     * Starts the server and returns its port.
     */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Requests are not checked for a signature here, unlike OSS.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String path = URI.create(exchange.getRequestURI().getRawPath()).normalize().getPath();
        File file = new File(root, path);
        if (path.contains("..") || path.endsWith("/")) {
            exchange.sendResponseHeaders(400, -1);
        } else if ("PUT".equals(exchange.getRequestMethod())) {
            file.getParentFile().mkdirs();
            Files.copy(exchange.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The ETag is the stored size here, while OSS gives the MD5 of the content for a plain
            // PUT.
            exchange.getResponseHeaders().add("ETag", "\"" + file.length() + "\"");
            exchange.sendResponseHeaders(200, -1);
            onStored.accept(path.substring(path.indexOf('/', 1) + 1), file.length());
        } else if ("GET".equals(exchange.getRequestMethod()) && file.isFile()) {
            byte[] data = Files.readAllBytes(file.toPath());
            Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            int from = 0;
            int to = data.length - 1;
            if (range.matches()) {
                from = Integer.parseInt(range.group(1));
                to = range.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(range.group(2)));
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            }
            exchange.sendResponseHeaders(range.matches() ? 206 : 200, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data, from, to - from + 1);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }
}
