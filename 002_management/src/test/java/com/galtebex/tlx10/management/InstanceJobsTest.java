/*
 * Integration tests that start the whole management service once on a free port and drive it over
 * HTTP with the Basic credentials read from application.properties. Each test creates instances
 * with random it- identifiers through the REST API. It checks start, stop, restart, update, delete
 * and auto-start by probing the instance ports and the child processes of this JVM, and it removes
 * its instances in a finally block. The static api client is shared by every helper and is
 * replaced by restartWebServer whenever the service comes back on another scheme. The certificate
 * test builds PKCS12 stores with the JDK's keytool and compares the peer certificate the service
 * presents with the one in the store.
 */
package com.galtebex.tlx10.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galtebex.tlx10.common.configuration.ApplicationConfiguration;
import com.galtebex.tlx10.common.configuration.ApplicationInstanceIdentifierInitializer;
import com.galtebex.tlx10.common.util.PortUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Instance processes and HTTPS through the running service. The instances run the stand-in
 * Server/server.jar, built before this module.
 */
class InstanceJobsTest {

    /**
     * One mapper is shared by every parse of a response body.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Chosen once in startService. Web server restarts come back on this same port, which is why
     * every client is built from it.
     */
    private static int port;
    private static String user;
    private static String password;
    /**
     * Replaced by restartWebServer, so each helper targets the scheme the server is expected to
     * serve after the latest restart.
     */
    private static TestRestTemplate api;

    /**
     * Starts the service as ManagementApplication.main does, over the layout of ManagementTestBase
     * (its own databases and Server/server.jar), and keeps the context where main keeps it for
     * ManagementApplication.restart.
     */
    @BeforeAll
    static void startService() throws Exception {
        Properties props = new Properties();
        // Loads the same application.properties that the service reads from the classpath, so the
        // test signs in with the configured user name and password.
        try (InputStream is = InstanceJobsTest.class.getClassLoader().getResourceAsStream("application.properties")) {
            props.load(is);
        }
        user = props.getProperty("spring.security.user.name");
        password = props.getProperty("spring.security.user.password");
        port = freePort();
        // Set before SpringApplication.run, so the context sees this identifier and folder while
        // it starts.
        ApplicationInstanceIdentifierInitializer.setIdentifier("DEFAULT");
        ApplicationConfiguration.setExecutingFolder(ManagementTestBase.TEST_HOME.resolve("app").toString());
        // stopService later reads this field again instead of keeping a reference, so it closes
        // whatever context the field holds at the end.
        context().set(null, SpringApplication.run(ManagementApplication.class, "--server.port=" + port));
        // Starts on plain HTTP; certificate tests may later swap in an HTTPS client.
        api = client("http", HttpClient.newHttpClient());
    }

    @AfterAll
    static void stopService() throws Exception {
        ((ConfigurableApplicationContext) context().get(null)).close();
    }

    /**
     * Looks up the private field on each call and opens it with setAccessible. The null target in
     * get and set is used because the field is static.
     */
    private static Field context() throws Exception {
        Field context = ManagementApplication.class.getDeclaredField("context");
        context.setAccessible(true);
        return context;
    }

    @Test
    void startAnswersStartedThenAlreadyRunning() throws Exception {
        String id = createInstance(freePort());
        try {
            assertMessage(post("/api/instance/start/" + id), "Instance started");
            // The instance counts as up when its port accepts a connection; instancePort reads
            // that port from the instance list.
            assertTrue(PortUtil.isLocalPortInUse(instancePort(id)));
            assertTrue(listed(id).get("running").asBoolean());
            // A second start is not an error: it answers 200 with a different message.
            assertMessage(post("/api/instance/start/" + id), "Already running");
        } finally {
            remove(id);
        }
    }

    @Test
    void stopAnswersStoppedThenAlreadyStopped() throws Exception {
        String id = createInstance(freePort());
        try {
            assertMessage(post("/api/instance/start/" + id), "Instance started");
            assertMessage(post("/api/instance/stop/" + id), "Instance stopped");
            assertFalse(PortUtil.isLocalPortInUse(instancePort(id)));
            assertMessage(post("/api/instance/stop/" + id), "Already stopped");
        } finally {
            remove(id);
        }
    }

    @Test
    void restartRestartsRunningInstancesOnly() throws Exception {
        String running = createInstance(freePort());
        String stopped = createInstance(freePort());
        try {
            assertMessage(post("/api/instance/start/" + running), "Instance started");
            long first = instancePid(running);
            assertMessage(post("/api/instance/restart/" + running), "Instance restarted");
            long second = instancePid(running);
            // A different process id shows that the restart replaced the process rather than
            // leaving the old one in place.
            assertNotEquals(first, second);
            // Restarting a stopped instance answers 200 with a message and does not start it.
            assertMessage(post("/api/instance/restart/" + stopped), "Instance not running");

            assertMessage(post("/api/instance/restart/all"), "All running instances restarted");
            assertNotEquals(second, instancePid(running));
            // restart/all must leave the stopped instance down, with its port still closed.
            assertFalse(PortUtil.isLocalPortInUse(instancePort(stopped)));
        } finally {
            remove(running);
            remove(stopped);
        }
    }

    @Test
    void updateRestartsAndDeleteStopsRunningInstance() throws Exception {
        String id = createInstance(freePort());
        int oldPort = instancePort(id);
        // Renames the instance and moves it to a new port in one PUT.
        String newId = id + "-renamed";
        int newPort = freePort();
        try {
            assertMessage(post("/api/instance/start/" + id), "Instance started");
            ResponseEntity<String> updated = send(HttpMethod.PUT, "/api/instance/" + id,
                    Map.of("identifier", newId, "port", newPort));
            assertEquals(200, updated.getStatusCode().value(), updated.getBody());
            // The old port must close and the new one open. The instancePid call that follows then
            // checks that exactly one child process now ends in the new identifier.
            assertFalse(PortUtil.isLocalPortInUse(oldPort));
            assertTrue(PortUtil.isLocalPortInUse(newPort));
            instancePid(newId);

            assertEquals(200, delete(newId).getStatusCode().value());
            assertFalse(PortUtil.isLocalPortInUse(newPort));
            // After the delete the identifier no longer appears in the list.
            assertNull(listed(newId));
        } finally {
            // Both identifiers are passed to remove, because the test may fail before or after the
            // rename; remove skips whichever one is not listed.
            remove(id);
            remove(newId);
        }
    }

    @Test
    void autoStartInstanceStartsWithTheService() throws Exception {
        String id = createInstance(freePort());
        try {
            ResponseEntity<String> set = send(HttpMethod.PUT, "/api/configuration/updatePropertyValues/" + id,
                    Map.of("autoStart", "true"));
            assertEquals(200, set.getStatusCode().value(), set.getBody());
            int instancePort = instancePort(id);
            // Auto-start is only seen across a service restart. waitUntil then polls for up to 60
            // s instead of checking the port once.
            restartWebServer(api);
            waitUntil(() -> PortUtil.isLocalPortInUse(instancePort));
        } finally {
            remove(id);
        }
    }

    @Test
    void storedCertificateIsServedAfterRestart(@TempDir Path dir) throws Exception {
        File store = keyStore(dir, "tl.p12", "tl", "secret1");
        File other = keyStore(dir, "other.pfx", "other", "secret2");
        try {
            // The same bytes saved under a .pem name must be refused with 400.
            Files.copy(store.toPath(), dir.resolve("tl.pem"));
            assertEquals(400, upload(dir.resolve("tl.pem").toFile(), "secret1", "tl").getStatusCode().value());

            MultiValueMap<String, Object> aliasForm = new LinkedMultiValueMap<>();
            aliasForm.add("certFile", new FileSystemResource(store));
            aliasForm.add("password", "secret1");
            ResponseEntity<String> aliases = api.postForEntity("/api/alias", aliasForm, String.class);
            // The alias endpoint answers a JSON array of the store's aliases, and this store was
            // generated with the single alias tl.
            assertEquals("[\"tl\"]", aliases.getBody());

            assertEquals(200, upload(store, "secret1", "tl").getStatusCode().value());
            assertEquals("true", api.getForObject("/api/certificate", String.class));
            // A wrong password is refused and the first certificate stays the stored one.
            assertTrue(upload(other, "wrong", "other").getStatusCode().isError());

            // This client trusts only the certificates from the given store and no default ones,
            // so the HTTPS call below depends on the service presenting this store's certificate.
            HttpClient trusting = HttpClient.newBuilder().sslContext(trusting(store, "secret1")).build();
            // After this restart the service is expected to serve HTTPS, so later helper calls go
            // through the trusting client.
            restartWebServer(client("https", trusting));
            // A raw HttpClient request carries no TestRestTemplate credentials, hence the
            // hand-built Authorization header.
            HttpResponse<String> https = trusting.send(HttpRequest.newBuilder(URI.create("https://localhost:" + port + "/api/certificate"))
                    .header("Authorization", basicAuth()).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals("true", https.body());
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream is = new FileInputStream(store)) {
                ks.load(is, "secret1".toCharArray());
            }
            // Compares the first peer certificate with the one keytool generated under alias tl.
            assertEquals(ks.getCertificate("tl"), https.sslSession().orElseThrow().getPeerCertificates()[0]);

            assertEquals(200, api.exchange("/api/certificate", HttpMethod.DELETE, null, String.class).getStatusCode().value());
            // With the certificate deleted, the next restart is expected back on plain HTTP.
            restartWebServer(client("http", HttpClient.newHttpClient()));
            assertEquals("false", api.getForObject("/api/certificate", String.class));
        } finally {
            // Deletes again in finally, so no stored certificate outlives this test even when an
            // assertion fails halfway.
            api.exchange("/api/certificate", HttpMethod.DELETE, null, String.class);
        }
    }

    @Test
    void portRules() throws Exception {
        // Port 0 lets the system choose a free port, which this socket keeps bound until the try
        // block ends.
        try (ServerSocket taken = new ServerSocket(0)) {
            // A taken port is skipped when creating: the next free one is chosen.
            String a = createInstance(taken.getLocalPort());
            String b = createInstance(freePort());
            try {
                int chosen = instancePort(a);
                assertTrue(chosen > taken.getLocalPort());
                // The instance was created but not started, so its chosen port is still closed.
                assertFalse(PortUtil.isLocalPortInUse(chosen));
                // Updating to a port in use locally, or recorded for another instance, is refused.
                ResponseEntity<String> inUse = send(HttpMethod.PUT, "/api/instance/" + a,
                        Map.of("identifier", a, "port", taken.getLocalPort()));
                assertEquals(400, inUse.getStatusCode().value());
                assertTrue(inUse.getBody().contains("Specified port is already in use."), inUse.getBody());
                ResponseEntity<String> recorded = send(HttpMethod.PUT, "/api/instance/" + a,
                        Map.of("identifier", a, "port", instancePort(b)));
                assertEquals(400, recorded.getStatusCode().value());
                // The refused updates leave the recorded port unchanged.
                assertEquals(chosen, instancePort(a));
                // A running instance stays running when its update is refused.
                assertMessage(post("/api/instance/start/" + a), "Instance started");
                assertEquals(400, send(HttpMethod.PUT, "/api/instance/" + a,
                        Map.of("identifier", a + "-x", "port", taken.getLocalPort())).getStatusCode().value());
                assertTrue(PortUtil.isLocalPortInUse(chosen));
            } finally {
                remove(a);
                remove(b);
            }
        }
    }

    /**
     * Each client carries the Basic credentials and the root URI. The HttpClient passed in decides
     * which TLS trust is used for https.
     */
    private static TestRestTemplate client(String scheme, HttpClient httpClient) {
        return new TestRestTemplate(new RestTemplateBuilder()
                .rootUri(scheme + "://localhost:" + port)
                .requestFactory(() -> new JdkClientHttpRequestFactory(httpClient)), user, password);
    }

    private static String basicAuth() {
        // Encodes user:password in Base64 for a header built by hand.
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
    }

    private static int freePort() throws Exception {
        // Binds port 0 to get a system-chosen port and then closes the socket, so the number is
        // free at that moment but not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String createInstance(int preferredPort) throws Exception {
        // Eight characters of a random UUID, as in it-3f2a9c1b, make clashes between tests
        // unlikely.
        String id = "it-" + UUID.randomUUID().toString().substring(0, 8);
        ResponseEntity<String> created = send(HttpMethod.POST, "/api/instance",
                Map.of("identifier", id, "port", preferredPort));
        assertEquals(200, created.getStatusCode().value(), created.getBody());
        return id;
    }

    private static ResponseEntity<String> send(HttpMethod method, String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The JSON content type makes RestTemplate write the Map body as a JSON object.
        return api.exchange(path, method, new HttpEntity<>(body, headers), String.class);
    }

    private static ResponseEntity<String> post(String path) {
        return api.exchange(path, HttpMethod.POST, null, String.class);
    }

    /**
     * Cleanup: a running instance is sent its shutdown call directly, then the instance is deleted.
     */
    private static void remove(String id) throws Exception {
        // Returns quietly when the instance is not listed, so remove can be called for identifiers
        // that were never created or were already deleted.
        JsonNode instance = listed(id);
        if (instance == null) {
            return;
        }
        int instancePort = instance.get("port").asInt();
        if (PortUtil.isLocalPortInUse(instancePort)) {
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + instancePort + "/actuator/shutdown"))
                    .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
            // Deletes only after the port has closed, with the same 60 s limit as any other wait.
            waitUntil(() -> !PortUtil.isLocalPortInUse(instancePort));
        }
        delete(id);
    }

    private static ResponseEntity<String> delete(String id) {
        return api.exchange("/api/instance/" + id, HttpMethod.DELETE, null, String.class);
    }

    /**
     * The answer is the message of a ResponseStatusException, in the error body that
     * server.error.include-message=always (application.properties) lets through.
     */
    private static void assertMessage(ResponseEntity<String> response, String message) throws Exception {
        assertEquals(200, response.getStatusCode().value(), response.getBody());
        // path gives a missing node whose asText is empty, so a body without a message fails the
        // equality and shows the body instead of throwing.
        assertEquals(message, JSON.readTree(response.getBody()).path("message").asText(), response.getBody());
    }

    private static JsonNode listed(String id) throws Exception {
        // Asks for one page of size 1000 and scans its content array; null means that no entry on
        // that page has the identifier.
        JsonNode page = JSON.readTree(api.getForObject("/api/instance/getAll?size=1000", String.class));
        for (JsonNode instance : page.get("content")) {
            if (id.equals(instance.get("identifier").asText())) {
                return instance;
            }
        }
        return null;
    }

    private static int instancePort(String id) throws Exception {
        // Fails with a NullPointerException when the instance is not listed, because listed
        // returns null.
        return listed(id).get("port").asInt();
    }

    /**
     * The live child process of this service running the instance.
     */
    private static long instancePid(String id) {
        // Matches direct children of this JVM whose last command-line argument is the identifier.
        // arguments() is empty when the system does not expose them, and such a process counts as
        // no match.
        Set<Long> pids = ProcessHandle.current().children()
                .filter(p -> p.info().arguments().map(args -> args[args.length - 1].equals(id)).orElse(false))
                .map(ProcessHandle::pid)
                .collect(Collectors.toSet());
        // Exactly one match is required, so a leftover process from an earlier start fails the
        // test.
        assertEquals(1, pids.size(), "processes of " + id);
        return pids.iterator().next();
    }

    /**
     * Restarts the service and goes on with the given client once it answers.
     */
    private static void restartWebServer(TestRestTemplate after) throws Exception {
        assertEquals(200, post("/api/application/restartWebServer").getStatusCode().value());
        // The client is swapped before the wait, so the readiness probe and every later helper use
        // the new scheme.
        api = after;
        // The old server goes down after 2 s; wait for the new one.
        Thread.sleep(3000);
        waitUntil(() -> {
            try {
                // Any exception, such as a refused connection or a failed handshake while the
                // server is down, counts as not ready.
                return after.getForEntity("/api/certificate", String.class).getStatusCode().is2xxSuccessful();
            } catch (RuntimeException e) {
                return false;
            }
        });
    }

    private static void waitUntil(BooleanSupplier condition) throws Exception {
        // The deadline is 60 s with a poll every 500 ms, so there are at most about 120 checks
        // before the assertion fails.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(500);
        }
    }

    private static ResponseEntity<String> upload(File file, String storePassword, String alias) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("certFile", new FileSystemResource(file));
        form.add("password", storePassword);
        form.add("alias", alias);
        // The FileSystemResource part makes RestTemplate send multipart/form-data.
        return api.postForEntity("/api/certificate", form, String.class);
    }

    private static File keyStore(Path dir, String name, String alias, String storePassword) throws Exception {
        File file = dir.resolve(name).toFile();
        // Runs the keytool of the running JDK to make a self-signed RSA key for CN=localhost with
        // a localhost DNS name, valid for 2 days, so HTTPS hostname checks against localhost can
        // pass.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", storePassword).inheritIO().start();
        // An exit code of 0 means keytool wrote the store.
        assertEquals(0, keytool.waitFor());
        return file;
    }

    private static SSLContext trusting(File store, String storePassword) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(store)) {
            ks.load(is, storePassword.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext context = SSLContext.getInstance("TLS");
        // Passes no key managers, so this side presents no client certificate; a null SecureRandom
        // selects the default source.
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }
}
