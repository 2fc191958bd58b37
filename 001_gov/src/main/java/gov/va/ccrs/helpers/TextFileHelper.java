package gov.va.ccrs.helpers;

import gov.va.ccrs.interfaces.executor.CcrsConfigProperties;

import java.beans.IntrospectionException;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Level;

/**
 * Purpose: To write text to a dated local text file.
 */
public class TextFileHelper {
  /**
   * All state is static and shared by every caller; each WriteText call updates it.
   */
  private static File _file;
  private static String _fileName = "";
  private static String _filePath = "";
  private static boolean _isNew = false;
  private static CcrsConfigProperties _confObject = null;

  /**
   * Purpose: Static initializer which reads configuration from the configuration file.
   */
  static {
    //if a ccrsconfigproperties object exists, execute the logic below. 
    if (null != _confObject) {

      try {
        _filePath = (String) _confObject.getProperty("filePath");
        _fileName = (String) _confObject.getProperty("fileName");
      } catch (IllegalAccessException
          | IllegalArgumentException
          | InvocationTargetException
          | IntrospectionException e) {
        e.printStackTrace();
      }
    } else { //if a config object doesn't exist, then execute the logic below.
        
      // _confObject is still null when this block runs, so settings come from config.properties;
      // withConfigObject can replace them afterwards.
      Properties prop = new Properties();
      InputStream input = null;
      ClassLoader classLoader = Thread
          .currentThread()
          .getContextClassLoader();

      try {
        String path = new sFTPHelper()
            .getClass()
            .getProtectionDomain()
            .getCodeSource()
            .getLocation()
            .toExternalForm();
        // Same folder extraction as in ReportHelper: "file:/C:/app/lib/ccrs.jar" gives
        // "C:\app\lib\" on Windows, "file:/opt/app/lib/ccrs.jar" gives "/opt/app/lib/".
        path = path.startsWith("file:/") ? new File(URI.create(path).resolve(".")).getPath()
            + File.separator : path;
        
        // Determine if the config file is next to the code source or on the classpath.
        if (new File(path + "config.properties").exists()) {
          // The properties file is in the same folder as the code source.
          input = new FileInputStream(path + "config.properties");
          prop.load(input);
        } else {
          // Otherwise the properties file is loaded from the classpath.
          input = classLoader.getResourceAsStream("config.properties");
          // If the resource is absent, the IOException handler below logs it and the settings
          // wait for withConfigObject.
          if (input == null) {
            throw new FileNotFoundException("config.properties");
          }
          prop.load(input);         
        }

        // Missing keys set these to null, and formatFileName then throws NullPointerException.
        _filePath = prop.getProperty("filePath");
        _fileName = prop.getProperty("fileName");
      } catch (IOException ex) {
        // On a read failure the path and name keep their empty defaults.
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
  }

  /**
   * Purpose: To format the file name appending today's date to the name. If today's date is already in the name, 
   *            it keeps the name unchanged.
   */
  private static void formatFileName() {
    String dateFormatted = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    //if the existing filename doesn't contain the current date, then sew the date with the filename and extension.
    if (!_fileName.contains(dateFormatted)) {
      // Assumes a four-character extension including the dot: "report.txt" becomes "report_" plus
      // the date plus ".txt". Names shorter than four characters throw
      // StringIndexOutOfBoundsException.
      // A date added on an earlier day is replaced, so a run that goes on past midnight
      // writes to the new day's file.
      String fileName = _fileName.substring(0, _fileName.length() - 4).replaceFirst("_\\d{4}-\\d{2}-\\d{2}$", "");
      String fileExt = _fileName.substring(_fileName.length() - 4);

      fileName = fileName.concat("_").concat(dateFormatted).concat(fileExt);

      _fileName = fileName;
    }
  }

  /**
   * Purpose: To create the folder in which the file will be saved, if the folder doesn't already exists.
   *             
   * @throws IOException       java IO Exception.
   */
  private static void createFolderIfDoesntExist() throws IOException {
    _file = new File(_filePath);

    if (!_file.exists()) {
      // mkdir creates only the last folder level, so parent folders must already exist.
      _file.mkdir();
    }
  }

  /**
   * Purpose: To create the file.
   *            
   * @throws IOException      java IO Exception.
   */
  private static void createFile() throws IOException {
    _file = new File(_filePath, _fileName);

    if (!_file.exists()) {
      _file.createNewFile();
      // _isNew decides whether writeText adds a separating line break.
      _isNew = true;
    } else {
      _isNew = false;
    }
  }

  /**
   * Purpose: To write the text to the end of the file.
   * 
   * @param text             text to be written.
   * @throws IOException     java IO exception.
   */
  private static void writeText(String
                                text) throws IOException {

    // Opened in append mode so earlier entries are kept.
    try (FileWriter fileWriter = new FileWriter(_file.getAbsoluteFile(), true);
        BufferedWriter buffWriter = new BufferedWriter(fileWriter)) {

      //if the file already exists, add a new line to separate this entry from the previous ones.
      if (!_isNew) {
        buffWriter.newLine();
      }

      buffWriter.write(new SimpleDateFormat("MM-dd-yyyy HH:mm:ss")    //format to be MM-dd-yyyy HH:mm:ss
          .format(new Date())
          .concat(": ")
          .concat(text));
    } catch (IOException ex) {
      throw ex;
    }
  }

  /**
   * Purpose: Public static method to write.
   * 
   * @param text              text to be written.
   * @throws IOException      java IO exception.
   */
  public static void WriteText(String text) throws IOException {
    try {
      // The name is dated before the file is created, and the folder made before the file, since
      // each step uses the previous one's result.
      formatFileName();
      createFolderIfDoesntExist();
      createFile();
      writeText(text);
    } catch (IOException ex) {
      LogHelper.Log(Level.ERROR, ex);
      throw new IOException(ex);
    }
  }

  /**
   * Purpose: To load a CcrsConfigProperties object into the TextFileHelper object.
   * @param conf  CcrsConfigProperties object to load.
   */
  public static void withConfigObject(CcrsConfigProperties conf) throws Exception {
    // A null conf leaves the current settings unchanged.
    if (conf != null) {
      try {
        // Both properties must hold String values, or the cast throws ClassCastException, which
        // the generic handler below wraps.
        _filePath = (String) conf.getProperty("filePath");
        _fileName = (String) conf.getProperty("fileName");
      } catch (IllegalAccessException 
          | IllegalArgumentException 
          | InvocationTargetException 
          | IntrospectionException e) {
        
        LogHelper.Log(Level.ERROR, e);
        throw new Exception("Failed to invoke getter method in CcrsConfigProperties." + e.getMessage());
      } catch (Exception ex) {
        LogHelper.Log(Level.ERROR, ex);
        throw new Exception(ex);
      }
    }
  }
}
