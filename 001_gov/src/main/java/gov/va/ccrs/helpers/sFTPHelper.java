package gov.va.ccrs.helpers;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import gov.va.ccrs.interfaces.executor.CcrsConfigProperties;

import java.io.File;

import org.apache.log4j.Level;

/**
 * Purpose: To download the files of the CCRA drop site over SFTP into the target folder.
 * Settings (sftpHost, sftpPort, sftpUser, sftpPassword, sftpFolder, targetFolder) come from
 * config.properties, or from the config object once one was given.
 */
public class sFTPHelper {
	
	private static CcrsConfigProperties confObject = null;
	
	private static String getSetting(String name) throws Exception {
		return (confObject != null) ? (String) confObject.getProperty(name) : PropertiesHelper.getProperty(name);
	}
	
	/**
	 * Downloads every file of the drop-site folder into targetFolder, creating that folder if
	 * needed.
	 */
	public static void getsFTPFiles() throws JSchException, SftpException, Exception {
		File targetFolder = new File(getSetting("targetFolder"));
		targetFolder.mkdirs();
		
		Session session = new JSch().getSession(getSetting("sftpUser"), getSetting("sftpHost"), Integer.parseInt(getSetting("sftpPort")));
		session.setPassword(getSetting("sftpPassword"));
		session.setConfig("StrictHostKeyChecking", "no");
		ChannelSftp channel = null;
		
		try {
			session.connect();
			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect();
			channel.cd(getSetting("sftpFolder"));
			
			for (ChannelSftp.LsEntry entry : channel.ls(".")) {
				if (!entry.getAttrs().isDir()) {
					channel.get(entry.getFilename(), new File(targetFolder, entry.getFilename()).getPath());
					LogHelper.Log(Level.INFO, "Downloaded from drop site: " + entry.getFilename());
				}
			}
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
			session.disconnect();
		}
	}
	
	public static void withConfigObject(CcrsConfigProperties conf) {
		// A null conf leaves the current settings in place.
		if (conf != null) {
			confObject = conf;
		}
	}
}
