// Stand-in for the parking backend behind R.string.api_url (a server): a small HTTP server on this
// machine with real users, login tokens and parking sessions. POST /login takes username
// "APP:<user id>" and password and answers {"token": ...}; POST /api/lpr-start-session and
// /api/lpr-end-session take {"SessionToken": ...} with "Authorization: Bearer <token>" and start
// or end the parking that a recognised plate opened. Refusals answer 4xx with {"Error": ...}.
// Start: java -cp <class path> parkingbackend.ParkingBackend [port] [userId:password ...]
package parkingbackend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves three POST routes on localhost, where a parking session moves one step at a time from
 * RECOGNISED to STARTED to ENDED and never back. Tests call recognisePlate and addUser directly
 * while the HTTP handlers read the same concurrent maps.
 */
public class ParkingBackend {

  private static final String RECOGNISED = "RECOGNISED";
  private static final String STARTED = "STARTED";
  private static final String ENDED = "ENDED";

  /**
   * Keyed by the bare user id, without the "APP:" prefix that login strips.
   */
  private final Map<String, String> passwords = new ConcurrentHashMap<>();
  /**
   * Login tokens are never removed, so each login adds a token and earlier ones stay valid while
   * the server runs.
   */
  private final Map<String, String> tokenUsers = new ConcurrentHashMap<>();
  /**
   * Keyed by session token; ended sessions are kept, so status still answers ENDED for them.
   */
  private final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private final HttpServer server;

  private static final class Session {
    final String userId;
    final String plate;
    /**
     * Volatile so status() sees the latest value without locking; writes happen only inside move
     * under the session's lock.
     */
    volatile String status = RECOGNISED;

    Session(String userId, String plate) {
      this.userId = userId;
      this.plate = plate;
    }
  }

  /**
   * Carries the HTTP status; answer turns it into an {"Error": message} body.
   */
  private static final class Refusal extends Exception {
    final int code;

    Refusal(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  private interface Handler {
    JsonObject handle(String userId, JsonObject body) throws Refusal;
  }

  public ParkingBackend(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/login", exchange -> answer(exchange, false, (userId, body) -> login(body)));
    // Start and end share move and differ only in the state they require and the state they set.
    server.createContext("/api/lpr-start-session", exchange -> answer(exchange, true, (userId, body) -> move(userId, body, RECOGNISED, STARTED)));
    server.createContext("/api/lpr-end-session", exchange -> answer(exchange, true, (userId, body) -> move(userId, body, STARTED, ENDED)));
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public void addUser(String userId, String password) {
    passwords.put(userId, password);
  }

  /** A camera recognised the user's plate: opens a parking session and returns its token for the push. */
  public String recognisePlate(String userId, String plate) {
    // Each plate recognition opens a new session in RECOGNISED under a fresh random token.
    String sessionToken = UUID.randomUUID().toString();
    sessions.put(sessionToken, new Session(userId, plate));
    return sessionToken;
  }

  /** RECOGNISED, STARTED or ENDED; null for an unknown session. */
  public String status(String sessionToken) {
    Session session = sessions.get(sessionToken);
    return session == null ? null : session.status;
  }

  private JsonObject login(JsonObject body) throws Refusal {
    String username = body.has("username") ? body.get("username").getAsString() : "";
    String password = body.has("password") ? body.get("password").getAsString() : null;
    // "APP:42" gives user id "42"; a missing username becomes "" and fails the prefix check.
    String userId = username.startsWith("APP:") ? username.substring(4) : null;
    // An unknown user and a wrong password both get the same 401.
    if (userId == null || password == null || !password.equals(passwords.get(userId))) {
      throw new Refusal(401, "Wrong username or password");
    }
    String token = UUID.randomUUID().toString();
    tokenUsers.put(token, userId);
    JsonObject answer = new JsonObject();
    answer.addProperty("token", token);
    return answer;
  }

  private JsonObject move(String userId, JsonObject body, String from, String to) throws Refusal {
    Session session = body.has("SessionToken") ? sessions.get(body.get("SessionToken").getAsString()) : null;
    // A session owned by another user gets the same 404 as an unknown token.
    if (session == null || !session.userId.equals(userId)) {
      throw new Refusal(404, "Parking session not found");
    }
    // The lock makes the check and the update one step, so of two simultaneous starts only one
    // succeeds and the other gets 409.
    synchronized (session) {
      if (!session.status.equals(from)) {
        // Starting a STARTED or ENDED session says "already started"; ending a RECOGNISED or ENDED
        // one says "has not started".
        throw new Refusal(409, STARTED.equals(to) ? "Parking has already started" : "Parking has not started");
      }
      session.status = to;
    }
    JsonObject answer = new JsonObject();
    answer.addProperty("Plate", session.plate);
    answer.addProperty("Status", to);
    return answer;
  }

  private void answer(HttpExchange exchange, boolean authorised, Handler handler) throws IOException {
    int code = 200;
    JsonObject answer;
    try {
      // Checks run in order: method, then login token, then body, so a GET without a token answers
      // 405, not 401.
      if (!"POST".equals(exchange.getRequestMethod())) {
        throw new Refusal(405, "Only POST is served");
      }
      String userId = null;
      if (authorised) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        // "Bearer " is seven characters, so substring(7) leaves the token alone.
        userId = header != null && header.startsWith("Bearer ") ? tokenUsers.get(header.substring(7)) : null;
        if (userId == null) {
          throw new Refusal(401, "Not logged in");
        }
      }
      JsonObject body;
      try {
        // An empty body, a JSON array or malformed text all throw while being turned into an
        // object and answer 400.
        body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
      } catch (RuntimeException e) {
        throw new Refusal(400, "The body is not a JSON object");
      }
      answer = handler.handle(userId, body);
    } catch (Refusal refusal) {
      code = refusal.code;
      answer = new JsonObject();
      answer.addProperty("Error", refusal.getMessage());
    }
    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    // The length must be sent with the headers before the body bytes are written.
    exchange.sendResponseHeaders(code, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  public static void main(String[] args) throws IOException {
    ParkingBackend backend = new ParkingBackend(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    for (int i = 1; i < args.length; i++) {
      // The limit of 2 keeps colons inside the password: "7:a:b" adds user "7" with password
      // "a:b".
      String[] user = args[i].split(":", 2);
      backend.addUser(user[0], user[1]);
    }
    backend.start();
    // Reads the bound port from the server, which is the port actually in use.
    System.out.println("Parking backend listening on http://localhost:" + backend.server.getAddress().getPort());
  }
}
