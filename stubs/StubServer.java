package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the hosts the app can't reach here: the hadith editions CDN, the Quran
 * recitation API and its audio host, and the update host. It serves the files under a folder
 * over HTTP on 127.0.0.1: GET and HEAD, Content-Length, and byte ranges ("Range: bytes=N-"
 * gives 206 with the rest of the file, 416 past its end). The query string is ignored and a
 * missing file gives 404.
 *
 * Run: java stubs/StubServer.java stubs/data 8090
 */
public class StubServer {
    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " on http://127.0.0.1:" + args[1] + "/");
    }

    /** Starts serving the folder on the port (0 picks a free one); getAddress() tells which. */
    public static HttpServer start(File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", x -> {
            try {
                serve(root, x);
            } finally {
                x.close();
            }
        });
        server.start();
        return server;
    }

    static void serve(File root, HttpExchange x) throws IOException {
        File f = new File(root, x.getRequestURI().getPath());
        if (!f.isFile() || !f.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            x.sendResponseHeaders(404, -1);
            return;
        }
        long size = f.length(), from = 0;
        String range = x.getRequestHeaders().getFirst("Range");
        int code = 200;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
            if (from >= size) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + size);
                x.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
        }
        long length = size - from;
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        if ("HEAD".equals(x.getRequestMethod())) {
            x.getResponseHeaders().set("Content-Length", String.valueOf(length));
            x.sendResponseHeaders(code, -1);
            return;
        }
        x.sendResponseHeaders(code, length);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = x.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
    }
}
