/*
 * Decompresses a single .gz or .zip file into a file whose name swaps the compressed extension for
 * the uncompressed one. Both extensions are read from config.properties once, when the class
 * loads, and withConfigObject can later replace them from a CcrsConfigProperties object. gzUnzip
 * and unZip both build the output name through formatOutputFileName, copy data in 1024-byte
 * chunks, and log then rethrow failures.
 */
package gov.va.ccrs.helpers;

import gov.va.ccrs.interfaces.executor.CcrsConfigProperties;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Level;

public class CompressionHelper {
	
	private static String _fileExt;
	private static String _unzipFileExt;
	private static CcrsConfigProperties confObject = null; 
	
	static{
		Properties prop = new Properties();
		InputStream input = null;

		try {

			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			// Finds the directory holding sFTPHelper's code, so a config.properties placed next to
			// it is used before the classpath copy.
			String path = new sFTPHelper().getClass().getProtectionDomain().getCodeSource().getLocation().toExternalForm();
			// Keeps only the directory of a "file:/" location as a file path, e.g. "file:/C:/app/lib/ccrs.jar"
			// becomes "C:\app\lib\" on Windows and "file:/opt/app/lib/ccrs.jar" becomes "/opt/app/lib/";
			// other URL forms pass through unchanged.
			path = (path.startsWith("file:/"))? new File(URI.create(path).resolve(".")).getPath() + File.separator : path;
			
			if (new File(path + "config.properties").exists()) {
				input = new FileInputStream(path + "config.properties");
				prop.load(input);
			} else {
				input = classLoader.getResourceAsStream("config.properties");
				if (input == null) {
					throw new FileNotFoundException("config.properties");
				}
				prop.load(input);
			}
			_fileExt = prop.getProperty("CompressfileExt");
			_unzipFileExt = prop.getProperty("UncompressfileExt");
		} catch (IOException ex) {
			// A missing or unreadable file is only logged, so both extensions stay null until
			// withConfigObject sets them.
			LogHelper.Log(Level.ERROR, ex);
		} finally {
		    if (input != null) {
		        try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
		}
	}
	
	/**
	 * Cuts _fileExt.length() characters without checking the suffix. For example, with ".gz" and
	 * ".txt", "data.txt.gz" becomes "data.txt" and "data.gz" becomes "data.txt".
	 */
	private static String formatOutputFileName(String fileName){
		String outputFileName = fileName;
        // Remove the compressed file extension
        outputFileName = outputFileName.substring(0, fileName.length() - _fileExt.length());
        // Append the uncompressed file extension if it is missing
        if (!outputFileName.endsWith(_unzipFileExt)) {
        	outputFileName = outputFileName.concat(_unzipFileExt);
        }
        return outputFileName;
	}
	
	/** Uncompresses the .gz file. **/
	public static void gzUnzip(String fileName) throws IOException, Exception {
		byte[] buffer = new byte[1024];
		String outputFileName = formatOutputFileName(fileName);
		//Extract the gzip file.
		try (FileInputStream in = new FileInputStream(fileName);
				GZIPInputStream gzip = new GZIPInputStream(in);
				FileOutputStream out = new FileOutputStream(outputFileName)) {
			int len;
			// read returns -1 at the end of the stream, and only the len bytes actually filled are
			// written.
			while ((len = gzip.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		} catch (IOException ex) { 
			LogHelper.Log(Level.ERROR, ex);
			// The original exception is kept as the cause, so the new message is the original's
			// toString().
			throw new IOException(ex);
		} catch (Exception ex){
			LogHelper.Log(Level.ERROR, ex);
			throw new Exception(ex);
		}
	}

	/**
	 * Uncompresses the zip file
	 * 
	 **/
	public static void unZip(String fileName) throws IOException {
		byte[] buffer = new byte[1024];
		String outputFileName = formatOutputFileName(fileName);
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(fileName));
				FileOutputStream out = new FileOutputStream(outputFileName)) {
			// Position the stream at the first entry before reading
			if (zip.getNextEntry() != null) {
				// Only the first entry is extracted and any later entries are ignored. The output
				// file is opened before this check, so an empty archive still leaves an empty
				// output file.
				int len;
				while ((len = zip.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
			}
		} catch (IOException ex) {
			// Failures are logged and rethrown, as in gzUnzip.
			LogHelper.Log(Level.ERROR, ex);
			throw new IOException(ex);
		}
	}
	
	public static void withConfigObject(CcrsConfigProperties conf) throws Exception{
		// The object is stored even when null, and a null argument leaves both extensions
		// unchanged.
		confObject = conf;
		if (confObject != null ){
			try {
				LogHelper.Log(Level.INFO, "Config object loaded in Compression Helper.");
				// Overrides the values loaded at class initialisation. The casts expect
				// getProperty to return Strings for these keys.
				_fileExt = (String) confObject.getProperty("CompressfileExt");
				_unzipFileExt = (String) confObject.getProperty("UncompressfileExt");
				
			} catch (IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | IntrospectionException e) {
				LogHelper.Log(Level.ERROR, e);
				throw new Exception("Failed to invoke getter method in CcrsConfigProperties." + e.getMessage() );
				
			} catch (Exception ex){
				LogHelper.Log(Level.ERROR, ex);
				throw new Exception(ex);
			} 
		}
	}
}
