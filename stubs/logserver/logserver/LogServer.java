// Stand-in for the log upload server LogsUpload PUTs zipped logs to (https://logs.example:9443/auploads/<name>),
// which is not reachable here. Stores each PUT body under its name in a folder and answers 201.
package logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Usage: java logserver.LogServer PORT STORAGE_DIR KEYSTORE PASSWORD [USER:PASSWORD]
 * (keystore and trust store from setup.sh). The credentials default to the ones LogsUpload sends.
 */
public final class LogServer {
    private static final String PREFIX = "/auploads/";
    private final HttpsServer mServer;
    private final File mDir;
    private final String mAuth;

    private LogServer(int port, File dir, File keystore, char[] password, String credentials) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        mDir = dir;
        mAuth = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1:port; files go to dir. */
    public static LogServer start(int port, File dir, File keystore, String password, String credentials) throws Exception {
        dir.mkdirs();
        LogServer server = new LogServer(port, dir, keystore, password.toCharArray(), credentials);
        server.mServer.start();
        return server;
    }

    public static LogServer start(int port, File dir, File keystore, String password) throws Exception {
        return start(port, dir, keystore, password, "UPLOAD_USER:UPLOAD_PASSWORD");
    }

    public void stop() {
        mServer.stop(0);
        ((java.util.concurrent.ExecutorService) mServer.getExecutor()).shutdownNow();
    }

    /** The file an upload of this name was stored in. */
    public File file(String name) {
        return new File(mDir, name);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
        int code;
        if (name.isEmpty() || name.contains("/") || name.startsWith(".")) {
            code = 404;
        } else if (!"PUT".equals(ex.getRequestMethod())) {
            code = 405;
        } else if (!mAuth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"uploads\"");
            code = 401;
        } else {
            File tmp = new File(mDir, "." + name + ".part");
            try (InputStream in = ex.getRequestBody()) {
                Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(tmp.toPath(), file(name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("LogServer: stored " + name + " (" + file(name).length() + " bytes)");
            code = 201;
        }
        ex.getRequestBody().close();
        ex.sendResponseHeaders(code, -1);
        ex.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: LogServer PORT STORAGE_DIR KEYSTORE PASSWORD [USER:PASSWORD]");
            System.exit(2);
        }
        LogServer server = args.length > 4 ? start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), args[3], args[4])
                : start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), args[3]);
        System.out.println("LogServer: https://127.0.0.1:" + args[0] + PREFIX + " -> " + server.mDir.getAbsolutePath());
    }
}
