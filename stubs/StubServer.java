/*
 * Stand-in for the servers that the app calls and that can't be had here: the company's Odoo
 * server and the update feed. Not the real servers: an HTTPS server on this machine (JDK only),
 * written from the app's calls. stubs/hosts points the app's names at it.
 *
 *   POST /web/webclient/version_info   JSON-RPC answer with server_version, as Odoo gives it
 *   POST /balmaseda_app/unregister     with a session cookie: answers true;
 *                                      without one: 403
 *   GET  /push/v1/app_version          latest_code, min_code, download_url from the settings file
 *   anything else                      404
 *
 * Each call is printed: path, token, and "refused" for an unregister without a session.
 * Start: java stubs/StubServer.java [settings] (port 443, so as root; the certificate is
 * target/stub-tls/server.p12, made by the build).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
  private static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]*)\"");

  private final Path settings;

  private StubServer(Path settings) {
    this.settings = settings;
  }

  /** Starts the stand-in on 127.0.0.1:[port] with the key store [keystore] (PKCS12, "changeit"). */
  private static HttpsServer start(int port, Path keystore, Path settings) throws Exception {
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore.toFile())) {
      keys.load(in, password);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);

    StubServer stub = new StubServer(settings);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", stub::handle);
    server.start();
    return server;
  }

  private Properties settings() throws IOException {
    Properties p = new Properties();
    try (InputStream in = Files.newInputStream(settings)) {
      p.load(in);
    }
    return p;
  }

  private void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    try {
      switch (path) {
        case "/web/webclient/version_info":
          log(path);
          reply(ex, 200, "{\"jsonrpc\":\"2.0\",\"id\":null,\"result\":{\"server_version\":\"17.0\","
              + "\"server_version_info\":[17,0,0,\"final\",0,\"\"],\"server_serie\":\"17.0\","
              + "\"protocol_version\":1}}");
          break;
        case "/balmaseda_app/unregister":
          Matcher m = TOKEN.matcher(body);
          String token = m.find() ? m.group(1) : "";
          String cookie = ex.getRequestHeaders().getFirst("Cookie");
          if (cookie == null || !cookie.contains("session_id=")) {
            log(path + " " + token + " refused");
            reply(ex, 403, "{\"error\":\"sin sesión\"}");
            break;
          }
          log(path + " " + token);
          reply(ex, 200, "{\"jsonrpc\":\"2.0\",\"id\":null,\"result\":true}");
          break;
        case "/push/v1/app_version":
          log(path);
          Properties p = settings();
          reply(ex, 200, "{\"latest_code\":" + p.getProperty("latest_code") + ",\"min_code\":"
              + p.getProperty("min_code") + ",\"download_url\":\"" + p.getProperty("download_url")
              + "\"}");
          break;
        default:
          log(path);
          reply(ex, 404, "not found");
      }
    } finally {
      ex.close();
    }
  }

  /** One line a call, read by the tests that start this server. */
  private static synchronized void log(String call) {
    System.out.println("call " + call);
    System.out.flush();
  }

  private static void reply(HttpExchange ex, int code, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws Exception {
    Path settings = Path.of(args.length > 0 ? args[0] : "stubs/stub.properties");
    start(443, Path.of("target/stub-tls/server.p12"), settings);
    System.out.println("stub: https://127.0.0.1:443 (" + settings + ")");
    System.out.flush();
  }
}
