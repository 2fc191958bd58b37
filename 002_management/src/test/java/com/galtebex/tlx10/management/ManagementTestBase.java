package com.galtebex.tlx10.management;

import com.galtebex.tlx10.common.configuration.ApplicationConfiguration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * Base of the Spring Boot tests: the service on a random port over its own layout in
 * target/test-home/<pid> (app/ as executing folder, config/tl.properties with fresh H2 databases in
 * data/, web/, and Server/ with a copy of Server/server.jar when that was built). api() signs in as
 * the user of application.properties.
 */
@SpringBootTest(classes = ManagementApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ManagementTestBase {

    /**
     * One folder per test JVM, so that runs at the same time do not share databases.
     */
    protected static final Path TEST_HOME = Path.of("target", "test-home", String.valueOf(ProcessHandle.current().pid())).toAbsolutePath();

    static {
        try {
            prepareTestHome();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Autowired
    private TestRestTemplate rest;

    @Value("${spring.security.user.name}")
    private String user;

    @Value("${spring.security.user.password}")
    private String password;

    /**
     * Another test may have started the service over a different layout in this JVM.
     */
    @BeforeAll
    static void useTestHome() {
        ApplicationConfiguration.setExecutingFolder(TEST_HOME.resolve("app").toString());
    }

    protected TestRestTemplate api() {
        return rest.withBasicAuth(user, password);
    }

    private static void prepareTestHome() throws IOException {
        if (Files.exists(TEST_HOME)) {
            try (Stream<Path> files = Files.walk(TEST_HOME)) {
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
        Files.createDirectories(TEST_HOME.resolve("app"));
        Files.createDirectories(TEST_HOME.resolve("config"));
        Files.createDirectories(TEST_HOME.resolve("web"));
        Files.copy(Path.of("web", "index.html"), TEST_HOME.resolve("web").resolve("index.html"));
        Path serverJar = Path.of("Server", "server.jar");
        if (Files.exists(serverJar)) {
            Files.createDirectories(TEST_HOME.resolve("Server"));
            Files.copy(serverJar, TEST_HOME.resolve("Server").resolve("server.jar"), StandardCopyOption.REPLACE_EXISTING);
        }
        String data = TEST_HOME.resolve("data").toString().replace('\\', '/');
        Files.writeString(TEST_HOME.resolve("config").resolve("tl.properties"),
                Files.readString(Path.of("config", "tl.properties")).replace("./data", data));
        ApplicationConfiguration.setExecutingFolder(TEST_HOME.resolve("app").toString());
    }
}
