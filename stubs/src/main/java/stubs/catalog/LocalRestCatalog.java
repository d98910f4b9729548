/*
 * Stands in for the MaxCompute / DLF REST catalog server. It is Iceberg's own REST catalog server
 * (the RESTCatalogAdapter and RESTCatalogServlet that iceberg-open-api's RESTCatalogServer runs,
 * from iceberg-core's test jar) on Jetty, bound to 127.0.0.1 only, and it records the headers of
 * every request that reaches it.
 *
 * Use:
 *   try (LocalRestCatalog server = LocalRestCatalog.start(0, Map.of("warehouse", "/tmp/wh"))) {
 *     server.uri();          // "http://127.0.0.1:<port>", the client's "uri" property
 *     server.requests();     // every request so far: method, path, headers (names lower-case)
 *     server.lastHeaders();  // headers of the latest request
 *     server.backend();      // the Catalog behind the server
 *   }
 * Port 0 picks a free port. The properties build the backend catalog: "catalog-impl" (default
 * org.apache.iceberg.inmemory.InMemoryCatalog, which creates namespaces and tables, metadata kept
 * in memory), "warehouse" and whatever that catalog reads.
 * Command line: main [port [warehouse]] serves until killed and prints each request's
 * Authorization, Date and x- headers (other than Iceberg's x-client-*).
 */
package stubs.catalog;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletRequest;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.apache.iceberg.CatalogUtil;
import org.apache.iceberg.catalog.Catalog;
import org.apache.iceberg.inmemory.InMemoryCatalog;
import org.apache.iceberg.rest.RESTCatalogAdapter;
import org.apache.iceberg.rest.RESTCatalogServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public final class LocalRestCatalog implements AutoCloseable {

  /** One request as it reached the server; header names lower-case. */
  public record Request(String method, String path, Map<String, String> headers) {}

  private final List<Request> requests = new CopyOnWriteArrayList<>();
  private final Catalog backend;
  private final Server server;
  private final ServerConnector connector;
  private volatile Consumer<Request> listener = r -> {};

  public LocalRestCatalog(int port, Map<String, String> catalogProperties) {
    Map<String, String> props = new HashMap<>(catalogProperties);
    String impl = props.getOrDefault("catalog-impl", InMemoryCatalog.class.getName());
    props.put("catalog-impl", impl);
    this.backend = CatalogUtil.buildIcebergCatalog("local_rest_backend", props, null);

    this.server = new Server();
    this.connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
    Filter recorder = (req, resp, chain) -> {
      HttpServletRequest http = (HttpServletRequest) req;
      Map<String, String> headers = new TreeMap<>();
      for (String name : Collections.list(http.getHeaderNames())) {
        headers.put(name.toLowerCase(), http.getHeader(name));
      }
      String query = http.getQueryString();
      Request r = new Request(http.getMethod(),
          http.getRequestURI() + (query == null ? "" : "?" + query), headers);
      requests.add(r);
      listener.accept(r);
      chain.doFilter(req, resp);
    };
    context.addFilter(new FilterHolder(recorder), "/*", EnumSet.of(DispatcherType.REQUEST));
    context.addServlet(new ServletHolder(new RESTCatalogServlet(new RESTCatalogAdapter(backend))), "/*");
    server.setHandler(context);
  }

  /** Builds and starts a server; port 0 picks a free one. */
  public static LocalRestCatalog start(int port, Map<String, String> catalogProperties) {
    LocalRestCatalog catalog = new LocalRestCatalog(port, catalogProperties);
    catalog.start();
    return catalog;
  }

  public void start() {
    try {
      server.start();
    } catch (Exception e) {
      throw new IllegalStateException("Cannot start the local REST catalog", e);
    }
  }

  public void stop() {
    try {
      server.stop();
    } catch (Exception e) {
      throw new IllegalStateException("Cannot stop the local REST catalog", e);
    }
  }

  @Override
  public void close() {
    stop();
  }

  /** The base URI clients use as their "uri" property. */
  public String uri() {
    return "http://127.0.0.1:" + connector.getLocalPort();
  }

  public Catalog backend() {
    return backend;
  }

  public List<Request> requests() {
    return Collections.unmodifiableList(requests);
  }

  /** Headers of the latest request, or an empty map before any. */
  public Map<String, String> lastHeaders() {
    return requests.isEmpty() ? Map.of() : requests.get(requests.size() - 1).headers();
  }

  /** Called with each request as it arrives (before the catalog handles it). */
  public void onRequest(Consumer<Request> listener) {
    this.listener = listener;
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8181;
    Map<String, String> props = args.length > 1 ? Map.of("warehouse", args[1]) : Map.of();
    LocalRestCatalog catalog = new LocalRestCatalog(port, props);
    catalog.onRequest(r -> {
      StringBuilder line = new StringBuilder(r.method() + " " + r.path());
      r.headers().forEach((name, value) -> {
        if (name.startsWith("authorization") || name.equals("date")
            || (name.startsWith("x-") && !name.startsWith("x-client-"))) {
          line.append(" | ").append(name).append(": ").append(value);
        }
      });
      System.out.println(line);
    });
    catalog.start();
    System.out.println("REST catalog serving at " + catalog.uri());
    catalog.server.join();
  }
}
