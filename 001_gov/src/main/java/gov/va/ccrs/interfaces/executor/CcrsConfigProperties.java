/*
 * Plain bean of ten string settings, all null until set. Readers such as sFTPHelper ask for a
 * value by property name through getProperty, which finds the getter by JavaBeans introspection
 * rather than a switch, so a new setting needs only a field with a standard getter and setter
 * pair. Values stay strings: sFTPHelper parses sftpPort with Integer.parseInt, so a non-numeric
 * port fails there, not here.
 */
package gov.va.ccrs.interfaces.executor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;

/**
 * Settings that the CCRS interface executor hands to the interface it runs, in place of
 * config.properties.
 */
public class CcrsConfigProperties {
	
	private String targetFolder;
	private String filePath;
	private String fileName;
	private String compressfileExt;
	private String uncompressfileExt;
	/**
	 * Host, port, user and password open the sFTPHelper session; sftpFolder is the remote folder
	 * it changes into before listing.
	 */
	private String sftpHost;
	private String sftpPort;
	private String sftpUser;
	private String sftpPassword;
	private String sftpFolder;
	
	/**
	 * Returns the value of the named property through its getter, e.g. "targetFolder" or
	 * "CompressfileExt".
	 */
	public Object getProperty(String name) throws IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, IntrospectionException {
		// The two-argument PropertyDescriptor capitalizes the first letter and needs both a getter
		// and a setter, so "targetFolder" and "TargetFolder" both call getTargetFolder; an unknown
		// name throws IntrospectionException and an unset field gives null.
		return new PropertyDescriptor(name, getClass()).getReadMethod().invoke(this);
	}
	
	public String getTargetFolder() {
		return targetFolder;
	}
	
	public void setTargetFolder(String targetFolder) {
		this.targetFolder = targetFolder;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public String getCompressfileExt() {
		return compressfileExt;
	}
	
	public void setCompressfileExt(String compressfileExt) {
		this.compressfileExt = compressfileExt;
	}
	
	public String getUncompressfileExt() {
		return uncompressfileExt;
	}
	
	public void setUncompressfileExt(String uncompressfileExt) {
		this.uncompressfileExt = uncompressfileExt;
	}
	
	public String getSftpHost() {
		return sftpHost;
	}
	
	public void setSftpHost(String sftpHost) {
		this.sftpHost = sftpHost;
	}
	
	public String getSftpPort() {
		return sftpPort;
	}
	
	public void setSftpPort(String sftpPort) {
		this.sftpPort = sftpPort;
	}
	
	public String getSftpUser() {
		return sftpUser;
	}
	
	public void setSftpUser(String sftpUser) {
		this.sftpUser = sftpUser;
	}
	
	public String getSftpPassword() {
		return sftpPassword;
	}
	
	public void setSftpPassword(String sftpPassword) {
		this.sftpPassword = sftpPassword;
	}
	
	public String getSftpFolder() {
		return sftpFolder;
	}
	
	public void setSftpFolder(String sftpFolder) {
		this.sftpFolder = sftpFolder;
	}
}
