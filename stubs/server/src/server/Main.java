// Part of the stand-in for the app's dispatch server (and its web page hosts), which can't be had here.
// Starts it: HTTPS on 127.0.0.1:443 (or -Dserver.host) (the driver API, the web pages, the update APK) and plain HTTP on
// 127.0.0.1:<httpPort> (the dispatcher's side, and the proxy target that keeps ACRA's crash reports).
// Usage: java -cp target/server server.Main <dataFile> <keystoreFile> <storepass> <httpPort>
package server;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Main {
    /** The whole state; /dispatcher/reset swaps in a fresh one. Lock it while reading or changing it. */
    static volatile Store store;
    /** The loopback address it listens on (-Dserver.host, default 127.0.0.1). */
    static final String HOST = System.getProperty("server.host", "127.0.0.1");

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: server.Main <dataFile> <keystoreFile> <storepass> <httpPort>");
            System.exit(2);
        }
        store = new Store(Path.of(args[0]));
        char[] pass = args[2].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(HOST, 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/api/driver/", new Api());
        https.createContext("/", new Pages());
        https.setExecutor(Executors.newCachedThreadPool());

        int port = Integer.parseInt(args[3]);
        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, port), 64);
        http.createContext("/dispatcher/", new Dispatcher());
        http.createContext("/", Dispatcher::acra);
        http.setExecutor(Executors.newCachedThreadPool());

        https.start();
        http.start();
        System.out.println("stand-in server: https://" + HOST + ":443 (api.service.example, cms.service.example, "
                + "backend.example), dispatcher http://" + HOST + ":" + port + "/dispatcher/, data " + args[0]);
    }
}
