/*
 * Tests three helpers against files under @TempDir folders: DBUtil.getReport writing rows of a
 * stored procedure to a dated text file, TextFileHelper.WriteText moving an earlier day's log name
 * to today's, and CompressionHelper.unZip extracting an archive. Each test points its helper at
 * the test's folder first, through the sqlserver.dir property or a CcrsConfigProperties passed to
 * withConfigObject.
 */
package gov.va.ccrs.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.va.ccrs.interfaces.executor.CcrsConfigProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class HelpersTest {

	/** Body of the procedure [dbo].[ReferralReport] made in H2 for the report test. */
	public static ResultSet referralReport(Connection conn) throws SQLException {
		// Two rows, the second with a NULL status; the expected lines "VA0000000001Accepted" and
		// "VA0000000002" show getReport joining columns without a separator and writing null as
		// nothing.
		return conn.createStatement().executeQuery("SELECT 'VA0000000001' AS number, 'Accepted' AS status UNION ALL SELECT 'VA0000000002', NULL");
	}

	@Test
	void reportWritesOneLinePerRowOfTheProcedure(@TempDir Path dir) throws Exception {
		System.setProperty("sqlserver.dir", dir.toString());
		try (Connection conn = DBUtil.getSQLConnection(); Statement statement = conn.createStatement()) {
			// CREATE ALIAS binds the procedure name to the static method above, so calling the
			// procedure runs referralReport.
			statement.execute("CREATE ALIAS [dbo].[ReferralReport] FOR '" + HelpersTest.class.getName() + ".referralReport'");
		}
		// Created beforehand, as getReport writes its file into this folder.
		Files.createDirectories(Paths.get(PropertiesHelper.getProperty("filePath")));

		DBUtil.getReport("ReferralReport", "reportFileName");

		Path report = Paths.get(PropertiesHelper.getProperty("filePath"), "report_" + new SimpleDateFormat("MMddyyyy").format(new Date()) + ".txt");
		assertEquals(List.of("VA0000000001Accepted", "VA0000000002"), Files.readAllLines(report));
		// getReport leaves no connection open: this one is the only session.
		try (Connection conn = DBUtil.getSQLConnection();
				ResultSet sessions = conn.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
			sessions.next();
			// One session means getReport closed every connection it opened.
			assertEquals(1, sessions.getInt(1));
		}
	}

	@Test
	void textLogNamedOnAnEarlierDayMovesToTodaysFile(@TempDir Path dir) throws Exception {
		CcrsConfigProperties conf = new CcrsConfigProperties();
		conf.setFilePath(dir.toString());
		// The name as an earlier day's write left it in a run that goes on past midnight.
		conf.setFileName("ccra_2026-01-01.txt");
		TextFileHelper.withConfigObject(conf);

		TextFileHelper.WriteText("next day");

		// The new name carries today's date, so WriteText replaced the earlier date in the
		// configured name.
		assertTrue(Files.exists(dir.resolve("ccra_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt")));
	}

	@Test
	void unZipWritesTheFirstEntryUnderTheUncompressedName(@TempDir Path dir) throws Exception {
		CcrsConfigProperties conf = new CcrsConfigProperties();
		conf.setCompressfileExt(".zip");
		conf.setUncompressfileExt(".json");
		CompressionHelper.withConfigObject(conf);
		Path zip = dir.resolve("referrals.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("referrals.json"));
			out.write("{\"Referrals\": []}".getBytes());
		}

		CompressionHelper.unZip(zip.toString());

		// The entry's text is written beside the archive with .zip swapped for .json.
		assertEquals("{\"Referrals\": []}", Files.readString(dir.resolve("referrals.json")));
	}
}
