/*
 * Shared part of the loopback stand-ins for Aliyun's ECS metadata, STS and KMS services: an HTTP or
 * HTTPS server on 127.0.0.1 (free port) from the JDK's com.sun.net.httpserver, counting requests.
 */
package stubs.dlf;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

abstract class LoopbackServer implements AutoCloseable {
  static final ObjectMapper JSON = new ObjectMapper();
  private final AtomicInteger requests = new AtomicInteger();
  private final HttpServer server;

  LoopbackServer(boolean https) {
    try {
      InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
      if (https) {
        HttpsServer tls = HttpsServer.create(address, 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(LoopbackTls.context()));
        server = tls;
      } else {
        server = HttpServer.create(address, 0);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Starts serving; called by the subclasses' start once their fields are set. */
  <T extends LoopbackServer> T listen(T self) {
    server.createContext("/", exchange -> {
      requests.incrementAndGet();
      try {
        handle(exchange);
      } catch (RuntimeException | IOException e) {
        // Any exception other than an RpcError gets a plain-text 500 carrying the exception's
        // text, whereas the real Aliyun services answer errors as structured documents with a code
        // and message.
        send(exchange, 500, "text/plain", e.toString());
      } finally {
        exchange.close();
      }
    });
    server.start();
    return self;
  }

  abstract void handle(HttpExchange exchange) throws IOException;

  static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType + ";charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  int port() {
    return server.getAddress().getPort();
  }

  /** Requests received so far. */
  public int requests() {
    return requests.get();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
