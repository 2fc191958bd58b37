/*
 * Stand-in for the instance server program (Server/server*.jar) that the management service's
 * InstanceRunner starts with "java -jar <Server folder>/server.jar <identifier>". It reads that
 * instance's Port from the settings database named in config/tl.properties beside its Server
 * folder, listens there over HTTP and exits on POST /actuator/shutdown.
 */
package instanceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public final class InstanceServer {

    private static final String SETTINGS_URL = "settings.url";
    private static final String SETTINGS_USER = "settings.username";
    private static final String SETTINGS_PASSWORD = "settings.password";
    private static final String PORT_QUERY =
            "SELECT value FROM ConfigurationProperty WHERE name = ? AND applicationInstanceId = ?";

    private InstanceServer() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar server.jar <instance identifier>");
            System.exit(2);
        }
        String identifier = args[0];
        int port = readPort(loadSettings(), identifier);

        // A request not read within 2 s is dropped, as a web server drops a TLS hello sent to its
        // HTTP port; InstanceRunner.shutdown, which tries HTTPS first when a certificate is stored,
        // then falls back to HTTP.
        System.setProperty("sun.net.httpserver.maxReqTime", "2");
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/actuator/shutdown", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "{}");
                return;
            }
            reply(exchange, 200, "{\"message\":\"Shutting down, bye...\"}");
            // Stop after the answer is sent, then leave; the caller waits for the port to be free.
            new Thread(() -> {
                server.stop(0);
                System.out.println("Instance " + identifier + " stopped");
                System.exit(0);
            }).start();
        });
        server.start();
        System.out.println("Instance " + identifier + " listening on port " + port);
    }

    /**
     * config/tl.properties beside the Server folder that holds this jar.
     */
    private static Properties loadSettings() throws Exception {
        File jar = new File(InstanceServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File file = new File(jar.getParentFile().getParentFile(), "config" + File.separator + "tl.properties");
        Properties props = new Properties();
        try (InputStream is = new FileInputStream(file)) {
            props.load(is);
        }
        return props;
    }

    private static int readPort(Properties props, String identifier) throws SQLException {
        try (Connection connection = DriverManager.getConnection(props.getProperty(SETTINGS_URL),
                props.getProperty(SETTINGS_USER, ""), props.getProperty(SETTINGS_PASSWORD, ""));
             PreparedStatement statement = connection.prepareStatement(PORT_QUERY)) {
            statement.setString(1, "Port");
            statement.setString(2, identifier);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    throw new IllegalStateException("No Port set for instance " + identifier);
                }
                return Integer.parseInt(result.getString(1).trim());
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
