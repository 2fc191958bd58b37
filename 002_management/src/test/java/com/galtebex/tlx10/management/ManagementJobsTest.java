/*
 * Drives the management service end to end over HTTP and, in a few tests, calls a repository, the
 * docs controller or the PEM converter directly. Most checks go through call(), which sends JSON
 * with the Basic credentials from api(), asserts the status and turns the body into a JsonNode
 * that find() and values() then pick apart. Every test uses the same running service and the same
 * H2 files of this JVM's test home, so tests delete what they create where later listings or
 * searches would otherwise see it. The audit test writes rows directly inside UnitOfWork start and
 * complete, and the API then reads them.
 */
package com.galtebex.tlx10.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galtebex.tlx10.common.persistence.UnitOfWork;
import com.galtebex.tlx10.common.persistence.entities.domain.setting.audit.LogonHistory;
import com.galtebex.tlx10.common.security.KeyHelper;
import com.galtebex.tlx10.common.util.PortUtil;
import com.galtebex.tlx10.management.controllers.DocsController;
import com.galtebex.tlx10.management.repositories.CertificateRepository;
import com.galtebex.tlx10.management.security.SSLConverter;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The jobs of the service through its REST API, controllers, repositories and H2 databases.
 */
class ManagementJobsTest extends ManagementTestBase {

    /**
     * Reads every response body in call(); only readTree and the node factory are used.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The live controller bean, so that versionAdminDocsAndOpenApi can point its docsBaseUrl field
     * at a local server.
     */
    @Autowired
    private DocsController docsController;

    @Test
    void instances() throws Exception {
        // The service may move a requested port that is taken to the next free one, so the check
        // compares with PortUtil.nextAvailablePort(64000) rather than with 64000.
        JsonNode a = call(HttpMethod.POST, "/api/instance", Map.of("identifier", "inst-a", "port", 64000), 200);
        int portA = a.get("port").asInt();
        assertEquals(PortUtil.nextAvailablePort(64000), portA);
        // a four-digit port is lower, though its text sorts after portA's
        call(HttpMethod.POST, "/api/instance", Map.of("identifier", "inst-low", "port", 9000), 200);
        // without a port: the next one after the highest stored
        JsonNode b = call(HttpMethod.POST, "/api/instance", Map.of("identifier", "inst-b"), 200);
        // The default port starts after the numerically highest stored port. With portA at 64000
        // and 9000 also stored, text order would rank "9000" highest and lead to a port just after
        // 9000 instead.
        assertEquals(PortUtil.nextAvailablePort(portA + 1), b.get("port").asInt());

        // These three property values must appear in the getAll listing as authenticationType,
        // autoStart and useSSL. Nothing sets useJWT, so it reads false, and inst-b, left
        // untouched, reports useSSL false.
        call(HttpMethod.PUT, "/api/configuration/updatePropertyValues/inst-a",
                Map.of("AuthenticationType", "Basic", "autoStart", "true", "useSSL", "true"), 200);
        JsonNode list = call(HttpMethod.GET, "/api/instance/getAll?sort=identifier,asc&size=100", null, 200);
        JsonNode listedA = find(list.get("content"), "identifier", "inst-a");
        assertEquals("Basic", listedA.get("authenticationType").asText());
        assertTrue(listedA.get("autoStart").asBoolean());
        assertTrue(listedA.get("useSSL").asBoolean());
        assertFalse(listedA.get("useJWT").asBoolean());
        assertFalse(find(list.get("content"), "identifier", "inst-b").get("useSSL").asBoolean());

        // With N instances sorted ascending, a descending page of size 1 at page 1 holds element
        // N-2 of the ascending list. totalElements must equal the unpaged count.
        JsonNode page = call(HttpMethod.GET, "/api/instance/getAll?sort=identifier,desc&size=1&page=1", null, 200);
        assertEquals(1, page.get("content").size());
        assertEquals(list.get("totalElements").asInt(), page.get("totalElements").asInt());
        assertEquals(list.get("content").get(list.get("content").size() - 2).get("identifier"), page.get("content").get(0).get("identifier"));

        // Renaming to an identifier that already exists is refused with 400. The second call
        // renames and moves the port; the configuration endpoint then reports it as property Port,
        // and the old identifier has no properties left (404).
        call(HttpMethod.PUT, "/api/instance/inst-b", Map.of("identifier", "inst-a", "port", 63999), 400);
        JsonNode updated = call(HttpMethod.PUT, "/api/instance/inst-b", Map.of("identifier", "inst-c", "port", 63999), 200);
        assertEquals("inst-c", updated.get("identifier").asText());
        assertEquals("63999", call(HttpMethod.GET, "/api/configuration/getPropertyValue/inst-c?propertyName=Port", null, 200).asText());
        call(HttpMethod.GET, "/api/configuration/getProperties/inst-b", null, 404);

        // Removes every instance this test created; afterwards the key lookup for inst-a answers
        // 404.
        call(HttpMethod.DELETE, "/api/instance/inst-a", null, 200);
        call(HttpMethod.DELETE, "/api/instance/inst-c", null, 200);
        call(HttpMethod.DELETE, "/api/instance/inst-low", null, 200);
        call(HttpMethod.GET, "/api/instance/privateKey/inst-a", null, 404);
    }

    @Test
    void configuration() throws Exception {
        call(HttpMethod.POST, "/api/instance", Map.of("identifier", "cfg", "port", 63100), 200);
        call(HttpMethod.PUT, "/api/configuration/updatePropertyValues/cfg", Map.of("AuthenticationType", "Windows", "useSSL", "true"), 200);

        JsonNode properties = call(HttpMethod.GET, "/api/configuration/getProperties/cfg", null, 200);
        // Setting two values yields four properties, so the list also carries entries that were
        // not written here, Port among them. The port only has to match 631xx because the service
        // may move it off the requested one.
        assertEquals(4, properties.size());
        assertTrue(find(properties, "propertyName", "Port").get("propertyValue").asText().matches("631\\d\\d"));
        JsonNode authType = find(properties, "propertyName", "AuthenticationType");
        assertEquals("Windows", authType.get("propertyValue").asText());
        // The options of AuthenticationType come back in exactly this order.
        assertEquals("[\"Basic\",\"Windows\",\"OAuth\"]", authType.get("options").toString());
        assertEquals("true", call(HttpMethod.GET, "/api/configuration/getPropertyValue/cfg?propertyName=useSSL", null, 200).asText());

        // A null value in the update map deletes the property. HashMap is used because Map.of
        // rejects null values.
        Map<String, String> delete = new HashMap<>();
        delete.put("useSSL", null);
        call(HttpMethod.PUT, "/api/configuration/updatePropertyValues/cfg", delete, 200);
        assertTrue(call(HttpMethod.GET, "/api/configuration/getPropertyValue/cfg?propertyName=useSSL", null, 200).isNull());

        // The path without an identifier writes global properties, which read back under the
        // DEFAULT identifier.
        call(HttpMethod.PUT, "/api/configuration/updatePropertyValues", Map.of("testGlobal", "on", "testGlobal2", "x"), 200);
        assertEquals("on", call(HttpMethod.GET, "/api/configuration/getPropertyValue/DEFAULT?propertyName=testGlobal", null, 200).asText());
        Map<String, String> deleteGlobal = new HashMap<>();
        deleteGlobal.put("testGlobal", null);
        call(HttpMethod.PUT, "/api/configuration/updatePropertyValues", deleteGlobal, 200);
        assertTrue(call(HttpMethod.GET, "/api/configuration/getPropertyValue/DEFAULT?propertyName=testGlobal", null, 200).isNull());

        // testGlobal2 is still stored, yet the global listing must hold only AdminGroup and
        // ReadOnlyGroup, in this order.
        JsonNode global = call(HttpMethod.GET, "/api/configuration/getProperties", null, 200);
        assertEquals(List.of("AdminGroup", "ReadOnlyGroup"), values(global, "propertyName"));

        assertTrue(call(HttpMethod.GET, "/api/configuration/getUserGroups", null, 200).isArray());
        // The reload answers with plain text, which call() turns into a text node.
        assertEquals("Database connection valid and restarted",
                call(HttpMethod.GET, "/api/configuration/reloadDatabaseConnection", null, 200).asText());
    }

    @Test
    void oauthClients() throws Exception {
        call(HttpMethod.POST, "/api/instance", Map.of("identifier", "oauth", "port", 63200), 200);
        String base = "/api/instance/oauth/client";
        // No grant types or scopes are sent, so these three grant types and the openid and profile
        // scopes are what the service fills in for a confidential client.
        JsonNode confidential = call(HttpMethod.POST, base,
                Map.of("clientId", "c-conf", "clientName", "Conf", "confidential", true, "clientSecret", "s3cret"), 200);
        assertEquals("[\"authorization_code\",\"refresh_token\",\"client_credentials\"]", confidential.get("authorizationGrantTypes").toString());
        assertEquals("[\"openid\",\"profile\"]", confidential.get("scopes").toString());
        call(HttpMethod.POST, base, Map.of("clientId", "c-pub", "clientName", "Pub", "confidential", false), 200);

        // A public client gets only authorization_code, and its secret reads back as empty text.
        JsonNode pub = call(HttpMethod.GET, base + "/c-pub", null, 200);
        assertFalse(pub.get("confidential").asBoolean());
        assertEquals("", pub.get("clientSecret").asText());
        assertEquals("[\"authorization_code\"]", pub.get("authorizationGrantTypes").toString());

        // Sorting by clientName puts Conf before Pub, and the listing shows the confidential
        // client's stored secret.
        JsonNode all = call(HttpMethod.GET, base + "/getAll?sort=clientName,asc", null, 200);
        assertEquals(List.of("c-conf", "c-pub"), values(all.get("content"), "clientId"));
        assertEquals("s3cret", all.get("content").get(0).get("clientSecret").asText());

        // The PUT replaces the name, redirect URIs and scopes, and each one reads back as sent.
        call(HttpMethod.PUT, base + "/c-pub", Map.of("clientId", "c-pub", "clientName", "Pub 2", "confidential", false,
                "redirectUris", List.of("http://localhost/cb"), "scopes", List.of("openid")), 200);
        pub = call(HttpMethod.GET, base + "/c-pub", null, 200);
        assertEquals("Pub 2", pub.get("clientName").asText());
        assertEquals("[\"http://localhost/cb\"]", pub.get("redirectUris").toString());
        assertEquals("[\"openid\"]", pub.get("scopes").toString());

        call(HttpMethod.DELETE, base + "/c-conf", null, 200);
        assertEquals(List.of("c-pub"), values(call(HttpMethod.GET, base + "/getAll", null, 200).get("content"), "clientId"));
    }

    @Test
    void mappings() throws Exception {
        // Two mappings in one POST; the second username carries surrounding spaces.
        call(HttpMethod.POST, "/api/mapping", List.of(
                Map.of("username", "mapbob", "mappedUsername", "jde_bob", "email", "bob@example.com"),
                Map.of("username", " mapalice ", "mappedUsername", "jde_alice", "email", "alice@example.com")), 200);
        // The search for MAP matches both mappings, so it ignores case and matches part of the
        // name. The expected usernames show that stored names are trimmed and mapped names
        // upper-cased, and sorting by email descending puts the first mapping first.
        JsonNode found = call(HttpMethod.GET, "/api/mapping/getAll?search=username:MAP&sort=email,desc", null, 200).get("content");
        assertEquals(List.of("mapbob", "mapalice"), values(found, "username"));
        assertEquals("JDE_BOB", found.get(0).get("mappedUsername").asText());
        // The search for bo matches only the first mapping's username.
        assertEquals(1, call(HttpMethod.GET, "/api/mapping/getAll?search=username:bo", null, 200).get("totalElements").asInt());
        long bob = found.get(0).get("id").asLong();
        long alice = found.get(1).get("id").asLong();

        // Updates by id, then finds the row through a part of its new mapped name.
        call(HttpMethod.PUT, "/api/mapping/" + bob, Map.of("username", "mapbobby", "mappedUsername", "jde_bobby", "email", "bobby@example.com"), 200);
        found = call(HttpMethod.GET, "/api/mapping/getAll?search=mappedUsername:bobby", null, 200).get("content");
        assertEquals("mapbobby", found.get(0).get("username").asText());

        // Deletes one row by path id and the other through the list form.
        call(HttpMethod.DELETE, "/api/mapping/" + bob, null, 200);
        call(HttpMethod.DELETE, "/api/mapping", List.of(alice), 200);
        assertEquals(0, call(HttpMethod.GET, "/api/mapping/getAll?search=username:map", null, 200).get("totalElements").asInt());

        // In id order, each insert and each delete logs one row, and the update logs a FROM/TO
        // pair carrying the old owner and then the new one.
        JsonNode history = call(HttpMethod.GET, "/api/audit/administrativeActionHistory?search=owner:map&sort=id,asc", null, 200).get("content");
        assertEquals(List.of("INSERT", "INSERT", "UPDATE_FROM", "UPDATE_TO", "DELETE", "DELETE"), values(history, "action"));
        assertEquals(List.of("mapbob", "mapalice", "mapbob", "mapbobby", "mapbobby", "mapalice"), values(history, "owner"));
        String user = call(HttpMethod.GET, "/api/audit/administrativeActionHistory?search=owner:map", null, 200)
                .get("content").get(0).get("userName").asText();
        // Each history row records the signed-in user, read from the base class's private field.
        assertEquals(signedInUser(), user);

        // the README's example twice: the mapped name is stored in upper case, the check compares it as given
        List<Map<String, String>> readme = List.of(Map.of("username", "bob", "mappedUsername", "jde_bob", "email", "bob@example.com"));
        call(HttpMethod.POST, "/api/mapping", readme, 200);
        JsonNode error = call(HttpMethod.POST, "/api/mapping", readme, 400);
        // The second POST of the same mapping is refused, and its message must end with the
        // duplicate notice.
        assertTrue(error.get("message").asText().endsWith("This user already exists."), error.toString());
        // Exactly one row matches, so the refused POST stored nothing; that row is then deleted.
        found = call(HttpMethod.GET, "/api/mapping/getAll?search=mappedUsername:jde_bob", null, 200).get("content");
        assertEquals(1, found.size());
        call(HttpMethod.DELETE, "/api/mapping/" + found.get(0).get("id").asLong(), null, 200);
    }

    @Test
    void audit() throws Exception {
        // The rows go straight into the settings database; complete() must run before the API can
        // read them.
        UnitOfWork.start();
        UnitOfWork.getSettingsSession().persist(new LogonHistory("auditor", "alpha", Timestamp.valueOf("2024-03-01 10:00:00")));
        UnitOfWork.getSettingsSession().persist(new LogonHistory("auditor", "alpha", Timestamp.valueOf("2024-03-31 23:00:00")));
        UnitOfWork.getSettingsSession().persist(new LogonHistory("auditor", "beta", Timestamp.valueOf("2024-04-01 00:30:00")));
        UnitOfWork.getSettingsSession().persist(new LogonHistory("other", "alpha", Timestamp.valueOf("2024-03-15 12:00:00")));
        UnitOfWork.complete();

        // The search ignores case. Three rows belong to the matched user; sorted newest first with
        // a page size of 2, page 1 holds only the oldest, on instance alpha.
        JsonNode page = call(HttpMethod.GET, "/api/audit/logonHistory?search=userName:AUDIT&sort=logonDate,desc&size=2&page=1", null, 200);
        assertEquals(3, page.get("totalElements").asInt());
        assertEquals(List.of("alpha"), values(page.get("content"), "applicationInstanceId"));
        // a date bound covers the whole day: <= takes 31 March 23:00, not 1 April
        JsonNode march = call(HttpMethod.GET, "/api/audit/logonHistory?search={search}", null, 200,
                "userName:audit,logonDate>=2024-03-01,logonDate<=2024-03-31");
        // The search goes in as a URI variable, so the template encodes its commas and comparison
        // signs.
        assertEquals(2, march.get("totalElements").asInt());
        // A strict > on a day excludes the whole of that day, so only the row after the next
        // midnight, on beta, matches.
        JsonNode after = call(HttpMethod.GET, "/api/audit/logonHistory?search={search}", null, 200, "logonDate>2024-03-31");
        assertEquals(List.of("beta"), values(after.get("content"), "applicationInstanceId"));
        // a record at the next midnight is after the day, not in it
        UnitOfWork.start();
        UnitOfWork.getSettingsSession().persist(new LogonHistory("midnight", "alpha", Timestamp.valueOf("2024-04-01 00:00:00")));
        UnitOfWork.complete();
        // {op} takes the trailing argument, so one search string serves both comparisons.
        String search = "/api/audit/logonHistory?search=userName:midnight,logonDate{op}2024-03-31";
        assertEquals(0, call(HttpMethod.GET, search, null, 200, "<=").get("totalElements").asInt());
        assertEquals(1, call(HttpMethod.GET, search, null, 200, ">").get("totalElements").asInt());

        // Both clear endpoints are plain GETs that empty their history tables.
        call(HttpMethod.GET, "/api/audit/clearLogonHistory", null, 200);
        assertEquals(0, call(HttpMethod.GET, "/api/audit/logonHistory", null, 200).get("totalElements").asInt());
        // Adding a mapping makes sure the administrative history has at least one row before it is
        // cleared.
        call(HttpMethod.POST, "/api/mapping", List.of(Map.of("username", "auditxref", "mappedUsername", "x", "email", "a@example.com")), 200);
        assertTrue(call(HttpMethod.GET, "/api/audit/administrativeActionHistory", null, 200).get("totalElements").asInt() > 0);
        call(HttpMethod.GET, "/api/audit/clearAdministrativeActionHistory", null, 200);
        assertEquals(0, call(HttpMethod.GET, "/api/audit/administrativeActionHistory", null, 200).get("totalElements").asInt());
    }

    @Test
    void jdePrivateKey() throws Exception {
        call(HttpMethod.POST, "/api/instance", Map.of("identifier", "jde", "port", 63300), 200);
        String base = "/api/instance/privateKey/jde";
        // Generating a key makes the key query answer true and the listing report useJWT for the
        // instance.
        call(HttpMethod.POST, base + "/generate", null, 200);
        assertTrue(call(HttpMethod.GET, base, null, 200).asBoolean());
        JsonNode list = call(HttpMethod.GET, "/api/instance/getAll?size=100", null, 200);
        assertTrue(find(list.get("content"), "identifier", "jde").get("useJWT").asBoolean());

        // The truststore is PKCS12, opened with an empty password, and holds one entry. The
        // certificate endpoint returns PEM text that must parse as X.509.
        ResponseEntity<byte[]> trustStore = api().getForEntity(base + "/truststore", byte[].class);
        assertEquals(200, trustStore.getStatusCode().value());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(trustStore.getBody()), new char[0]);
        assertEquals(1, store.size());
        String pem = api().getForObject(base + "/certificate", String.class);
        assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----"));
        CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));

        // A fresh RSA private key as PEM is accepted under an upper-case .PEM name and refused
        // with 400 under .txt, so the extension check ignores case.
        String key = KeyHelper.keyToPEM(KeyHelper.generateRsaKey().getPrivate());
        assertEquals(200, upload(base, "jde.PEM", key).getStatusCode().value());
        assertEquals(400, upload(base, "jde.txt", key).getStatusCode().value());
        // After the delete, the key query answers false.
        call(HttpMethod.DELETE, base, null, 200);
        assertFalse(call(HttpMethod.GET, base, null, 200).asBoolean());
    }

    @Test
    void versionAdminDocsAndOpenApi() throws Exception {
        // The build text must start with three numeric dot-separated parts.
        assertTrue(call(HttpMethod.GET, "/api/build", null, 200).asText().matches("\\d+\\.\\d+\\.\\d+.*"));
        assertTrue(api().getForObject("/admin", String.class).contains("<h1>TLX10 Management</h1>"));
        assertTrue(api().getForObject("/v3/api-docs", String.class).contains("/api/instance/getAll"));

        // A local server on a free port answers one known path with 200 and anything else with
        // 404, standing in for the docs site.
        HttpServer docs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        docs.createContext("/", exchange -> {
            boolean known = exchange.getRequestURI().getRawPath().equals("/guide/start.html");
            byte[] body = (known ? "docs page" : "missing " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        docs.start();
        try {
            // The controller must drop its /docs prefix before forwarding, since only
            // /guide/start.html gets 200, and a 404 from the site must reach the client as 404.
            ReflectionTestUtils.setField(docsController, "docsBaseUrl", "http://127.0.0.1:" + docs.getAddress().getPort());
            assertEquals("docs page", api().getForObject("/docs/guide/start.html", String.class));
            assertEquals(404, api().getForEntity("/docs/missing.html", String.class).getStatusCode().value());
        } finally {
            // Stops the server whether or not the checks pass.
            docs.stop(0);
        }
    }

    @Test
    void errorPaths() throws Exception {
        call(HttpMethod.POST, "/api/instance", Map.of("identifier", "err", "port", 63400), 200);
        // A second instance with the same identifier is refused with 400 even though its port
        // differs.
        call(HttpMethod.POST, "/api/instance", Map.of("identifier", "err", "port", 63401), 400);
        call(HttpMethod.GET, "/api/instance/nope/client/getAll", null, 404);

        // An unknown mapping id gives 404 on update, on delete by path and on delete by list.
        call(HttpMethod.PUT, "/api/mapping/999999", Map.of("username", "x", "mappedUsername", "y", "email", "z"), 404);
        call(HttpMethod.DELETE, "/api/mapping/999999", null, 404);
        call(HttpMethod.DELETE, "/api/mapping", List.of(999999), 404);

        // Rewrites mapping.url in the test home's tl.properties to an H2 TCP address nothing
        // listens on, so the reload must answer 500. The finally block writes the original text
        // back.
        Path tl = TEST_HOME.resolve("config").resolve("tl.properties");
        String settings = Files.readString(tl);
        try {
            Files.writeString(tl, settings.replaceAll("mapping\\.url=.*", "mapping.url=jdbc:h2:tcp://127.0.0.1:1/none"));
            call(HttpMethod.GET, "/api/configuration/reloadDatabaseConnection", null, 500);
        } finally {
            Files.writeString(tl, settings);
        }
    }

    @Test
    void pemUploadLeavesNoTemporaryFiles() throws Exception {
        // the conversion fails here (no converter), after the upload was copied to temporary files
        String name = "tl-" + UUID.randomUUID() + ".pem";
        // The random name lets the check below see only files from this call. The file name given
        // to each part is what ends up in the temporary file names.
        MockMultipartFile pem = new MockMultipartFile("certFile", name, null, "PEM".getBytes());
        MockMultipartFile key = new MockMultipartFile("keyFile", "key-" + name, null, "KEY".getBytes());
        // Any exception will do; afterwards no entry in the temporary folder may contain the
        // upload's name.
        assertThrows(Exception.class, () -> CertificateRepository.processCertificate("localhost", pem, key, "pw", "tl", false));
        try (Stream<Path> temp = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            assertTrue(temp.noneMatch(file -> file.getFileName().toString().contains(name)));
        }
    }

    @Test
    void pemConverterRunsFromAFolderWithASpace(@TempDir Path dir) throws Exception {
        Path exe = Files.createDirectories(dir.resolve("tl app").resolve("openSSL")).resolve("openssl.exe");
        Files.writeString(exe, "#!/bin/sh\n");
        assertTrue(exe.toFile().setExecutable(true));
        URL classes = SSLConverter.class.getProtectionDomain().getCodeSource().getLocation();
        // A loader with no parent loads SSLConverter again from its own code location, with the
        // spaced folder on the path, so the class is set up apart from the copy the test classes
        // already use.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes, dir.resolve("tl app").toUri().toURL()}, null)) {
            // The enum must come from the same loader, otherwise getMethod finds no matching
            // signature; the first constant is passed.
            Class<?> type = loader.loadClass(SSLConverter.InputCertType.class.getName());
            Object p12 = loader.loadClass(SSLConverter.class.getName())
                    .getMethod("convertToP12Cert", File.class, File.class, String.class, type)
                    .invoke(null, exe.toFile(), null, null, type.getEnumConstants()[0]);
            // The returned value must name a file ending in cert.p12.
            assertTrue(p12.toString().endsWith("cert.p12"));
        }
    }

    /**
     * Posts the content as the keyFile part of a multipart form with the given file name, and
     * returns the response as is without checking its status.
     */
    private ResponseEntity<String> upload(String path, String fileName, String content) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // ByteArrayResource has no file name of its own; the override supplies one so the part
        // carries it and the server can check the extension.
        form.add("keyFile", new ByteArrayResource(content.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return api().postForEntity(path, new HttpEntity<>(form, headers), String.class);
    }

    /**
     * The field is private to the base class, so it is read by reflection.
     */
    private String signedInUser() {
        return (String) ReflectionTestUtils.getField(this, ManagementTestBase.class, "user");
    }

    /**
     * Sends the request, checks the status and reads the body as JSON (a text body as a text node,
     * no body as null).
     */
    private JsonNode call(HttpMethod method, String path, Object body, int status, Object... uriVariables) throws Exception {
        // The JSON content type is sent even when the body is null.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // uriVariables fill the {name} placeholders of the path in order and are encoded by the
        // template.
        ResponseEntity<String> response = api().exchange(path, method, new HttpEntity<>(body, headers), String.class, uriVariables);
        // A failed check reports the method, the path and the body.
        assertEquals(status, response.getStatusCode().value(), method + " " + path + ": " + response.getBody());
        String text = response.getBody();
        // No body becomes a null node, so callers can test isNull() instead of handling Java null.
        if (text == null) {
            return JSON.nullNode();
        }
        // Only a body that starts like an object or array, or is exactly true or false, is parsed
        // as JSON. Anything else, such as a bare port number like 63999 or a plain message,
        // becomes a text node, so asText() returns it unchanged.
        return text.startsWith("{") || text.startsWith("[") || text.equals("true") || text.equals("false")
                ? JSON.readTree(text) : JSON.getNodeFactory().textNode(text);
    }

    /**
     * Returns the first element whose field, read as text, equals value; if there is none the test
     * fails with the array in the message.
     */
    private static JsonNode find(JsonNode array, String field, String value) {
        for (JsonNode node : array) {
            if (value.equals(node.get(field).asText())) {
                return node;
            }
        }
        throw new AssertionError(field + " " + value + " not in " + array);
    }

    /**
     * Collects the field of each element as text, in array order, so callers can compare whole
     * sequences.
     */
    private static List<String> values(JsonNode array, String field) {
        List<String> values = new ArrayList<>();
        array.forEach(node -> values.add(node.get(field).asText()));
        return values;
    }
}
