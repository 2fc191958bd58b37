/*
 * Stand-in for the CCRS interface executor, the host that runs CcraBatch as a plug-in: an example of
 * the host's part only. It builds a CcrsConfigProperties from its own executor.properties, has
 * application-<env>.properties on its classpath as the host would, and calls CcraBatch.run with
 * {env, databaseName}.
 */
package gov.va.ccrs.stubs.executor;

import gov.va.ccrs.ccra.CcraBatch;
import gov.va.ccrs.interfaces.executor.CcrsConfigProperties;
import gov.va.ccrs.interfaces.executor.exception.CcrsInterfaceExecutionException;

import java.io.InputStream;
import java.util.Properties;

public class CcrsExecutorExample {

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStream input = CcrsExecutorExample.class.getResourceAsStream("/executor.properties")) {
			settings.load(input);
		}
		CcrsConfigProperties conf = new CcrsConfigProperties();
		conf.setTargetFolder(settings.getProperty("targetFolder"));
		conf.setFilePath(settings.getProperty("filePath"));
		conf.setFileName(settings.getProperty("fileName"));
		conf.setCompressfileExt(settings.getProperty("CompressfileExt"));
		conf.setUncompressfileExt(settings.getProperty("UncompressfileExt"));
		conf.setSftpHost(settings.getProperty("sftpHost"));
		conf.setSftpPort(settings.getProperty("sftpPort"));
		conf.setSftpUser(settings.getProperty("sftpUser"));
		conf.setSftpPassword(settings.getProperty("sftpPassword"));
		conf.setSftpFolder(settings.getProperty("sftpFolder"));

		try {
			String result = new CcraBatch().run(new String[] {settings.getProperty("env"), settings.getProperty("databaseName")}, conf);
			System.out.println("CCRA interface finished: " + result);
		} catch (CcrsInterfaceExecutionException ex) {
			System.out.println("CCRA interface failed with code " + ex.getCode() + ": " + ex.getMessage());
		}
	}
}
