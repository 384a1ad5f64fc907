/*
 * Keeps an application's access token (the global token) current by talking to an identity server
 * over HTTP. getGlobalToken takes the instance lock and calls refreshAsNeeded, which runs a full
 * auth when the refresh token is within a minute of expiry, runs refresh when only the access
 * token is, and otherwise reuses the cached token. Both requests sign a sorted key=value string
 * with HMAC-SHA256, keyed by the URL-safe Base64-decoded secret, then POST JSON and parse four
 * response fields. updateToken stores the tokens and their expiries in milliseconds under the same
 * lock the getters use.
 */
package cn.com.pc.aaa;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AaaMiniClient {
  private String appKey;
  private String appSecret;
  private String idpServer;

  private String globalToken;
  /**
   * Expiries are epoch milliseconds and start at zero, so the first check in refreshAsNeeded
   * always chooses auth.
   */
  private long expOfGlobalToken;

  private String refreshToken;
  private long expOfRefreshToken;

  private final OkHttpClient httpClient = new OkHttpClient();

  public AaaMiniClient(String appKey, String appSecret, String idpServer) {
    this.appKey = appKey;
    this.appSecret = appSecret;
    this.idpServer = idpServer;
  }

  public synchronized String getGlobalToken() throws AaaException {
    refreshAsNeeded();
    return globalToken;
  }

  /**
   * Example: with now at 1,000,000 ms and a refresh expiry of 1,030,000 ms, the gap of 30,000 ms
   * is under 60,000, so auth runs even if the access token is still valid.
   */
  void refreshAsNeeded() throws AaaException {
    if ("".equals(idpServer)) {
      throw new AaaException(
          "without idp server can not get global token and local token for self.");
    }
    long now = System.currentTimeMillis();

    // NOTE: if the refresh token expires within a minute, get both global token and refresh token.
    if ((getExpOfRefreshToken() - now) < 60 * 1000) {
      auth();
    } else if ((getExpOfGlobalToken() - now) < 60 * 1000) {
      // Any failure from refresh, including a non-2xx reply, is printed and then retried as a full
      // auth; an exception from that auth propagates to the caller.
      try {
        refresh();
      } catch (Exception ex) {
        ex.printStackTrace(System.err);
        // fallback to auth when refresh failed.
        auth();
      }
    }
  }

  void auth() throws AaaException {
    // The same seconds value goes into both the signature and the body, so the server can rebuild
    // the signed string.
    long timestamp = System.currentTimeMillis() / 1000;
    String sign = signAuth(timestamp);

    Request request = new Request.Builder().url(idpServer + "/auth/token")
        .header("User-Agent", "pc-aaa-client v1.0").header("Content-Type", "application/json")
        .header("sign", sign).post(
            RequestBody.create(MediaType.parse("application/json"),
                "{\"app\": \"" + appKey + "\", \"timestamp\":" + timestamp + "}"))
        .build();
    try (Response response = httpClient.newCall(request).execute()) {
      if (!response.isSuccessful()) {
        throw new AaaException(
            "Error occur when auth the app tokens from idp server, response " + response);
      }
      // response {"accessToken":"...","refreshToken": "...","accessExp":1582070343,"refreshExp":1584403142}
      ObjectMapper mapper = new ObjectMapper();
      // An IOException from the call or from parsing is caught below and wrapped in AaaException.
      JsonNode root = mapper.readTree(response.body().string());
      String at = root.get("accessToken").asText();
      String rt = root.get("refreshToken").asText();
      // Expiries arrive in seconds, e.g. 1582070343, and are multiplied by 1000 before being
      // stored.
      long aExp = root.get("accessExp").asLong();
      long rExp = root.get("refreshExp").asLong();

      // use secondes timestamp, to millseconds
      updateToken(at, aExp * 1000, rt, rExp * 1000);
    } catch (IOException ex) {
      throw new AaaException("Error occur when auth the app tokens from idp server.", ex);
    }
  }

  String signAuth(long timestamp) throws AaaException {
    StringBuilder builder = new StringBuilder();
    // decode base64
    byte[] key = Base64.getUrlDecoder().decode(appSecret);
    // output some debug info.
    System.out.println(key.length);

    // Fields are appended in alphabetical order: app, host, method, timestamp, uri. Host is
    // everything after the first "://" in the server value.
    builder.append("app=").append(appKey)
        .append("&host=").append(idpServer.substring(idpServer.indexOf("://") + 3))
        .append("&method=").append("POST")
        .append("&timestamp=").append(timestamp)
        .append("&uri=").append("/auth/token");
    // output some debug info.
    System.out.println(builder.toString());

    SecretKey secretKey = new SecretKeySpec(key, "HmacSHA256");
    try {
      Mac mac = Mac.getInstance(secretKey.getAlgorithm());
      mac.init(secretKey);
      // The 32-byte HMAC result is returned as URL-safe Base64 with padding.
      return Base64.getUrlEncoder().encodeToString(mac.doFinal(builder.toString().getBytes()));
    } catch (Exception ex) {
      throw new AaaException("Error occur when sign auth request.", ex);
    }
  }

  /**
   * Uses the refresh token from the last successful auth or refresh, and replaces both tokens on
   * success.
   */
  void refresh() throws AaaException {
    long timestamp = System.currentTimeMillis() / 1000;
    String sign = signRefresh(timestamp);

    Request request = new Request.Builder()
        .url(idpServer + "/auth/refresh")
        .header("User-Agent", "pc-aaa-client v1.0")
        .header("Content-Type", "application/json")
        .header("sign", sign)
        .post(RequestBody.create(MediaType.parse("application/json"),
            "{\"app\": \"" + appKey + "\", \"refreshToken\": \"" + refreshToken
                + "\", \"timestamp\": " + timestamp + "}"))
        .build();
    try (Response response = httpClient.newCall(request).execute()) {
      if (!response.isSuccessful()) {
        // This IOException is caught by the catch below, like any other failure, and rethrown as
        // AaaException.
        throw new IOException("Unexpected code " + response);
      }

      // response {"accessToken":"...","refreshToken": "...","accessExp":1582070343,"refreshExp":1584403142}
      ObjectMapper mapper = new ObjectMapper();
      JsonNode root = mapper.readTree(response.body().string());
      String at = root.get("accessToken").asText();
      String rt = root.get("refreshToken").asText();
      long aExp = root.get("accessExp").asLong();
      long rExp = root.get("refreshExp").asLong();

      // use secondes timestamp, to millseconds
      updateToken(at, aExp * 1000, rt, rExp * 1000);
    } catch (Exception ex) {
      throw new AaaException("Error occur when refresh the app tokens from idp server.", ex);
    }
  }

  String signRefresh(long timestamp) throws AaaException {
    StringBuilder builder = new StringBuilder();
    // decode base64
    byte[] key = Base64.getUrlDecoder().decode(appSecret);
    // Same layout as signAuth, with refreshToken inserted between method and timestamp to keep the
    // keys in alphabetical order.
    builder.append("app=").append(appKey)
        .append("&host=").append(idpServer.substring(idpServer.indexOf("://") + 3))
        .append("&method=").append("POST")
        .append("&refreshToken=").append(refreshToken)
        .append("&timestamp=").append(timestamp)
        .append("&uri=").append("/auth/refresh");

    SecretKey secretKey = new SecretKeySpec(key, "HmacSHA256");
    try {
      Mac mac = Mac.getInstance(secretKey.getAlgorithm());
      mac.init(secretKey);
      return Base64.getUrlEncoder().encodeToString(mac.doFinal(builder.toString().getBytes()));
    } catch (Exception ex) {
      throw new AaaException("Error occur when sign refresh request.", ex);
    }
  }

  /**
   * Synchronized so that all four fields change together under the instance lock.
   */
  synchronized void updateToken(String tokenA, long expA, String tokenR, long expR) {
    this.globalToken = tokenA;
    this.expOfGlobalToken = expA;

    this.refreshToken = tokenR;
    this.expOfRefreshToken = expR;
  }

  /**
   * Reads under the instance lock, so a concurrent updateToken is seen either in full or not at
   * all.
   */
  synchronized long getExpOfRefreshToken() {
    return expOfRefreshToken;
  }

  synchronized long getExpOfGlobalToken() {
    return expOfGlobalToken;
  }
}
