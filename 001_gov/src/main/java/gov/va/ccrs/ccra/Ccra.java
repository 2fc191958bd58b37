/*
 * Reads CCRA referral batches from a folder, checks each referral and stores the new ones in the
 * database through Hibernate. The constructor passes the optional config object to the helpers,
 * loads the connection properties and opens one session, and it builds the JSON parser.
 * processCCRA then runs the steps in a fixed order: download over SFTP, read the folder settings,
 * unzip the archives, then parse and save each JSON file. The session and its factory are shared
 * by every database call and are closed when processCCRA ends, so each instance runs one batch.
 */
package gov.va.ccrs.ccra;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import gov.va.ccrs.entities.ccra.Referral;
import gov.va.ccrs.entities.custom.CCRAJSon;
import gov.va.ccrs.helpers.CompressionHelper;
import gov.va.ccrs.helpers.LogHelper;
import gov.va.ccrs.helpers.TextFileHelper;
import gov.va.ccrs.helpers.sFTPHelper;
import gov.va.ccrs.interfaces.executor.CcrsConfigProperties;
import gov.va.ccrs.interfaces.executor.exception.CcrsInterfaceExecutionException;
import gov.va.ccrs.typeAdapters.CCRAJSonTypeAdapter;

import java.beans.IntrospectionException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.apache.log4j.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

/**
 * Class provides methods to pull CCRA referrals from 3rd party,
 * and store in CCRS database.
 * 
 */
public class Ccra {
	
	// Private fields
	private String _targetFolder;
	/**
	 * Extension of the compressed files to unzip; null until getTargetFolder runs, so
	 * createFileNameFilter can only be used after that.
	 */
	private String _fileExt;
	private SessionFactory _sessionFactory;
	/**
	 * Opened once in the constructor and used by isDuplicate and saveReferral; closed and set back
	 * to null by processCCRA.
	 */
	private Session _session = null;
	private Gson _gson = null;
	private static final String DB_PROP_NAME = "application.properties";
	private CcrsConfigProperties conf = null;
	
	// Constants
	private static final int TX_TIMEOUT = 5 * 60; // 5 minutes in seconds
	/**
	 * Set by isValidReferral to the reason for the latest failed check, and read by processFile to
	 * build its error; it is reset to null at the start of each check.
	 */
	private String validationMessage = null;
	
	// Constructor 
	/***
	 * @param env
	 * @throws FileNotFoundException
	 * @throws Exception
	 */
	public Ccra(String env, String argDb, CcrsConfigProperties conf) throws FileNotFoundException, Exception {
		// First, inject configuration object, if any.
		if (conf != null) {
			// The helpers get the same config object, so they read their settings from it and not
			// from their own files.
			LogHelper.Log(Level.INFO, "Injecting config object to CCRA batch.");
			this.conf = conf;
			TextFileHelper.withConfigObject(conf);
			CompressionHelper.withConfigObject(conf);
			sFTPHelper.withConfigObject(conf);
			LogHelper.Log(Level.INFO, "Config object injected.");
		}
		
		String path = this.getClass().getProtectionDomain().getCodeSource().getLocation().toExternalForm();
		
		// Some OS adds a --> "file:/" string to the lib path.
		// Need to trim it out.
		path = (path.startsWith("file:/")) ? new File(URI.create(path).resolve(".")).getPath() + File.separator : path;
		
		Properties dbConnectionProperties = new Properties();
		// The path is the folder of the code location as a file path, with its trailing separator.
		// For example, "file:/C:/app/lib/ccra.jar" becomes "C:\app\lib\" on Windows and
		// "file:/opt/app/lib/ccra.jar" becomes "/opt/app/lib/", so this looks for
		// "/opt/app/lib/application.properties".
		File file = new File(path + DB_PROP_NAME);
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		String workingDb = null;
		
		try {
			// Loading order is a classpath file named for the environment when there is no
			// external file and env is given, then the external file, then the packaged
			// application.properties. If the environment resource is missing, Properties.load gets
			// a null stream and fails, and the failure is wrapped by the generic catch below.
			if (!(file.exists()) && env != null) {
				dbConnectionProperties.load(classLoader.getResourceAsStream("application-" + env + ".properties"));
				LogHelper.Log(Level.INFO, "CCRA-Parent project's properties loaded.");
				// Only this branch can set workingDb, so a JNDI data source is used only with an
				// environment file that defines jndi-name.
				workingDb = dbConnectionProperties.getProperty("spring.datasource.jndi-name"); // Check if jndi-name is available;
			}
			else if (file.exists()) {
				FileInputStream input = new FileInputStream(file);
				try (input) {
					dbConnectionProperties.load(input);
				}
				LogHelper.Log(Level.INFO, "CCRA-External properties loaded.");
			}
			else {
				InputStream input = classLoader.getResourceAsStream("application.properties");
				
				if (input == null) {
					// Leads to the FileNotFoundException handler, which logs and throws the "No
					// database config" message.
					throw new FileNotFoundException();
				}
				else {
					try (input) {
						dbConnectionProperties.load(input);
					}
					LogHelper.Log(Level.INFO, "CCRA-Packaged properties loaded.");
				}
				
			}
			
			if (!dbConnectionProperties.isEmpty()) {
				LogHelper.Log(Level.INFO, "Db connection properties file loaded successfully.");
				
				// In case we specify the connection config in the server. (ex: tomcat)
				if (workingDb == null) {
					workingDb = dbConnectionProperties.getProperty("hibernate.connection.url") + ";databaseName=" 
							+ ((argDb != null && !argDb.equals("")) ? argDb : "ccrsdb");
					dbConnectionProperties.setProperty("hibernate.connection.url", workingDb);
				}
				else {
					dbConnectionProperties.setProperty("hibernate.connection.datasource", workingDb);
				}
				
				// The loaded properties are merged first and the mapping file
				// hibernate-ccra.cfg.xml is read next, before the factory is built.
				_sessionFactory = new Configuration()
						.mergeProperties(dbConnectionProperties)
						.configure("hibernate-ccra.cfg.xml")
						.buildSessionFactory();
			}
				
			_session = _sessionFactory.openSession();
			LogHelper.Log(Level.INFO, "CCRA-Hibernate session opened.");
			
			// Initialize JSon
			_gson = new GsonBuilder()
				.registerTypeAdapter(CCRAJSon.class, new CCRAJSonTypeAdapter())
				.setPrettyPrinting()
				.setVersion(1.0d)
				.enableComplexMapKeySerialization()
				.serializeNulls()
				.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
				.create();
			
		} catch (FileNotFoundException e) {
			LogHelper.Log(Level.ERROR, "No database config found for database properties file.");
			LogHelper.Log(Level.ERROR, e);
			throw new FileNotFoundException("No database config found for database properties file.");
		} catch (Exception e) {
			LogHelper.Log(Level.ERROR, "Exception occured while opening hibernate session in CCRA.");
			LogHelper.Log(Level.ERROR, e);
			// Any other failure, including a factory that was never built, is logged and rethrown
			// wrapped in a plain Exception.
			throw new Exception(e);
		}
	}
	
	private boolean isDuplicate(String referralNumber) {
		boolean isDuplicate = false;
		
		// Checks for the number with an equality criteria query on referralNumber; one or more
		// matching rows counts as a duplicate.
		CriteriaBuilder builder = _session.getCriteriaBuilder();
		CriteriaQuery<Referral> criteria = builder.createQuery(Referral.class);
		Root<Referral> referral = criteria.from(Referral.class);
		criteria.where(builder.equal(referral.get("referralNumber"), referralNumber));
		
		List<Referral> referralList = _session.createQuery(criteria).getResultList();
		
		if (referralList != null && referralList.size() > 0) {
			isDuplicate = true;
		}
		
		return isDuplicate;
	}

	/***
	 * Reads target folder, file path and compressed file extension from the configuration
	 * and creates the directories if they do not exist.
	 */
	private void getTargetFolder() throws Exception {
		// Only used to create the log directory at the end.
		String filePath = null;
		
		if (conf != null) {
			LogHelper.Log(Level.INFO, "CcrsConfigProperties captured in CCRA.");
			
			try {
				// With a config object the three settings come from its getProperty; the
				// reflection errors are turned into a plain Exception with the getter's message.
				_targetFolder = (String) conf.getProperty("targetFolder");
				filePath = (String) conf.getProperty("filePath");
				_fileExt = (String) conf.getProperty("CompressfileExt");
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
					| IntrospectionException e) {
				LogHelper.Log(Level.ERROR, e);
				throw new Exception("Failed to invoke getter method in CcrsConfigProperties." + e.getMessage());
			} catch (Exception ex) {
				LogHelper.Log(Level.ERROR, ex);
				throw new Exception(ex);
			}
		}
		else {
			Properties prop = new Properties();
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			LogHelper.Log(Level.INFO, "Loading config.properties");
			
			//try to load config.properties from classpath
			InputStream input = classLoader.getResourceAsStream("config.properties");
			
			//if not found in classpath, try to load it externally
			File file = new File("config.properties");
			
			try {
				if (input != null) {
					try (input) {
						prop.load(input);
					}
					LogHelper.Log(Level.INFO, "config.properties loaded from classpath.");
				}
				else if (file.exists()){
					FileInputStream inputExt = new FileInputStream(file);
					try (inputExt) {
						prop.load(inputExt);
					}
					LogHelper.Log(Level.INFO, "config.properties loaded externally.");
				}
				else {
					// No config file found; the catch below wraps this in another Exception.
					throw new Exception();
				}
				
				_targetFolder = prop.getProperty("targetFolder");
				filePath = prop.getProperty("filePath");
				_fileExt = prop.getProperty("CompressfileExt");
			} catch (IOException ex) {
				LogHelper.Log(Level.ERROR, ex);
				throw new IOException(ex);
			} catch (Exception ex) {
				LogHelper.Log(Level.ERROR, ex);
				throw new Exception(ex);
			}
		}
		
		File dir = new File(_targetFolder);
		
		// if the directory does not exist, create it
		if (!dir.exists()) {
			// mkdirs also creates any missing parent folders, and a failure stops the batch with
			// an IOException.
			if (!dir.mkdirs()) {
				LogHelper.Log(Level.INFO, "Failed to create SFTP/Logs directories: " + _targetFolder);
				throw new IOException("Failed to create SFTP/Logs directories: " + _targetFolder);
			}
			else {
				LogHelper.Log(Level.INFO, "SFTP directories created: " + _targetFolder);
			}
			
			// The filePath folder is created only inside this block, that is, when the target
			// folder did not exist yet.
			Path path = Paths.get(filePath);
			
			if(!Files.exists(path)) {
				LogHelper.Log(Level.INFO, "SFTP log directories created: " + filePath);
				Files.createDirectories(path);
			}
		}
	}
	
	private FilenameFilter createFileNameFilter() {
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File directory, String fileName) {
				// Plain suffix match, so "batch.gz" matches an extension of "gz" or ".gz".
				return fileName.endsWith(_fileExt);
			}
			
		};
		return filter;
	}
	
	private FilenameFilter createJsonFileNameFilter() {
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File directory, String fileName) {
				// Any name that ends in "json" matches, for example "a.json" as well as "ajson".
				return fileName.endsWith("json");
			}
		};
		return filter;
	}
	
	private void saveReferral(Referral referral) throws Exception {
		// Each referral is saved in its own transaction with a limit of 300 seconds. Referrals
		// committed before a later failure therefore remain stored.
		Transaction tx = _session.beginTransaction();
		_session.getTransaction().setTimeout(TX_TIMEOUT);
		
		try{
			_session.save(referral);
			tx.commit();
		}
		catch(RuntimeException e) {
			if(tx != null)
				tx.rollback();
			throw e;
		} catch (Exception ex) {
			ex.printStackTrace();
			tx.rollback();
			throw new Exception(ex);
		}
	}
	
	private CCRAJSon[] GetJsonArray(String fileNameNPath) throws JsonIOException, JsonSyntaxException, IOException, Exception {
		CCRAJSon[] jsonArr = null;
		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader(new FileReader(fileNameNPath));
			
			// An empty file, whose reader is not ready, or a missing parser gives a null result.
			// The caller then skips the file.
			if(reader.ready() && _gson != null) {
				jsonArr = _gson.fromJson(reader, CCRAJSon[].class);
			}
			return jsonArr;
		}
		catch(JsonSyntaxException e) {
			// Not an array; retry parsing the file as a single object
			try {
				if(reader != null) {
					reader.close();
				}
				
				reader = new BufferedReader(new FileReader(fileNameNPath));
				
				if(reader.ready() && _gson != null) {
					CCRAJSon jsonObj = _gson.fromJson(reader, CCRAJSon.class);
					jsonArr = new CCRAJSon[1];
					jsonArr[0] = jsonObj;
				}
				
				return jsonArr;								
			}
			 catch (JsonSyntaxException je) {
				LogHelper.Log(Level.ERROR, je);
				TextFileHelper.WriteText("Invalid JSON format. File cannot be parsed." + fileNameNPath);
				e.printStackTrace();
				// A file that is neither an array nor an object is written to the text log and
				// rethrown, and this stops processFiles.
				throw new JsonSyntaxException(je);
			}
		}
		catch (JsonIOException e) {
			LogHelper.Log(Level.ERROR, e);
			TextFileHelper.WriteText("Json file cannot be parsed." + fileNameNPath);
			e.printStackTrace();
			throw new JsonIOException(e);
		}
		catch (IOException e) {
			LogHelper.Log(Level.ERROR, e);
			TextFileHelper.WriteText("Error accessing JSON file." + fileNameNPath);
			e.printStackTrace();
			throw new IOException(e);
		}
		catch(NoSuchMethodError nsmf) {
			LogHelper.Log(Level.ERROR, nsmf.getMessage());
			TextFileHelper.WriteText("Error locating ORM method." + nsmf);
			nsmf.printStackTrace();
			throw new Exception("Error locating ORM method: " + nsmf);
		}
		finally {
			
			// Runs after either return as well, so the reader open at that point is always closed.
			if (reader != null) {
				reader.close();
			}			
		}
		
	}
	
	/**
	 * The checks run in order and stop at the first failure, which sets validationMessage and
	 * writes it to the text log.
	 */
	private boolean isValidReferral(Referral referral) throws IOException {
		boolean isValid = true;
		short referralNumberSize = 12;
		validationMessage = null;
		
		if (referral.getReferralNumber() == null || referral.getReferralNumber().length() == 0) {
			isValid = false;
			validationMessage = "Invalid referral number for submitted referral " + referral.getReferralNumber();
			TextFileHelper.WriteText(validationMessage);
		} else if (!referral.getReferralNumber().startsWith("VA") || referral.getReferralNumber().length() != referralNumberSize) {
			isValid = false;
			validationMessage = "Invalid referral number format for submitted referral " + referral.getReferralNumber();
			TextFileHelper.WriteText(validationMessage);
		}
		else if (referral.getPaymentAuthorityCode() == null || referral.getPaymentAuthorityCode().length() == 0) {
			isValid = false;
			validationMessage = "Payment Authority is REQUIRED for submitted referral " + referral.getReferralNumber();
			TextFileHelper.WriteText(validationMessage);
		}
		else if (referral.getReferralStatus() == null || referral.getReferralStatus().length() == 0) {
			isValid = false;
			validationMessage = "Referral with number: " + referral.getReferralNumber() + ", Status is a required field.";
			TextFileHelper.WriteText(validationMessage);
		}
		else if (referral.getReferralDate() == null) {
			isValid = false;
			validationMessage = "Referral with number: " + referral.getReferralNumber() + " a referral date is required";
			TextFileHelper.WriteText(validationMessage);
		}
		else if (referral.getReferralExpirationDate() == null) {
			isValid = false;
			validationMessage = "Referral with number: " + referral.getReferralNumber() + " a referral expiration date is required";
			TextFileHelper.WriteText(validationMessage);
		}
		else if (referral.getPatient() == null) {
			isValid = false;
			validationMessage = "Referral with number: " + referral.getReferralNumber() + " a patient is not associated with this referral";
			TextFileHelper.WriteText(validationMessage);
		}
		else if (referral.getPatient().getIcn() == null || referral.getPatient().getIcn().length() == 0) {
			isValid = false;
			validationMessage = "Referral with number: " + referral.getReferralNumber() + ", the Patient ICN is required";
			TextFileHelper.WriteText(validationMessage);
		}
		
		return isValid;
	}

	/**
	 * An empty name is ignored. Each CCRAJSon in the file is handled in turn, and the first error
	 * stops the rest of the file.
	 */
	private void processFile(String fileName) throws CcrsInterfaceExecutionException, Exception {
		if(fileName.length() > 0){
			
			CCRAJSon[] ccra = GetJsonArray(fileName);
			
			if(ccra != null) {
				for(int i = 0; i < ccra.length; i ++) { 
					Set<Referral> referrals = ccra[i].getReferrals();
					
					if (referrals == null || referrals.isEmpty()) {
						TextFileHelper.WriteText("No referrals found in file: " + fileName);
						LogHelper.Log(Level.WARN, "No referrals found in file: " + fileName);
						// Code 102 means an element with no referrals.
						throw new CcrsInterfaceExecutionException("No referrals found in file: " + fileName, 102);
					}
					
					short referralCount = 0;
					
					for (Referral referral : referrals) {
						if (isValidReferral(referral)) {
							// A number already in the database is skipped without error and does
							// not add to the count.
							if (isDuplicate(referral.getReferralNumber())) continue;
							saveReferral(referral);
							referralCount++;
							LogHelper.Log(Level.INFO, "Saved referral with number:" + referral.getReferralNumber());
						}
						else {
							TextFileHelper.WriteText("Invalid referral: " + validationMessage);
							LogHelper.Log(Level.WARN, "Invalid referral: " + validationMessage);
							System.out.println("Invalid referral: " + validationMessage );
							// Code 100: one invalid referral stops the whole batch, but referrals
							// saved before it stay committed.
							throw new CcrsInterfaceExecutionException("Invalid referral: " + validationMessage, 100);
						}
					}
					
					// Code 101: an element whose referrals were all duplicates. For example, three
					// referrals that are already stored leave the count at 0.
					if (referralCount == 0) {
						TextFileHelper.WriteText("No new referrals imported from file: " + fileName);
						LogHelper.Log(Level.WARN, "No new referrals imported from file: " + fileName);
						System.out.println("No new referrals added imported file: " + fileName );
						throw new CcrsInterfaceExecutionException("No new referrals imported from file: " + fileName, 101);
					}
				}
			}
		}
	}
	
	private boolean unZipFiles() throws IOException, Exception {
		boolean success = false;
		File dir = new File(_targetFolder);
		FilenameFilter filter = this.createFileNameFilter();
		
		// Unzips each file in the target folder that ends with _fileExt. Where the output goes
		// depends on CompressionHelper.
		for (File file : dir.listFiles(filter)) {
			CompressionHelper.gzUnzip(file.getPath());
		}
		
		return success;
	}
	
	private void processFiles() throws CcrsInterfaceExecutionException, Exception {
		File dir = new File(_targetFolder);
		FilenameFilter filter = this.createJsonFileNameFilter();
		
		// Every file ending in "json" is processed, in the order listFiles returns them, which is
		// not guaranteed. The first exception stops the remaining files.
		for (File file : dir.listFiles(filter)) {
			processFile(file.getPath());
		}
	}
	
	private void unZipNProcessFiles() throws CcrsInterfaceExecutionException, IOException, Exception {
		LogHelper.Log(Level.INFO, "CCRA-Getting target folder");
		// Must run first, because it sets _targetFolder and _fileExt, which the unzip and JSON
		// steps read.
		getTargetFolder();
		LogHelper.Log(Level.INFO, "CCRA-Unzipping files");
		unZipFiles();
		LogHelper.Log(Level.INFO, "CCRA-Processing downloaded files");
		processFiles();
		LogHelper.Log(Level.INFO, "CCRA-Processed");
	}

	/**
	 * Method that connects to sFTP drop site and download batch files if exist
	 * 
	 * @throws JSchException
	 * @throws SftpException
	 */
	private void getSFtpFiles() throws JSchException, SftpException, Exception {
		try {
			sFTPHelper.getsFTPFiles();
		} catch (Exception ex) {
			// Any download failure is wrapped, so processCCRA stops before any unzipping.
			throw new Exception(ex);
		}
	}
	
	/***
	 * Main method that orchestrate steps in download CCRA referrals.
	 * 
	 * @throws CcrsInterfaceExecutionException
	 * @throws Exception
	 */
	public void processCCRA() throws CcrsInterfaceExecutionException, Exception {
			
		try	{
			LogHelper.Log(Level.INFO, "Processing CCRA batch...");
			// Files are downloaded before getTargetFolder runs, so the download location is set by
			// sFTPHelper's own settings.
			getSFtpFiles();
			LogHelper.Log(Level.INFO, "Files downloaded successfully.");
			unZipNProcessFiles();
		} finally {
			// Close resources
			if (_session != null) {
				_session.close();
				_sessionFactory.close();
				_session = null;
				_sessionFactory = null;
			}
		}		
	}
	
}
