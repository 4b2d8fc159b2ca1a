// Stand-in for the WiFi book receiver, another device (a computer's browser page) that takes the books the
// phone sends: an HTTP server on loopback (the JDK's com.sun.net.httpserver). GET /supported lists the file
// types it takes (a JSON array of extensions); POST /upload?name=<file> writes the body into its folder
// (415 for a type it doesn't take). exit() stops it, as the receiver's page being closed.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class WifiReceiver {
    public static final List<String> SUPPORTED = Arrays.asList("txt", "epub", "umd", "pdf");

    private final HttpServer mServer;
    private final File mFolder;

    public WifiReceiver(File folder) throws IOException {
        mFolder = folder;
        folder.mkdirs();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "wifi-receiver");
            t.setDaemon(true);
            return t;
        }));
        mServer.createContext("/supported", ex -> StandInServer.send(ex, 200, "application/json",
                ("[\"" + String.join("\",\"", SUPPORTED) + "\"]").getBytes(StandardCharsets.UTF_8)));
        mServer.createContext("/upload", this::upload);
        mServer.start();
    }

    /** The address that the receiver shows (in its QR code) for the phone to send to. */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public File getFolder() {
        return mFolder;
    }

    public void exit() {
        mServer.stop(0);
    }

    private void upload(HttpExchange ex) throws IOException {
        Map<String, String> params = StandInServer.parseParams(ex.getRequestURI().getRawQuery(), true);
        String name = new File(params.getOrDefault("name", "")).getName();
        String type = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        byte[] body = StandInServer.readBody(ex);
        if (!"POST".equals(ex.getRequestMethod()) || name.isEmpty() || !SUPPORTED.contains(type)) {
            StandInServer.send(ex, 415, "text/plain", ("not taken: " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Files.write(new File(mFolder, name).toPath(), body);
        StandInServer.send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
    }
}
