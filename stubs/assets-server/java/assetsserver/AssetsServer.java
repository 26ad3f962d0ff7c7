package assetsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's assets server, which can't be had here. It serves
 * GET .../topotip/SCENE/1.0.zip as a zip of the scene folder TT_SCENE.bundle/ that it ships (the
 * folder's entry first, then its files), and answers 404 with a short page for anything else.
 *
 * Start: java stubs/assets-server/java/assetsserver/AssetsServer.java [port] [scenes folder]
 */
public class AssetsServer {

    private static final Pattern SCENE_ZIP = Pattern.compile(".*/topotip/([A-Za-z0-9]+)/1\\.0\\.zip");

    private final HttpServer server;
    private final File scenes;

    public AssetsServer(int port, File scenes) throws IOException {
        this.scenes = scenes;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL that the app's assets setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/assets/stickers/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher m = SCENE_ZIP.matcher(exchange.getRequestURI().getPath());
        File folder = m.matches() ? new File(scenes, "TT_" + m.group(1) + ".bundle") : null;
        if (!"GET".equals(exchange.getRequestMethod()) || folder == null || !folder.isDirectory()) {
            byte[] page = "<html><body>Not found</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(404, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
            return;
        }
        byte[] zip = zip(folder);
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, zip.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(zip);
        }
    }

    static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(folder.getName() + "/"));
            File[] files = folder.listFiles(File::isFile);
            Arrays.sort(files);
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(folder.getName() + "/" + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
            }
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File scenes = new File(args.length > 1 ? args[1] : "stubs/assets-server/scenes");
        AssetsServer server = new AssetsServer(port, scenes);
        server.start();
        System.out.println("Assets stand-in serving " + scenes + " at " + server.url());
    }
}
