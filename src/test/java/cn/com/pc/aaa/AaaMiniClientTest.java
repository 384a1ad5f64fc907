/*
 * Tests AaaMiniClient against a MockWebServer. Each test queues canned answers, calls the client,
 * then reads back the recorded requests in the order they were sent. The one server field is shut
 * down after every test, so each test gets a fresh server and request count.
 */
package cn.com.pc.aaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;

public class AaaMiniClientTest {
  private final MockWebServer server = new MockWebServer();

  @After
  public void tearDown() throws Exception {
    server.shutdown();
  }

  private AaaMiniClient client(String idpServer) {
    return new AaaMiniClient("app1", "c2VjcmV0LWtleQ", idpServer);
  }

  private AaaMiniClient client() {
    String url = server.url("/").toString();
    return client(url.substring(0, url.length() - 1));
  }

  /** An answer whose tokens expire the given seconds from now. */
  private static MockResponse tokens(String at, long aSeconds, String rt, long rSeconds) {
    // Expiries are sent as absolute epoch seconds, so with now 1000 and aSeconds 3600 the answer
    // carries accessExp 4600.
    long now = System.currentTimeMillis() / 1000;
    return new MockResponse().setBody("{\"accessToken\":\"" + at + "\",\"refreshToken\":\"" + rt
        + "\",\"accessExp\":" + (now + aSeconds) + ",\"refreshExp\":" + (now + rSeconds) + "}");
  }

  @Test
  public void getsGlobalTokenOnceAndKeepsIt() throws Exception {
    server.enqueue(tokens("at1", 3600, "rt1", 86400));
    AaaMiniClient client = client();
    assertEquals("at1", client.getGlobalToken());
    assertEquals("at1", client.getGlobalToken());

    assertEquals(1, server.getRequestCount());
    RecordedRequest request = server.takeRequest();
    assertEquals("POST /auth/token", request.getMethod() + " " + request.getPath());
    String body = request.getBody().readUtf8();
    assertTrue(body, body.startsWith("{\"app\": \"app1\", \"timestamp\":"));
    // The timestamp is the text between the body's last colon and its closing brace, so
    // "...\"timestamp\":1600000000}" yields 1600000000.
    long timestamp = Long.parseLong(body.substring(body.lastIndexOf(':') + 1, body.length() - 1));
    // The sign header must equal signAuth recomputed over the timestamp actually sent.
    assertEquals(client.signAuth(timestamp), request.getHeader("sign"));
  }

  @Test
  public void signsAuthAndRefreshStrings() throws Exception {
    AaaMiniClient client = client("http://localhost:8080");
    assertEquals("ztUZQQv6hG93yW9IMgEo8AFh2fkT3zA4rKy9kBcNwCc=", client.signAuth(1600000000L));
    // This sets refresh token rt1, which signRefresh then signs.
    client.updateToken("at1", 0, "rt1", 0);
    assertEquals("GixChftNRMWA8zyqM4PGPhyxRabtlEGta6EgnQS2BMo=", client.signRefresh(1600000000L));
  }

  @Test
  public void renewsGlobalTokenThroughRefresh() throws Exception {
    // The access token expires 30 seconds out, and the test expects the second call to renew it
    // through /auth/refresh.
    server.enqueue(tokens("at1", 30, "rt1", 3600));
    server.enqueue(tokens("at2", 3600, "rt2", 86400));
    AaaMiniClient client = client();
    assertEquals("at1", client.getGlobalToken());
    assertEquals("at2", client.getGlobalToken());

    // This skips the first /auth/token request.
    server.takeRequest();
    RecordedRequest request = server.takeRequest();
    assertEquals("/auth/refresh", request.getPath());
    assertTrue(request.getBody().readUtf8().contains("\"refreshToken\": \"rt1\""));
  }

  @Test
  public void goesToAuthWhenRefreshFailsOrRefreshTokenNearsExpiry() throws Exception {
    // The first refresh gets a 500, so the client falls back to auth for at2. Because rt2 expires
    // in 30 seconds, the third call also goes to auth instead of refresh.
    server.enqueue(tokens("at1", 30, "rt1", 3600));
    server.enqueue(new MockResponse().setResponseCode(500));
    server.enqueue(tokens("at2", 3600, "rt2", 30));
    server.enqueue(tokens("at3", 3600, "rt3", 86400));
    AaaMiniClient client = client();
    assertEquals("at1", client.getGlobalToken());
    assertEquals("at2", client.getGlobalToken());
    assertEquals("at3", client.getGlobalToken());

    String[] paths = {"/auth/token", "/auth/refresh", "/auth/token", "/auth/token"};
    for (String path : paths) {
      assertEquals(path, server.takeRequest().getPath());
    }
  }

  @Test
  public void throwsWithoutServerOrWhenAuthIsRefused() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(401));
    // The client with an empty server address must fail without reaching the mock. The second
    // client gets the queued 401.
    for (AaaMiniClient client : new AaaMiniClient[] {client(""), client()}) {
      try {
        client.getGlobalToken();
        fail("expected AaaException");
      } catch (AaaException expected) {
        // refused
      }
    }
    // Exactly one request, the refused one, reached the server.
    assertEquals(1, server.getRequestCount());
  }
}
