/*
 * Starts the web app under src/main/webapp in an embedded Jetty server once for the whole class,
 * then sends HTTP GETs to its JSON endpoints and checks the answers. The static server and baseUrl
 * fields are set in startServer and shared by every test through get, so the server must be up
 * before any test runs. stopServer shuts it down after the last test. Every request goes through
 * get, which checks the status and headers before parsing, so each endpoint test also checks that
 * the response is JSON and allows any origin.
 */
package com.quabevel.testserver.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Serves the web app from src/main/webapp/WEB-INF/web.xml in an embedded Jetty and calls it over HTTP.
 */
public class TestServerTest {
    private static Server server;
    private static String baseUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the operating system choose a free port, so runs do not clash over a fixed
        // one; the real port is read back after start.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext webApp = new WebAppContext("src/main/webapp", "/");
        server.setHandler(webApp);
        server.start();
        // The connector's local port is only known once start() has bound it, which is why this
        // line comes after start.
        baseUrl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Each call asserts a 200 status, a wildcard Access-Control-Allow-Origin and a JSON content
     * type before it parses the body with a new ObjectMapper, so a failing header stops the test
     * before any field is read.
     */
    private static JsonNode get(String path) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(baseUrl + path)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        assertEquals("*", response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        // orElse("") turns a missing header into a failed assertion rather than a
        // NullPointerException; startsWith also accepts a value with a charset suffix.
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        return new ObjectMapper().readTree(response.body());
    }

    @Test
    public void listsDatabaseAliases() throws Exception {
        List<String> aliases = new ArrayList<>();
        get("/databases").forEach(database -> aliases.add(database.get("db_alias").asText()));
        assertEquals(List.of("MY_SANDBOX", "ANOTHER_MART", "TARGET_DB", "PRODUCTION_ENVIRONMENT", "IT_DATABASE"),
                aliases);
    }

    @Test
    public void listsPublicationSummaries() throws Exception {
        JsonNode publications = get("/publications");
        assertEquals(8, publications.size());
        JsonNode first = publications.get(0);
        assertEquals("1", first.get("guid").asText());
        assertEquals("TestPub1", first.get("unique_id").asText());
        assertEquals("EXPRESS_DIMENSION", first.get("publication_type").asText());
        assertEquals("Persona", first.get("base_entity").asText());
        assertEquals("Customer", first.get("subject_area").asText());
        // Index 6 is the seventh summary, an ADVANCED publication whose base_entity is present but
        // empty; get returns null for an absent field, so this also requires the field to exist.
        JsonNode advanced = publications.get(6);
        assertEquals("ADVANCED", advanced.get("publication_type").asText());
        assertEquals("", advanced.get("base_entity").asText());
    }

    @Test
    public void givesOnePublicationWithParametersAndTargetTable() throws Exception {
        // The path segment matches the guid asserted on the next line.
        JsonNode publication = get("/publications/7");
        assertEquals("7", publication.get("guid").asText());
        JsonNode parameters = publication.get("parameters");
        assertEquals(4, parameters.size());
        assertEquals("(100,200,300)", parameters.get(0).get("value").asText());
        assertEquals("LIST", parameters.get(0).get("cardinality").asText());
        assertEquals("endDate", parameters.get(2).get("unique_id").asText());
        assertEquals("DATE", parameters.get(2).get("type").asText());
        assertEquals(1, publication.get("target_tables").size());
        JsonNode table = publication.get("target_tables").get(0);
        assertEquals("target_publication_table", table.get("table_name").asText());
        assertEquals(false, table.get("incremental").asBoolean());
        JsonNode columns = table.get("table_columns");
        assertEquals(3, columns.size());
        assertEquals("persona_key", columns.get(0).get("column_name").asText());
        assertEquals("VARCHAR", columns.get(2).get("data_type").asText());
    }
}
