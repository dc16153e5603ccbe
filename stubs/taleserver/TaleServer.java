// Stands in for the tale server that ServerURL names: serves the files of a folder (stubs/tales) by
// name, honours "Range: bytes=N-" with 206 and the rest of the file, and answers 404 for a missing file.
// Start: java stubs/taleserver/TaleServer.java [folder] [port]   (defaults: stubs/tales, 8089)
package taleserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public class TaleServer {
    public static void main(String[] args) throws IOException {
        start(Paths.get(args.length > 0 ? args[0] : "stubs/tales"), args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        System.out.println("Tale server on http://localhost:" + (args.length > 1 ? args[1] : "8089") + "/");
    }

    public static HttpServer start(Path tales, int port) throws IOException {
        Path folder = tales.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] data = Files.readAllBytes(file);
            String range = exchange.getRequestHeaders().getFirst("Range");
            boolean partial = range != null && range.matches("bytes=\\d+-");
            int from = 0;
            if (partial) {
                from = Integer.parseInt(range.substring(6, range.length() - 1));
                if (from >= data.length) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                    exchange.sendResponseHeaders(416, -1);
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
            exchange.sendResponseHeaders(partial ? 206 : 200, data.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(Arrays.copyOfRange(data, from, data.length));
            }
        });
        server.start();
        return server;
    }
}
