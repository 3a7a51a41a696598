/*
 * Stand-in for the licence and update server at https://api.example, on 127.0.0.1:443. As the
 * licence server it always refuses: validation and the update query answer 403 with no grant. As
 * the download host it serves the files of one folder under /downloads/. It prints a line per
 * request: method, path with query, and the request body.
 *
 * Run: java stubs/ApiServer.java FOLDER KEYSTORE.p12 PASSWORD
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer {
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static HttpsServer server;

    public static void main(String[] args) throws Exception { start(Paths.get(args[0]), args[1], args[2]); }

    public static synchronized void start(Path folder, String keystore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keystore)) { keys.load(input, password.toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
    }

    public static synchronized void stop() { server.stop(0); }

    private static void answer(HttpExchange exchange, Path folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
            + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(line);
        System.out.println("api.example: " + line.trim());
        Path file = path.startsWith("/downloads/") ? folder.resolve(path.substring("/downloads/".length())) : null;
        byte[] body = new byte[0];
        int status = 404;
        if (path.equals("/api/v1/licenses/validate") || path.equals("/api/v1/updates/latest")) status = 403;
        else if (file != null && Files.isRegularFile(file)) { status = 200; body = Files.readAllBytes(file); }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }
}
