/*
 * A stand-in for the stats server, which can't be had here. It takes the two bodies that the SDK
 * posts, checks and decodes them, records each accepted post as one line (path, session id or
 * "-", data) and answers SUCCESS; a body it cannot read, or a sign that does not match, is
 * answered REFUSED and not recorded.
 *
 * Run: java stubs/StatsServer.java <port> [record file]   (listens on loopback only)
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class StatsServer {
  /** The key and the sign's salt, as the SDK's DataSender uses them. */
  static final String KEY = "ENCRYPTION_KEY_PLACEHOLDER";
  static final String SIGN_SALT = "SIGN_SALT_PLACEHOLDER";

  public static void main(String[] args) throws IOException {
    PrintStream out = args.length > 1 ? new PrintStream(new FileOutputStream(args[1], true), true, "UTF-8") : System.out;
    start(Integer.parseInt(args[0]), out);
    System.err.println("stats server on 127.0.0.1:" + args[0]);
  }

  public static HttpServer start(int port, PrintStream out) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String reply;
      try {
        String record = read(body);
        synchronized (out) {
          out.println(exchange.getRequestURI().getPath() + "\t" + record);
        }
        reply = "SUCCESS";
      } catch (Exception e) {
        reply = "REFUSED " + e;
      }
      byte[] bytes = (reply + "\n").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, bytes.length);
      try (OutputStream os = exchange.getResponseBody()) {
        os.write(bytes);
      }
    });
    server.start();
    return server;
  }

  /** Returns "sessionid TAB data" for a readable body, and throws for any other. */
  static String read(String body) throws Exception {
    Map<String, String> form = new HashMap<>();
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        form.put(pair.substring(0, eq), pair.substring(eq + 1));
      }
    }
    String data = form.get("data");
    if (data == null) {
      throw new IllegalArgumentException("no data");
    }
    if (!form.containsKey("sessionid")) {
      // legacy: data=<URL-encoded JSON>
      String json = URLDecoder.decode(data, "UTF-8").trim();
      if (!json.startsWith("{") || !json.endsWith("}")) {
        throw new IllegalArgumentException("data is no JSON object");
      }
      return "-\t" + json;
    }
    // new: each field encoded; the data was URL-encoded before that, the sign is the salted MD5
    String sessionId = decode(form.get("sessionid"));
    if (!decode(form.get("sign")).equals(md5(SIGN_SALT + sessionId))) {
      throw new IllegalArgumentException("sign does not match");
    }
    return sessionId + "\t" + URLDecoder.decode(decode(data), "UTF-8");
  }

  /** The inverse of the SDK's Encoder.encode with KEY. */
  static String decode(String text) throws Exception {
    byte[] key = MessageDigest.getInstance("MD5").digest(KEY.getBytes(StandardCharsets.UTF_8));
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
    return new String(cipher.doFinal(Base64.getUrlDecoder().decode(text)), StandardCharsets.UTF_8);
  }

  private static String md5(String text) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
      hex.append(String.format("%02X", b));
    }
    return hex.toString();
  }
}
