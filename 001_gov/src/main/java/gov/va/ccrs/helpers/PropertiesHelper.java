package gov.va.ccrs.helpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Properties;

import org.apache.log4j.Level;

/**
 * @Description This class consists helper methods on properties file
 * 
 */
public class PropertiesHelper {

    private static final String PROPERTY_FILE_NAME = "config.properties";

    /**
     * Loaded on the first getProperty call and reused after that.
     */
    private static Properties prop;

    private static void loadProperties() throws Exception {

        InputStream input = null;

        try {

            input = PropertiesHelper.class.getClassLoader().getResourceAsStream(PROPERTY_FILE_NAME);

            // A config.properties on the classpath takes precedence. The file next to the jar is
            // read only when the classpath has none.
            if (input == null) {
                loadPropertiesFromJarPath();
            } else{
                //load a properties file from class path, inside static method
                prop = new Properties();
                prop.load(input);
            }

        } catch (IOException ex) {
            // Nothing is kept from a failed load, so the next getProperty call tries again.
            prop = null;
            // The original IOException is not attached as the cause.
            throw new Exception("Configuration File Not found");
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LogHelper.Log(Level.ERROR, e);
                }
            }
        }

    }
    
    /**
     * This method loads the properties file from same location where the jar is located
     * @throws IOException
     * @throws URISyntaxException
     */
    private static void loadPropertiesFromJarPath() throws IOException, URISyntaxException {
       
        prop = new Properties();

        //Fetch the path of the jar
        String jarPath = PropertiesHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
        
        //Strip the jar name to get the parent folder
        int lastSlashIndex = jarPath.lastIndexOf("/");
        // Keeps everything before the last slash, so /a/b/app.jar gives /a/b.
        String parentFolder = jarPath.substring(0, lastSlashIndex);

        //Construct the path to the properties file with Jar's path
        String propertiesLocation = parentFolder+"/"+PROPERTY_FILE_NAME;
        
        //Load the properties file from the Constructed path
        FileInputStream file = new FileInputStream(propertiesLocation);
        try {
            prop.load(file);
        } finally {
            file.close();
        }
        
    }
    
    public static String getProperty(String propertyName) throws Exception {
        if (prop == null) {
            loadProperties();
        }
        // Returns null for a key that is not present in the file.
        return prop.getProperty(propertyName);
    }
}
