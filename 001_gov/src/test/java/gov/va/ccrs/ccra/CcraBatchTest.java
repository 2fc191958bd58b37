/*
 * End-to-end tests of CcraBatch. Each test gzips JSON referral files into a drop folder, serves it
 * with SftpDropSite on a free port, runs the batch as a separate JVM or through run with a
 * CcrsConfigProperties, then checks the result, the exception code and the Referral row count read
 * over JDBC. Codes checked: 0 as process exit, null from a successful run, 100 for an invalid
 * referral, 101 when no referral was new, 102 for an object without referrals, -1 for other
 * failures.
 */
package gov.va.ccrs.ccra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import gov.va.ccrs.interfaces.executor.CcrsConfigProperties;
import gov.va.ccrs.interfaces.executor.exception.CcrsInterfaceExecutionException;
import gov.va.ccrs.stubs.sftp.SftpDropSite;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CCRA batch jobs: files fetched from the SFTP stand-in, referrals stored through the SQL
 * Server stand-in (its databases under a temporary folder).
 */
class CcraBatchTest {

	@TempDir
	static Path dataDir;

	@BeforeAll
	static void useTemporaryDatabases() {
		// Set before any test runs so in-process runs and count() use this folder; the child JVM
		// gets the same value through -D.
		System.setProperty("sqlserver.dir", dataDir.toString());
	}

	@Test
	void consoleBatchStoresReferralsOfArrayAndSingleObjectFiles(@TempDir Path dir) throws Exception {
		Path drop = dir.resolve("drop");
		// Both accepted file shapes: an array holding one CCRA object with two referrals, and a
		// single object with one, so three rows are expected.
		gzip(drop.resolve("referrals.json.gz"), "[" + ccra(referral("VA0000000001"), referral("VA0000000002")) + "]");
		gzip(drop.resolve("single.json.gz"), ccra(referral("VA0000000003")));
		// Port 0 lets the server choose a free port, read back with getPort.
		SshServer sftp = SftpDropSite.start(0, drop, "ccra", "ccra");
		Properties config = new Properties();
		// The packaged config.properties is copied with only sftpPort changed; placing dir first
		// on the child's class path makes this copy win.
		config.load(CcraBatchTest.class.getResourceAsStream("/config.properties"));
		config.setProperty("sftpPort", String.valueOf(sftp.getPort()));
		try (OutputStream out = Files.newOutputStream(dir.resolve("config.properties"))) {
			config.store(out, null);
		}
		try {
			// As a user starts it: in its own folder, with that config.properties first on the class path.
			Process batch = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"-Dsqlserver.dir=" + dataDir, "-cp", dir + File.pathSeparator + System.getProperty("java.class.path"),
					CcraBatch.class.getName())
					.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("batch.log").toFile()).start();
			// Exit status 0 means the console run succeeded; its output and errors go to batch.log
			// for the check below.
			assertEquals(0, batch.waitFor());
		} finally {
			sftp.stop();
		}
		// The console run gets no database argument and stores into ccrsdb.
		assertEquals(3, count("ccrsdb"));
		// The application.properties beside the code location (the classes folder here) is found.
		assertTrue(Files.readString(dir.resolve("batch.log")).contains("CCRA-External properties loaded."));
		// The decompressed file lands under the child's working folder, dir.
		assertTrue(Files.exists(dir.resolve("ccra/files/single.json")));
	}

	@Test
	void secondRunSkipsStoredReferralsAndEndsWith101(@TempDir Path dir) throws Exception {
		String file = ccra(referral("VA0000000001"), referral("VA0000000002"));
		assertNull(runBatch(dir, "rerun", file));
		// The same names are written again, so the drop folder holds the same two referrals; both
		// are already stored, giving 101 with the count unchanged at 2.
		CcrsInterfaceExecutionException ex = assertThrows(CcrsInterfaceExecutionException.class, () -> runBatch(dir, "rerun", file));
		assertEquals(101, ex.getCode());
		assertTrue(ex.getMessage().startsWith("No new referrals imported from file"));
		assertEquals(2, count("rerun"));
	}

	@Test
	void invalidReferralStopsWith100AndIsLogged(@TempDir Path dir) throws Exception {
		JsonObject noIcn = referral("VA0000000001");
		// Only Icn is removed, so the adapter still attaches a Patient whose ICN is null; the
		// batch rejects that with 100.
		noIcn.getAsJsonObject("Patient").remove("Icn");
		CcrsInterfaceExecutionException ex = assertThrows(CcrsInterfaceExecutionException.class, () -> runBatch(dir, "invalid", ccra(noIcn)));
		assertEquals(100, ex.getCode());
		// conf points filePath at dir/logs, so the one log file there must hold the rejection
		// message.
		File[] logs = dir.resolve("logs").toFile().listFiles();
		assertEquals(1, logs.length);
		assertTrue(Files.readString(logs[0].toPath()).contains("Referral with number: VA0000000001, the Patient ICN is required"));
	}

	@Test
	void ccraObjectWithoutReferralsEndsWith102(@TempDir Path dir) throws Exception {
		CcrsInterfaceExecutionException ex = assertThrows(CcrsInterfaceExecutionException.class, () -> runBatch(dir, "empty", "{\"Referrals\": []}"));
		assertEquals(102, ex.getCode());
	}

	@Test
	void executorRunStoresInItsDatabaseAndGivesMinusOneForOtherFailures(@TempDir Path dir) throws Exception {
		// Two files, the first an array holding one CCRA object; run returns null and both
		// referrals are stored.
		assertNull(runBatch(dir, "executor", "[" + ccra(referral("VA0000000001")) + "]", ccra(referral("VA0000000002"))));
		assertEquals(2, count("executor"));
		CcrsInterfaceExecutionException ex = assertThrows(CcrsInterfaceExecutionException.class,
				() -> new CcraBatch().run(new String[] {"test"}, conf(dir, 1)));
		assertEquals(-1, ex.getCode());
	}

	@Test
	void referralValidationRules(@TempDir Path dir) throws Exception {
		// Each row names the field to change, the value to set or null to remove it, and the
		// message expected after "Invalid referral: "; "VA00000001" has 8 digits where the valid
		// numbers have 10.
		String[][] cases = {
				{"ReferralNumber", null, "Invalid referral number for submitted referral null"},
				{"ReferralNumber", "XX0000000001", "Invalid referral number format for submitted referral XX0000000001"},
				{"ReferralNumber", "VA00000001", "Invalid referral number format for submitted referral VA00000001"},
				{"PaymentAuthorityCode", "", "Payment Authority is REQUIRED for submitted referral VA0000000001"},
				{"ReferralStatus", null, "Referral with number: VA0000000001, Status is a required field."},
				{"ReferralDate", null, "Referral with number: VA0000000001 a referral date is required"},
				{"ReferralExpirationDate", null, "Referral with number: VA0000000001 a referral expiration date is required"},
				{"Patient", null, "Referral with number: VA0000000001 a patient is not associated with this referral"}};
		for (int i = 0; i < cases.length; i++) {
			JsonObject referral = referral("VA0000000001");
			if (cases[i][1] == null) {
				referral.remove(cases[i][0]);
			} else {
				referral.addProperty(cases[i][0], cases[i][1]);
			}
			// A fresh folder per case keeps drop files of earlier cases from being read again.
			Path caseDir = dir.resolve("case" + i);
			CcrsInterfaceExecutionException ex = assertThrows(CcrsInterfaceExecutionException.class, () -> runBatch(caseDir, "rules", ccra(referral)));
			assertEquals(100, ex.getCode());
			assertEquals("Invalid referral: " + cases[i][2], ex.getMessage());
		}
		// All cases share the rules database, and none left a row.
		assertEquals(0, count("rules"));
	}

	/** Puts the files on an SFTP stand-in and runs the batch the way the executor example does. */
	private static String runBatch(Path dir, String databaseName, String... files) throws Exception {
		for (int i = 0; i < files.length; i++) {
			gzip(dir.resolve("drop").resolve("ccra" + i + ".json.gz"), files[i]);
		}
		SshServer sftp = SftpDropSite.start(0, dir.resolve("drop"), "ccra", "secret");
		try {
			return new CcraBatch().run(new String[] {"test", databaseName}, conf(dir, sftp.getPort()));
		} finally {
			sftp.stop();
		}
	}

	/**
	 * Settings for an in-process run: targetFolder receives downloads, filePath holds the text
	 * log, and sftpFolder "/" is the root the drop folder is served as.
	 */
	private static CcrsConfigProperties conf(Path dir, int sftpPort) {
		CcrsConfigProperties conf = new CcrsConfigProperties();
		conf.setTargetFolder(dir.resolve("files").toString());
		conf.setFilePath(dir.resolve("logs").toString());
		conf.setFileName("ccra.txt");
		conf.setCompressfileExt(".gz");
		conf.setUncompressfileExt(".json");
		conf.setSftpHost("127.0.0.1");
		conf.setSftpPort(String.valueOf(sftpPort));
		conf.setSftpUser("ccra");
		conf.setSftpPassword("secret");
		conf.setSftpFolder("/");
		return conf;
	}

	/**
	 * A referral that passes every rule; tests change one field at a time.
	 */
	private static JsonObject referral(String number) {
		JsonObject referral = new JsonObject();
		referral.addProperty("ReferralNumber", number);
		referral.addProperty("PaymentAuthorityCode", "PA-18");
		referral.addProperty("ReferralStatus", "Accepted");
		referral.addProperty("ReferralDate", "2026-12-01");
		referral.addProperty("ReferralExpirationDate", "2027-06-01");
		JsonObject patient = new JsonObject();
		patient.addProperty("Icn", "1012345678V123456");
		referral.add("Patient", patient);
		return referral;
	}

	private static String ccra(JsonObject... referrals) {
		JsonArray array = new JsonArray();
		for (JsonObject referral : referrals) {
			array.add(referral);
		}
		JsonObject ccra = new JsonObject();
		ccra.add("Referrals", array);
		return ccra.toString();
	}

	private static void gzip(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(file))) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static int count(String databaseName) throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:sqlserver://127.0.0.1;databaseName=" + databaseName, "sa", "sa");
				ResultSet rows = conn.createStatement().executeQuery("SELECT COUNT(*) FROM Referral")) {
			rows.next();
			return rows.getInt(1);
		}
	}
}
