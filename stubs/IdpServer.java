// A plain stand-in for the IdP server that AaaMiniClient calls, to run the library here; it is
// not the real IdP server. It checks the app and the sign as the client makes them and issues
// random tokens. Run: java stubs/IdpServer.java PORT APP_KEY APP_SECRET [ACCESS_SECONDS [REFRESH_SECONDS]]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class IdpServer {
  private static String appKey;
  private static byte[] key;
  private static long accessSeconds = 3600;
  private static long refreshSeconds = 86400;

  // refresh tokens issued, with their expiry in seconds since the epoch
  private static final Map<String, Long> refreshTokens = new HashMap<>();
  private static final SecureRandom random = new SecureRandom();

  public static void main(String[] args) throws Exception {
    appKey = args[1];
    key = Base64.getUrlDecoder().decode(args[2]);
    if (args.length > 3) {
      accessSeconds = Long.parseLong(args[3]);
    }
    if (args.length > 4) {
      refreshSeconds = Long.parseLong(args[4]);
    }
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/auth/token", IdpServer::handle);
    server.createContext("/auth/refresh", IdpServer::handle);
    server.start();
  }

  // Requests run one at a time on the server's own thread.
  static void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String app = field(body, "app");
    String refreshToken = field(body, "refreshToken");
    boolean refresh = "/auth/refresh".equals(path);
    String signed = "app=" + app + "&host=" + exchange.getRequestHeaders().getFirst("Host")
        + "&method=POST" + (refresh ? "&refreshToken=" + refreshToken : "")
        + "&timestamp=" + field(body, "timestamp") + "&uri=" + path;
    long now = System.currentTimeMillis() / 1000;
    Long refreshExp = refreshTokens.get(refreshToken);

    String answer = "";
    int status = 401;
    if (appKey.equals(app) && sign(signed).equals(exchange.getRequestHeaders().getFirst("sign"))
        && (!refresh || (refreshExp != null && refreshExp > now))) {
      String rt = newToken();
      refreshTokens.put(rt, now + refreshSeconds);
      answer = "{\"accessToken\": \"" + newToken() + "\", \"refreshToken\": \"" + rt
          + "\", \"accessExp\": " + (now + accessSeconds)
          + ", \"refreshExp\": " + (now + refreshSeconds) + "}";
      status = 200;
    }
    System.out.println(path + " " + status);
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  // A string or number field of the flat JSON body, or null.
  static String field(String body, String name) {
    Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}\\s]*)").matcher(body);
    return m.find() ? m.group(1) : null;
  }

  static String sign(String signed) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      return Base64.getUrlEncoder().encodeToString(
          mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception ex) {
      throw new IllegalStateException("Error occur when sign the request.", ex);
    }
  }

  static String newToken() {
    byte[] bytes = new byte[24];
    random.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }
}
