// Stand-in for the app's own server and the tracking SDK's receiver: one small HTTP server on loopback
// (the JDK's com.sun.net.httpserver), started in-process by the tests and by the start command. State is kept
// in memory; data files live in stubs/server/data.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torbedor.iReader.app.AppDgConfig;

import config.SdkConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInServer {
    /** The port comes from the system property "standin.port"; 0 (the default) takes a free one. */
    public static final String PORT_PROPERTY = "standin.port";
    /** The data directory comes from "standin.data"; by default stubs/server/data under the working dir. */
    public static final String DATA_PROPERTY = "standin.data";

    private static StandInServer sShared;

    private final HttpServer mServer;
    public final TrackingReceiver tracking = new TrackingReceiver();
    public final AccountService accounts;
    private final PaymentService mPayment = new PaymentService();
    private final FreeVipService mFreeVip;
    private final StoreService mStore;
    private final MessageService mMessages;
    public final ShelfService shelf;
    public final CloudService cloud;
    public final ReaderService reader;

    public StandInServer(int port, File dataDir) throws IOException {
        accounts = new AccountService(this);
        mFreeVip = new FreeVipService(dataDir, mPayment);
        mStore = new StoreService(this, dataDir);
        mMessages = new MessageService(dataDir);
        shelf = new ShelfService(dataDir);
        ideas = new IdeaService(dataDir);
        reader = new ReaderService(dataDir, mPayment);
        // Unlike the app's real server, this one binds to loopback only, so only clients on the
        // same machine can reach it.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        }));
        mServer.createContext("/tracking/", tracking::handle);
        FileService files = new FileService(new File(dataDir, "files"));
        mServer.createContext("/files/", files::handle);
        mServer.createContext("/zyuc/", accounts::handle);
        mServer.createContext("/zyuc/api/exp/", accounts.logins::handleExperience);
        cloud = new CloudService(new File(dataDir, "cloud"));
        mServer.createContext("/cloud/", cloud::handle);
        mServer.createContext("/zytc/", ex -> {
            if (FreeVipService.handles(ex)) {
                mFreeVip.handle(ex);
            } else if (StoreService.handles(ex)) {
                mStore.handle(ex);
            } else if (MessageService.handles(ex)) {
                mMessages.handle(ex);
            } else if (ShelfService.handles(ex)) {
                shelf.handle(ex);
            } else if (IdeaService.handles(ex)) {
                ideas.handle(ex);
            } else if (ReaderService.handles(ex)) {
                reader.handle(ex);
            } else {
                accounts.handle(ex);
            }
        });
        mServer.createContext("/zyskin/", new SkinService(new File(dataDir, "skins"))::handle);
        BookSelectService select = new BookSelectService(this, dataDir);
        mServer.createContext(BookSelectService.PATH, select::handle);
        mServer.createContext("/files/books/", ex -> select.handleFile(ex, files));
        addBookListContexts(dataDir);
        addShareContexts();
        addPluginContexts(dataDir);
        mServer.start();
    }

    /**
     * The server of this process, started on first use; it points the app's server setting (the debug
     * config's custom host), its key setting (the public half of the key that signs the server's tokens) and the tracking SDK's receiver settings at itself.
     */
    public static synchronized StandInServer startShared() throws IOException {
        if (sShared == null) {
            int port = Integer.getInteger(PORT_PROPERTY, 0);
            File data = new File(System.getProperty(DATA_PROPERTY, "stubs/server/data"));
            sShared = new StandInServer(port, data);
        }
        AppDgConfig.customHost = sShared.getBaseUrl();
        AppDgConfig.publicKey = sShared.accounts.logins.publicKey();
        SdkConfig.eventsUrl = sShared.getBaseUrl() + "/tracking/";
        SdkConfig.statsUrl = sShared.getBaseUrl() + "/tracking/receive/pkginfo";
        return sShared;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** A loopback base URL where nothing listens: what a client sees when there is no server. */
    public static String unusedBaseUrl() throws IOException {
        int port;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        mServer.stop(0);
    }

    static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Parses "a=1&b=2"; decoded when asked (form bodies), raw otherwise (signed query strings). */
    /** A request's parameters: a POST's form (decoded), else the query as it came. */
    static Map<String, String> requestParams(HttpExchange ex) throws IOException {
        if ("POST".equals(ex.getRequestMethod())) {
            return parseParams(new String(readBody(ex), StandardCharsets.UTF_8), true);
        }
        return parseParams(ex.getRequestURI().getRawQuery(), false);
    }

    static Map<String, String> parseParams(String text, boolean decode) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text == null) {
            return params;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            if (decode) {
                k = URLDecoder.decode(k, StandardCharsets.UTF_8);
                v = URLDecoder.decode(v, StandardCharsets.UTF_8);
            }
            params.put(k, v);
        }
        return params;
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    // The book lists, the editor's image permission and the comics' chapters.
    public BookListService bookLists;

    private void addBookListContexts(File dataDir) throws IOException {
        bookLists = new BookListService(dataDir);
        mServer.createContext("/booklist/", bookLists::handle);
        mServer.createContext("/editor/", bookLists::handle);
        mServer.createContext("/cartoon/", new CartoonService(dataDir)::handle);
    }

    // The share card's check of a private note before it is shown: {code:0, body:1} lets it be
    // shared; an empty note is refused (body 0).
    private void addShareContexts() {
        mServer.createContext("/share/api/note/check", ex -> {
            Map<String, String> form = parseParams(new String(readBody(ex), StandardCharsets.UTF_8), true);
            String content = form.get("content");
            sendJson(ex, "{\"code\":0,\"body\":" + (content != null && !content.trim().isEmpty() ? 1 : 0) + "}");
        });
    }

    // The plug-ins' packages (the dictionary): GET /zyplugin/<id>.zip zips the files of
    // stubs/server/data/plugins/<id> (its plugin.meta and data); 404 for a plug-in that isn't there.
    private void addPluginContexts(File dataDir) {
        File plugins = new File(dataDir, "plugins");
        mServer.createContext("/zyplugin/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/zyplugin/".length());
            File dir = new File(plugins, name.replaceFirst("\\.zip$", ""));
            if (name.endsWith(".zip") && !name.contains("/") && new File(dir, "plugin.meta").isFile()) {
                send(ex, 200, "application/zip", SkinService.zip(dir));
            } else {
                send(ex, 404, "text/plain", ("no plug-in " + name).getBytes());
            }
        });
    }

    // Other readers' ideas on a book's paragraphs and their likes.
    public final IdeaService ideas;
}
