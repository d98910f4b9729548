package org.apache.iceberg.odps.auth;

import java.util.Map;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.inmemory.InMemoryFileIO;
import org.apache.iceberg.rest.RESTCatalog;
import stubs.catalog.LocalRestCatalog;

/**
 * Iceberg's REST client with {@code rest.auth.type} set to {@link OdpsAuthManager}, against a
 * local REST catalog: lists namespaces, creates one, lists again, and shows the signed headers
 * that reached the server.
 */
public final class OdpsAuthExample {
  public static void main(String[] args) throws Exception {
    try (LocalRestCatalog server = LocalRestCatalog.start(0, Map.of("warehouse", "/tmp/odps-auth-example"));
        RESTCatalog catalog = new RESTCatalog()) {
      server.onRequest(r -> System.out.printf("server got %s %s%n  Authorization: %s%n  %s: %s%n",
          r.method(), r.path(), r.headers().get("authorization"), OdpsAuthProperties.STS_TOKEN_HEADER,
          r.headers().get(OdpsAuthProperties.STS_TOKEN_HEADER)));
      catalog.initialize("odps", Map.of(
          "uri", server.uri(),
          "io-impl", InMemoryFileIO.class.getName(), // the default FileIO needs Hadoop; no files here
          "rest.auth.type", OdpsAuthManager.class.getName(),
          OdpsAuthProperties.ACCESS_KEY_ID, "example-access-id",
          OdpsAuthProperties.ACCESS_KEY_SECRET, "example-access-secret",
          OdpsAuthProperties.REGION, "cn-hangzhou",
          OdpsAuthProperties.STS_TOKEN, "example-sts-token"));

      System.out.println("namespaces: " + catalog.listNamespaces());
      catalog.createNamespace(Namespace.of("odps_example"));
      System.out.println("namespaces: " + catalog.listNamespaces());
    }
  }
}
