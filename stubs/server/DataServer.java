/*
 * Stand-in for the app's servers: no network is reachable here, so this serves the fixed https URLs
 * the app fetches from files. It listens on 127.0.0.1:443 and answers GET https://H/p with the file
 * <data folder>/H/p (a folder gives its index.html; 404 when there is none). The JVM reaches it via
 * -Djdk.net.hosts.file=stubs/hosts and -Djavax.net.ssl.trustStore=stubs/certs/truststore.p12
 * (see stubs/certs/README for the keytool commands that made the key and trust stores).
 * Alone: cd <project> && java stubs/server/DataServer.java [dataFolder]   (needs root for port 443)
 * In tests: DataServer.ensureStarted(dataFolder, keyStore, "changeit".toCharArray()) once per JVM.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DataServer {
    private static final Map<String, String> TYPES = Map.of("json", "application/json", "html", "text/html; charset=utf-8",
            "txt", "text/plain; charset=utf-8", "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png",
            "gif", "image/gif", "mp4", "video/mp4", "css", "text/css", "js", "application/javascript");
    private static HttpsServer server;
    private static boolean started;

    /** Starts the stand-in once per JVM; later calls do nothing. Its threads are daemons. */
    public static synchronized void ensureStarted(File dataFolder, File keyStore, char[] password) {
        if (started) return;
        started = true;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) { ks.load(in, password); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            Path root = dataFolder.toPath().toAbsolutePath().normalize();
            s.createContext("/", ex -> { try { answer(ex, root); } finally { ex.close(); } });
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-data"); t.setDaemon(true); return t; }));
            // The dispatcher thread takes its daemon flag from the thread that starts it.
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (BindException e) {
            System.err.println("DataServer: 127.0.0.1:443 is taken, assuming a stand-in already serves it");
        } catch (Exception e) {
            started = false;
            throw new IllegalStateException("DataServer could not start", e);
        }
    }

    private static void answer(HttpExchange ex, Path root) throws java.io.IOException {
        String method = ex.getRequestMethod();
        boolean head = method.equals("HEAD");
        if (!head && !method.equals("GET")) { ex.sendResponseHeaders(405, -1); return; }
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
        Path file = null;
        if (host.matches("[a-z0-9-]+(\\.[a-z0-9-]+)*")) {
            Path hostDir = root.resolve(host);
            file = hostDir.resolve(ex.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
            if (!file.startsWith(hostDir)) file = null;
            else if (Files.isDirectory(file)) file = file.resolve("index.html");
        }
        if (file == null || !Files.isRegularFile(file)) {
            byte[] body = "not found\n".getBytes();
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(404, head ? -1 : body.length);
            if (!head) ex.getResponseBody().write(body);
            return;
        }
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? "application/json" : TYPES.getOrDefault(name.substring(dot + 1).toLowerCase(), "application/octet-stream");
        ex.getResponseHeaders().set("Content-Type", type);
        long length = Files.size(file);
        ex.sendResponseHeaders(200, head || length == 0 ? -1 : length);
        if (!head) try (OutputStream out = ex.getResponseBody()) { Files.copy(file, out); }
    }

    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : "stubs/data");
        ensureStarted(data, new File("stubs/certs/keystore.p12"), "changeit".toCharArray());
        if (server == null) System.exit(1);
        System.out.println("DataServer: serving " + data.getAbsolutePath() + " on https://127.0.0.1:443");
        Thread.currentThread().join();
    }
}
