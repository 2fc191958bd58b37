/*
 * Starts and stops a separate server process on a local port and reports each outcome as an
 * InstanceState. run launches the first jar that matches the server mask, taken from a folder
 * found through tl.properties or two fallback locations. A monitor thread then polls the port
 * until it is taken or the process exits. shutdown posts an empty JSON body to the actuator
 * shutdown endpoint: over HTTPS with the configured keystore when a certificate exists, otherwise
 * over plain HTTP, while a monitor thread polls until the port is released. Both operations block
 * on their monitor and get its results back through single-element arrays that the thread writes.
 */
package com.galtebex.tlx10.management.instances;

import com.galtebex.tlx10.common.configuration.ApplicationConfiguration;
import com.galtebex.tlx10.common.persistence.entities.domain.setting.configuration.SSLConfiguration;
import com.galtebex.tlx10.common.security.ssl.SSLRepository;
import com.galtebex.tlx10.common.util.PortUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Optional;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InstanceRunner {

    private static Logger logger = LoggerFactory.getLogger(InstanceRunner.class);
    /**
     * identifier is passed to the server jar as its only program argument and names the instance
     * folder that cleanupDirectory removes; port is the local port whose use signals that the
     * instance is up.
     */
    private String identifier;
    private int port;
    /**
     * Key looked up in tl.properties for the server folder; when it is absent, the default folder
     * name is appended to the parent of the executing folder.
     */
    private static final String TL_SERVER_PATH = "tl.serverjarpath";
    private static final String TL_DEFAULT_PATH = "/Server";
    /**
     * Regular expression matched against whole file names, so server.jar and server-core.jar
     * qualify but myserver.jar does not.
     */
    private static final String TL_JAR_MASK = "server.*\\.jar";
    private static final String SHUTDOWN_URL = "/actuator/shutdown";

    private InstanceRunner(String identifier, int port) {
        this.identifier = identifier;
        this.port = port;
    }

    /**
     * Only way to obtain an instance; nothing is started until run or shutdown is called.
     */
    public static InstanceRunner getTLInstance(String identifier, int port) {
        return new InstanceRunner(identifier, port);
    }

    public InstanceState shutdown(boolean cleanup) {
        // Starts true so that a shutdown that never gets to poll reports the instance as still
        // running; the arrays let the monitor lambda write results that this thread reads after
        // join.
        boolean[] isRunning = { true };
        String[] errorMsg = { "" };
        try {
            // With port 8443 and cleanup set this yields
            // localhost:8443/actuator/shutdown?Cleanup=true, and the scheme is added when the
            // connection is opened.
            String address = "localhost:" + port;
            String shutdownAddress = address + SHUTDOWN_URL;
            if (cleanup) {
                shutdownAddress = shutdownAddress + "?Cleanup=true";
            }
            HttpURLConnection httpConn = null;
            // HTTPS is attempted only when SSLRepository returns a certificate.
            Boolean useHttps = true;
            SSLConfiguration certificate = SSLRepository.getCertificate();
            if (certificate == null) {
                useHttps = false;
            }
            logger.info("Shutdown started for {} on port {} with url {}{}", identifier, port, useHttps ? "https://" : "http://", shutdownAddress);
            if (useHttps) {
                // This block enables calls to instances using self-signed certificates.
                try {
                    // Load the configured keystore
                    KeyStore keyStore = KeyStore.getInstance(certificate.getType().toString());
                    // The keystore type and password come from the same stored configuration as
                    // its bytes, so a mismatch throws here and sends control to the plain HTTP
                    // path.
                    keyStore.load(certificate.getCertificate().getBinaryStream(), certificate.getPassword().toCharArray());

                    // Print the content of the keystore
                    printKeystore(keyStore, certificate.getPassword().toCharArray());

                    // TrustAllStrategy accepts any server chain, so the instance's certificate
                    // need not be signed by a known authority.
                    final SSLContext sslcontext = SSLContexts.custom()
                            .loadTrustMaterial(keyStore, new TrustAllStrategy())
                            .build();
                    HttpsURLConnection httpsConn = (HttpsURLConnection) (new URL("https://" + shutdownAddress).openConnection());
                    httpsConn.setSSLSocketFactory(sslcontext.getSocketFactory());
                    // Accepts any hostname, since the request goes to localhost whatever name the
                    // certificate carries.
                    httpsConn.setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession sslSession) {
                            return true;
                        }
                    });
                    prepareToPostJson(httpsConn);
                    // Connecting here performs the TLS handshake, which printHttpsCert needs
                    // before it can read the server certificates.
                    httpsConn.connect();
                    printHttpsCert(httpsConn);
                    httpConn = httpsConn;
                } catch (Exception ex) {
                    // Fall back to plain HTTP below.
                    ex.printStackTrace();
                }
            }
            // Still null when no certificate is configured or when any HTTPS setup step threw.
            if (httpConn == null) {
                httpConn = (HttpURLConnection) (new URL("http://" + shutdownAddress).openConnection());
                prepareToPostJson(httpConn);
            }

            // While the port stays in use this polls up to seven times, 5000 ms apart, as count
            // runs from 0 through 6, which gives about 35 seconds before giving up; the loop ends
            // at the first check that finds the port free.
            Thread monitor = new Thread(() -> {
                int maxCount = 6;
                int count = 0;
                int delayMillis = 5000;
                while (count <= maxCount) {
                    try {
                        isRunning[0] = PortUtil.isLocalPortInUse(port);
                        if (isRunning[0]) {
                            Thread.sleep(delayMillis);
                            count++;
                            continue;
                        }
                    } catch (InterruptedException e1) {
                        StringWriter sw = new StringWriter();
                        e1.printStackTrace(new PrintWriter(sw));
                        errorMsg[0] = sw.toString();
                        continue;
                    }
                    break;
                }
                if (isRunning[0]) {
                    errorMsg[0] = "Instance failed to stop in a timely manner";
                }
            });
            // Started before the request is written so that polling overlaps the instance's own
            // shutdown.
            monitor.start();

            // setDoOutput in prepareToPostJson is what allows getOutputStream below to be called
            // for this body.
            String jsonInputString = "{}";

            try (OutputStream os = httpConn.getOutputStream()) {
                byte[] input = jsonInputString.getBytes("utf-8");
                os.write(input, 0, input.length);
            } catch (IOException e) {
                // An instance that has already stopped refuses the connection; the monitor still
                // decides whether it runs.
                logger.error("Shutdown request failed for {} on port {}", identifier, port, e);
            }

            // Reading the response code and body completes the exchange; failures in either are
            // only printed and do not change the returned state.
            printHttpsResponse(httpConn);
            printContent(httpConn);
            // Waiting here means isRunning and errorMsg hold the monitor's final values when the
            // state is built.
            monitor.join();
        } catch (InterruptedException | IOException e) {
            logger.error("Shutdown failed for {} on port {}", identifier, port, e);
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            errorMsg[0] = sw.toString();
        }
        // errorMsg is always present here, and is an empty string when nothing failed.
        return new InstanceState(isRunning[0], Optional.of(errorMsg[0]));
    }

    /**
     * Sets POST with JSON headers; these must be applied before connect, and setDoOutput must come
     * before getOutputStream is called.
     */
    private void prepareToPostJson(HttpURLConnection httpConn) throws ProtocolException {
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "application/json");
        httpConn.setRequestProperty("Accept", "application/json");
        httpConn.setDoOutput(true);
    }

    /**
     * Starts false so that a launch which fails before monitoring reports the instance as not
     * running.
     */
    public InstanceState run() {
        ProcessBuilder tlProcess = null;
        boolean[] isRunning = { false };
        String[] errorMsg = { "" };
        try {
            // Build the process and monitor for completion...
            // Once complete we will be running...
            tlProcess = new ProcessBuilder("java", "-jar", getTLServerJarPath(), identifier);
            // The child's output goes straight to this process's console, so no pipe needs
            // draining for the child to keep running.
            tlProcess.inheritIO();
            var process = tlProcess.start();
            // Checks the port up to seven times at 5000 ms intervals and stops early when the port
            // is in use or the process exits. A process that exits before taking the port yields
            // "failed to start"; one still alive after the last check yields "failed to start in a
            // timely manner".
            var monitor = new Thread(() -> {
                int maxCount = 6;
                int count = 0;
                int delayMillis = 5000;
                while ((count <= maxCount) && process.isAlive()) {
                    try {
                        isRunning[0] = PortUtil.isLocalPortInUse(port);
                        if (isRunning[0]) {
                            break;
                        }
                        Thread.sleep(delayMillis);
                        count++;
                    } catch (InterruptedException e1) {
                        StringWriter sw = new StringWriter();
                        e1.printStackTrace(new PrintWriter(sw));
                        errorMsg[0] = sw.toString();
                    }
                }
                if (!isRunning[0]) {
                    if (process.isAlive()) {
                        errorMsg[0] = "Instance failed to start in a timely manner";
                    } else {
                        errorMsg[0] = "Instance failed to start";
                    }
                }
            });
            monitor.start();
            // Joining right after start makes run synchronous: it returns only once the monitor
            // has decided.
            monitor.join();
        } catch (IOException | InterruptedException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            errorMsg[0] = sw.toString();
        }
        return new InstanceState(isRunning[0], Optional.of(errorMsg[0]));
    }

    private String getTLServerJarPath() throws IOException {
        var jarDirectory = getServerPath();
        // listFiles returns null when the folder cannot be read, which is handled together with
        // the empty case below; if several jars match, the first one returned is used.
        File[] files = jarDirectory.listFiles((dir, name) -> name.matches(TL_JAR_MASK));
        if (files == null || files.length == 0) {
            throw new FileNotFoundException("Server Jar Path " + jarDirectory.getAbsolutePath() + " exists, but server jar file not found!");
        }
        return files[0].getAbsolutePath();
    }

    public void cleanupDirectory() throws IOException {
        String jarPath = getTLServerJarPath();
        // The instance folder sits beside the jar: for a jar in a Server folder and identifier a1,
        // it is Server/a1.
        String tomcatDir = Paths.get(jarPath).toFile().getParent();
        File instanceFolder = Paths.get(tomcatDir, identifier).toFile();
        if (instanceFolder.exists()) {
            // Runs only when the folder exists, so a missing folder is not an error.
            instanceFolder.delete();
        }
    }

    private File getServerPath() throws IOException {
        // Load the properties to determine the TL server path...
        Properties props = new Properties();
        // tl.properties must exist in the configuration folder; otherwise FileInputStream throws
        // FileNotFoundException, which propagates to the caller.
        try (InputStream is = new FileInputStream(Paths.get(ApplicationConfiguration.getConfigFolder().toString(), "tl.properties").toFile())) {
            props.load(is);
        }
        var basePath = Path.of(ApplicationConfiguration.getExecutingFolder()).getParent();
        // For an executing folder app/bin, basePath is app and the default is app/Server.
        String serverPath = (String) props.getOrDefault(TL_SERVER_PATH, basePath + TL_DEFAULT_PATH);
        if (!new File(serverPath).exists()) {
            // See if we can find the path elsewhere
            serverPath = basePath.getParent().toAbsolutePath() + TL_DEFAULT_PATH;
            if (!new File(serverPath).exists()) {
                throw new IllegalStateException("Server process not found, cannot run instance.");
            }
        }
        Path path = Paths.get(serverPath);
        // toRealPath resolves links and relative segments into the real folder in which the jar
        // search runs.
        return path.toRealPath().toFile();
    }

    private void printHttpsResponse(HttpURLConnection con) {
        // Print response code
        try {
            logger.info("Response Code : {}", con.getResponseCode());
        } catch (IOException e) {
            // Something is wrong if we hit this exception. Print out stack trace to aid in debugging.
            e.printStackTrace();
        }
    }

    /**
     * getInputStream throws for an error status, so a failed shutdown call ends in the printed
     * stack trace rather than logged content; each line of a successful body is logged at debug
     * level.
     */
    private void printContent(HttpURLConnection con) {
        try {
            logger.info("****** Content of the URL ********");
            BufferedReader br
                    = new BufferedReader(
                            new InputStreamReader(con.getInputStream()));

            String input;

            while ((input = br.readLine()) != null) {
                logger.debug(input);
            }
            br.close();

        } catch (IOException e) {
            // Something went wrong here. Print out stack trace to aid in debugging.
            e.printStackTrace();
        }
    }

    private void printHttpsCert(HttpsURLConnection con) {
        logger.info("****** Content of the SSL Connection ********");
        try {
            logger.info("Cipher Suite : {}", con.getCipherSuite());
            logger.info("\n");
            // getServerCertificates throws SSLPeerUnverifiedException unless the handshake in
            // shutdown has completed.
            Certificate[] certs = con.getServerCertificates();
            for (Certificate cert : certs) {
                printCertificate(cert);
            }
        } catch (SSLPeerUnverifiedException e) {
            // Something is wrong here. Print out the stack trace to aid in debugging.
            e.printStackTrace();
        }
    }

    private void printCertificate(Certificate cert) {
        logger.info("Cert Class : {}", cert.getClass().getName());
        logger.info("Cert Type : {}", cert.getType());
        // Type and public key metadata are logged at info; the full certificate text goes only to
        // debug.
        logger.info("Cert Hash Code : {}", cert.hashCode());
        logger.info("Cert Public Key Algorithm : {}", cert.getPublicKey().getAlgorithm());
        logger.info("Cert Public Key Format : {}", cert.getPublicKey().getFormat());
        logger.info("\n");
        logger.debug("{}", cert);
        logger.debug("\n");
    }

    private void printKeystore(KeyStore keyStore, char[] password) throws KeyStoreException {
        logger.info("****** Content of the keyStore ********");

        Enumeration<String> aliasesEnum = keyStore.aliases();
        while (aliasesEnum.hasMoreElements()) {

            String alias = aliasesEnum.nextElement();
            logger.info("alias : {}", alias);

            // An alias holds either a trusted certificate or a key entry; for a key entry the key
            // is recovered with the keystore password, and the first certificate of its chain is
            // printed.
            if (keyStore.isCertificateEntry(alias)) {
                printCertificate(keyStore.getCertificate(alias));
            }

            if (keyStore.isKeyEntry(alias)) {
                try {
                    printKey(keyStore.getKey(alias, password));
                    printCertificate(keyStore.getCertificate(alias));
                } catch (NoSuchAlgorithmException | UnrecoverableKeyException e) {
                    // Something went wrong here. Print out stack trace to aid in debugging.
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * Logs only the key's class, hash, algorithm and format, not its encoded bytes.
     */
    private void printKey(Key key) {
        logger.info("Key Class : {}", key.getClass().getName());
        logger.info("Key Hash Code : {}", key.hashCode());
        logger.info("Key Algorithm : {}", key.getAlgorithm());
        logger.info("Key Format : {}", key.getFormat());
        logger.info("\n");
        logger.debug("\n");
    }

    /**
     * Inner class, so each instance is tied to the InstanceRunner that created it; run and
     * shutdown construct it through their implicit outer reference.
     */
    public class InstanceState {

        String errorMsg;

        public String getErrorMsg() {
            return errorMsg;
        }

        public boolean isRunning() {
            return isRunning;
        }
        boolean isRunning = false;

        /**
         * errorMsg stays null only for an empty Optional; run and shutdown both pass Optional.of,
         * so they always set it.
         */
        public InstanceState(boolean isRunning, Optional<String> errorMsg) {
            this.isRunning = isRunning;
            if (errorMsg.isPresent()) {
                this.errorMsg = errorMsg.get();
            }
        }
    }
}
