package com.bellatro.star;

import static com.relevantcodes.extentreports.LogStatus.FAIL;
import static com.relevantcodes.extentreports.LogStatus.INFO;

import com.codoid.products.exception.FilloException;
import com.relevantcodes.extentreports.ExtentReports;
import com.relevantcodes.extentreports.ExtentTest;
import com.relevantcodes.extentreports.LogStatus;
import com.bellatro.star.utils.ExcelJsonUtil;
import com.bellatro.star.utils.JavaUtil;
import com.bellatro.star.utils.ReportUtil;

import io.github.bonigarcia.wdm.FirefoxDriverManager;
import io.github.bonigarcia.wdm.PhantomJsDriverManager;
import io.github.bonigarcia.wdm.WebDriverManager;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertiesConfigurationLayout;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.interactions.Action;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.testng.Assert;
import org.testng.asserts.SoftAssert;

@SuppressWarnings("unused")

public class CommonLibrary{
	
	//Variables	
	public WebDriver driver;
	public String locatorFileName;
	public static Logger Log;	
	public Properties configData;
	public Properties globalConfigData;	
	public WebDriverWait wait;
	public SoftAssert softAssert;
	public JavaUtil javaUtil = new JavaUtil(this);
	public ReportUtil reportUtil = new ReportUtil(this);
	/**
	 * Field initializers run in declaration order before the constructor body, so javaUtil exists
	 * when it is handed to ExcelJsonUtil. All three helpers receive this before global
	 * configuration has been loaded.
	 */
	public ExcelJsonUtil exJsonUtil = new ExcelJsonUtil(this, javaUtil);
	
	// ========================================================================================
	// Constructor, Getter and Setter methods
	// ========================================================================================

	public CommonLibrary() {
		// Order matters: the JSON object and logger are set up before global config is read.
		// Nearly every method reads global config, so it must be loaded here. configData is not
		// loaded; call setConfigurationFile before getConfigValue or setLocatorFileName.
		setJsonObject();
		setLog();
		setGlobalConfigurationValue("config", "global-config");
	}

	public void setDriver(WebDriver driver) {
		this.driver = driver;
	}

	public WebDriver getDriver() {
		return this.driver;
	}
	
	public void setLocatorFileName(String locatorKey) {
		// Takes a key into configData, not a file name, so setConfigurationFile must run first.
		this.locatorFileName = getConfigValue(locatorKey);
	}

	public String getLocatorFileName() {
		return this.locatorFileName;
	}
	
	/**
	 * This method is used to set the record to the config file with mentioned key & value
	 * 
	 * @param filename
	 * @param key
	 * @param value
	 */
	public void setConfigValue(String filename, String key, String value) {
		String filePath = System.getProperty("user.dir") + "/" + getGlobalConfigurationValue("configPath") + "/" + filename + ".properties";
		File file = new File(filePath);
		PropertiesConfiguration config = new PropertiesConfiguration();
		PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout(config);
		try {
			// The layout object keeps the file's comments and blank lines so the save below
			// rewrites the file with only this key changed. If loading fails, the error is
			// printed and the file is left as it is.
			layout.load(new InputStreamReader(new FileInputStream(file)));
		} catch (ConfigurationException | FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		config.setProperty(key, value);
		try {
			// false means overwrite, not append; the whole file is rewritten from the layout.
			layout.save(new FileWriter(filePath, false));
		} catch (ConfigurationException | IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method is used to get the value from config file with mentioned key
	 * 
	 * @param inputKey
	 * @return
	 */
	public String getConfigValue(String inputKey) {
		return this.configData.getProperty(inputKey);
	}
	/**
	 * This method is used to assign the global configuration data to object
	 * 
	 * @param configfolder
	 * @param fileNamewithoutExt
	 */
	public void setGlobalConfigurationValue(String configfolder, String fileNamewithoutExt) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(new File(System.getProperty("user.dir") + "/" + configfolder + "/" + fileNamewithoutExt + ".properties"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		globalConfigData = new Properties();
		try {
			// If the file is missing, in stays null and Properties.load throws
			// NullPointerException. This catch does not handle that, so it escapes the
			// constructor.
			globalConfigData.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * This method is used to get the value from global configuration data
	 * 
	 * @param requiredKey
	 * @return
	 */
	public String getGlobalConfigurationValue(String requiredKey) {
		return this.globalConfigData.getProperty(requiredKey);
	}
	
	/**
	 * This method is used to set Logger instance
	 */
	public void setLog() {
		// Log is static, so each new instance replaces the logger for every instance. It is named
		// after the runtime subclass, not CommonLibrary.
		Log = LogManager.getLogger(this.getClass().getName());
	}

	/**
	 * This method is used to get Logger instance
	 * 
	 */
	public Logger getLog() {
		return Log;
	}
	// ========================================================================================
	// JavaUtil methods
	// ========================================================================================
	
	/**
	 * This method is used to flatten the list of string array to single list of string elements
	 * 
	 * @param listOfStrings
	 * @return
	 */
	public List<String> flattenStringList(List<String> listOfStrings) {
		return javaUtil.flattenStringList(listOfStrings);
	}

	/**
	 * This method is used to flatten the list to single list of integer elements
	 * 
	 * @param integerList
	 * @return
	 */
	public List<Integer> flattenIntegerList(List<Integer> integerList) {
		return javaUtil.flattenIntegerList(integerList);
	}

	/**
	 * This method is used to convert string to integer			
	 * 
	 * @param elementToConvert
	 * @return
	 */
	public int convertStringToInteger(String elementToConvert) {
		return javaUtil.convertStringToInteger(elementToConvert);
	}

	/**
	 * This method is used to get the current time
	 * 
	 * @return
	 */
	public String getCurrentTime() {
		return javaUtil.getCurrentTime();
	}

	/**
	 * This method is used to get the random string with given alphabets
	 * 
	 * @param alphabets
	 * @return
	 */
	public String getRandomString(String alphabets) {
		return javaUtil.getRandomString(alphabets);
	}
	/**
	 * This method is used to get a randomly generated mobile
	 * 
	 * @return
	 */
	public String getRandomMobile() {
		return javaUtil.getRandomMobile();
	}

	/**
	 * This method is used to get a randomly generated integer as a string
	 * @param digCount
	 * @return
	 */
	public String getRandomNumber(int digCount) {
		return javaUtil.getRandomNumber(digCount);
	}

	/**
	 * This method is used to generate random integer between the min and max values
	 * @param min
	 * @param max
	 * @return
	 */
	public int randomInteger(int min, int max) {
		return javaUtil.randomInteger(min, max);
	}
	/**
	 * This method is used to add extra threads when you see that at some place the application is slow
	 * @param timeoutTime
	 * @throws InterruptedException
	 */
	public void threadSleep(long timeoutTime, String reason) throws InterruptedException {
		javaUtil.threadSleep(timeoutTime, reason);
	}
	/**
	 * This method is used decrypt the encoded message
	 * @param encryptKey
	 * @param message
	 * @return
	 */
	public String decrypt(String encryptKey, String message) {
		return javaUtil.decrypt(message);
	}
	
	//========================================================================================
	// ReportUtil methods
	//========================================================================================
	public String createReportFolder() {
		return reportUtil.createReportFolder();
	}
	public ExtentTest startTest(String TestCaseName) {
		return reportUtil.startTest(TestCaseName);
	}

	public void endTest(ExtentTest test) {
		reportUtil.endTest(test);
	}

	public void closeTestCaseExecution() throws IOException {
		reportUtil.closeTestCaseExecution();
	}

	public void endTest() {
		reportUtil.endTest();
	}

	public void closeExtent() {
		reportUtil.closeExtent();
	}

	public ExtentReports initializeReports(String reportName) {
		return reportUtil.initializeReports(reportName);
	}
	
	public ExtentReports initializeReports(String testcaseId, String reportName) {
		return reportUtil.initializeReports(testcaseId, reportName);
	}

	public void addBuildNumberToReport(String buildNumber) {
		reportUtil.addBuildNumberToReport(buildNumber);
	}

	public void log(LogStatus LogStatus, String details) {
		reportUtil.log(LogStatus, details);
	}

	public ExtentReports getExtent() {
		return reportUtil.getExtent();
	}

	public void setExtent(ExtentReports extent) {
		reportUtil.setExtent(extent);
	}

	public ExtentTest getTest() {
		return reportUtil.getTest();
	}

	public void setTest(String testCaseName) {
		reportUtil.setTest(testCaseName);
	}

	public void setCurrentTestCaseName(String testCaseName) {
		exJsonUtil.setCurrentTestCaseName(testCaseName);
	}
	
	// ========================================================================================
	//ExcelJsonUtil methods
	// ========================================================================================

	/**
	 * This method is used to initialize the json object
	 */
	public void setJsonObject() {
		exJsonUtil.setJsonObject();
	}

	/**
	 * This method is used to get the json object
	 * 
	 * @return
	 */
	public JSONObject getJsonObject() {
		return exJsonUtil.getJsonObject();
	}

	/**
	 * This method is used to assign the work sheet from test config file
	 * 
	 * @param workSheet
	 */
	public void setWorkSheet(String workSheet) {
		exJsonUtil.setWorkSheet(workSheet);
	}

	/**
	 * This method is used to return worksheet
	 * 
	 * @return
	 */
	public String getWorkSheet() {
		return exJsonUtil.getWorkSheet();
	}

	/**
	 * This method is used to execute the customized query
	 * 
	 * @param sheetName
	 * @param query
	 * @throws FilloException
	 */
	public HashMap<String, String> executeCustomizedQuery(String sheetName, String query) throws FilloException {
		return exJsonUtil.executeCustomizedQuery(sheetName, query);
	}

	/**
	 * This method is used to get the serial number
	 * 
	 * @param counter
	 * @param sheetName
	 * @return
	 */
	public String getSerialNumber(int counter, String sheetName) {
		return exJsonUtil.getSerialNumber(counter, sheetName);
	}

	/**
	 * This method is used to get the serial numbers when a testcase is performed in multiple rows
	 * 
	 * @return
	 * @throws FilloException
	 */

	public ArrayList<String> getSerialNo(String colName, String sheetName) throws FilloException {
		return exJsonUtil.getSerialNo(colName, sheetName);
	}

	/**
	 * This method is used append the Json with the given keyValue pair
	 * 
	 * @param keyValuePair
	 */
	public void appendJson(String keyValuePair) {
		exJsonUtil.appendJson(keyValuePair);
	}

	/**
	 * This method is used to set the JSONArray from the Json Driver
	 * 
	 * @param jsonArrayFromDriver
	 */
	public void setJsonArray(JSONArray jsonArrayFromDriver) {
		exJsonUtil.setJsonArray(jsonArrayFromDriver);
	}

	/**
	 * This method is used to set the JSON with Test case info
	 * 
	 * @param testCaseName
	 * @throws FilloException 
	 */
	public void setTestCase(String testCaseName, int numberOfTestSteps) throws FilloException {
		exJsonUtil.setTestCase(testCaseName, numberOfTestSteps);
	}
	public String getExcelSNOFromTestData(String testData, String columnName, String sheetName) throws FilloException {
		return exJsonUtil.getExcelSNOFromTestData(testData, columnName, sheetName);
	}

	/**
	 * This method is used to write the JSON to the file
	 * 
	 * @param applicationName
	 * @throws IOException
	 */
	public void writeJsonToFile(String applicationName) throws IOException {
		exJsonUtil.writeJsonToFile(applicationName);
	}

	/**
	 * This method is used to create a JsonArray with base testCase info
	 */
	public void setBaseJsonArray() {
		exJsonUtil.setBaseJsonArray();
	}
	
	/**
	 * This method is used to execute the query
	 * 
	 * @param query
	 * @return
	 * @throws FilloException
	 */
	public ResultSet executeQuery(String query) throws FilloException {
		return exJsonUtil.executeQuery(query);
	}

	public List<String> fetchColumnList(String query) throws FilloException {
		return exJsonUtil.fetchColumnList(query);
	}
	/**
	 * This method is used to execute select query on the database
	 * 
	 * @param String
	 *            query
	 * @return List<String>
	 */
	@SuppressWarnings("deprecation")
	public List<String> executeSelectQuery(String query) {
		return exJsonUtil.executeSelectQuery(query);
	}

	/**
	 * This method is used to set the database connection
	 * 
	 * @throws ClassNotFoundException
	 */
	public Boolean setDatabaseConnection() throws ClassNotFoundException {
		return exJsonUtil.setDatabaseConnection();
	}



	/**
	 * this function will return url value for particular from excel using given
	 * sheetname
	 * 
	 * @param workSheet
	 *            name of sheet where data is to be fetched
	 * @return
	 */
	public String getUrlSheet(String workSheet) {
		return exJsonUtil.getUrlSheet(workSheet);
	}

	public String valueFilename(String elementName) {
		return exJsonUtil.valueFilename(elementName);
	}

	public String getValue(String requiredKey) {
		return exJsonUtil.getValue(requiredKey);
	}

	public String getExcelData(String columnName, int rowNumber, String sheetName) {
		return exJsonUtil.getExcelData(columnName, rowNumber, sheetName);
	}

	/**
	 * These Excel methods are synchronized on this instance, so concurrent calls through the same
	 * CommonLibrary run one at a time. Calls on separate instances are not serialized.
	 */
	public synchronized Map<Integer, List<String>> readAllTestCaseData(String fileName, String sheetName, String testCaseId, int columnTestcaseId) {
		return exJsonUtil.readAllTestCaseData(fileName, sheetName, testCaseId, columnTestcaseId);
	}

	public synchronized Map<Integer, List<String>> readAllTestCaseDataWithRowNum(String fileName, String sheetName, String testCaseId, int columnTestcaseId) {
		return exJsonUtil.readAllTestCaseData(fileName, sheetName, testCaseId, columnTestcaseId);
	}

	public synchronized List<String> getHeaderRow(String fileName, String sheetName) throws Exception {
		return exJsonUtil.getHeaderRow(fileName, sheetName);
	}

	public int getColumnNumberFromList(List<String> lstData, String columnName) throws Exception {
		return exJsonUtil.getColumnNumberFromList(lstData, columnName);
	}

	public synchronized void writeToCell(String fileName, String sheetName, int rowNum, int colNum, String Value) throws IOException {
		exJsonUtil.writeToCell(fileName, sheetName, rowNum, colNum, Value);
	}

	public synchronized List<String> read_Test_Data(String fileName, String sheetName, int fromRow, int toRow, int fromCol, int toCol) {
		return exJsonUtil.read_Test_Data(fileName, sheetName, fromRow, toRow, fromCol, toCol);
	}

	/**
	 * This method is used to update the test data file in excel
	 * 
	 * @param updateParameter
	 * @param colName
	 * @param rowNumber
	 * @param sheetName
	 * @throws FilloException
	 */
	public void updateSheet(Object updateParameter, String colName, int rowNumber, String sheetName) throws FilloException {
		exJsonUtil.updateSheet(updateParameter, colName, rowNumber, sheetName);
	}

	/**
	 * This method is used to get the count of the number of records that has to be executed
	 * 
	 * @param sheetName
	 * @return
	 */
	public int getCount(String sheetName) {
		return exJsonUtil.getCount(sheetName);
	}

	/**
	 * This method is used to generate syso statement for exception
	 * @param errorMessage
	 * @param e
	 */
	public void catchException(String errorMessage, Exception e) {
		// Only the exception's toString goes into the report, logged as INFO rather than FAIL.
		reportUtil.log(INFO, errorMessage + " and Following is the Stack Trace  " + e);
		getScreenshot();
	}

	/**
	 * This method is used to get the locator from the locator file based on matching locator name
	 * 
	 * @param requiredKey
	 * @return
	 */
	public String getLocatorValue(String requiredKey) {
		String fileName = null;
		// Create object of File class by opening required Locator file
		fileName = System.getProperty("user.dir")+"/"+getGlobalConfigurationValue("locatorsPath")+"/"+locatorFileName;
	    FileInputStream in = null;
		try {
			in = new FileInputStream(new File(fileName));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		Properties pro = new Properties();
		try {
			pro.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(in);
		}
		String valueData = pro.getProperty(requiredKey);
		// A missing key is reported as FAIL but still returns null; callers then pass null into a
		// By factory.
		if (valueData==null)
		{	
		syso("Please check the  given field name: '"+ requiredKey +"' is not available in locators file="+fileName);	
		reportUtil.log(FAIL,"Please check the  given field name: '"+ requiredKey +"' is not available in locators file="+fileName);
		}
		return valueData;
	}

	/**
	 * This method is used to load the configuration file with the given name
	 * 
	 * @param configFileName
	 */
	public void setConfigurationFile(String configFileName) {
		String filePath = System.getProperty("user.dir")+"/"+getGlobalConfigurationValue("configPath")+"/"+configFileName+".properties";
	    FileInputStream in = null;
		try {
			in = new FileInputStream(new File(filePath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		try {
			// Each call replaces configData, so keys from a previously loaded file are no longer
			// visible.
			configData = new Properties();
			configData.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(in);
		}
	}	
	
	// ========================================================================================
	// Web Driver Methods
	// ========================================================================================

	public WebDriver launchBrowser() throws MalformedURLException {
		syso("Launching Browser:");
		WebDriver localDriver = null;
		if (getGlobalConfigurationValue("browserName").equalsIgnoreCase("googleChrome")) {			
			localDriver = launchChromeBrowser();		
		} else if (getGlobalConfigurationValue("browserName").equalsIgnoreCase("internetExplorer")) {
			localDriver = launchIEBrowser();
		} else if (getGlobalConfigurationValue("browserName").equalsIgnoreCase("Edge")) {
			localDriver = launchEdgeBrowser();
		} else if (getGlobalConfigurationValue("browserName").equalsIgnoreCase("mozillaFirefox")) {
			localDriver = launchFirefoxBrowser();	
		} else {
			syso("Please Choose a Browser name from Configuration file");
		}
		setDriver(localDriver);
		return localDriver;
	}	

	public WebDriver launchChromeBrowser() throws MalformedURLException {
		syso("Chrome Browser");
		// The driver path uses backslashes and a .exe, so this launch expects a Windows layout
		// under the working directory.
		System.setProperty("webdriver.chrome.driver", System.getProperty("user.dir") +"\\drivers\\chromedriver.exe");
		ChromeOptions options = new ChromeOptions();		
		options.setAcceptInsecureCerts(true);
		options.addArguments("--disable-notifications");
		// IncludeUserData and browserName must exist in global config; equalsIgnoreCase on a
		// missing key throws NullPointerException.
		if(getGlobalConfigurationValue("IncludeUserData").equalsIgnoreCase("Yes")) {
		// user-data-dir makes Chrome start with the profile stored at that path instead of a fresh
		// temporary profile.
		options.addArguments("user-data-dir="+getGlobalConfigurationValue("googleChromeUserDataPath"));
		}
		driver = new ChromeDriver(options);
		// implicitWait reads the driver field, so it must run after the driver is assigned above.
		implicitWait(15);
		syso("Chrome browser Launched successfully");
		return driver;
	}

	public WebDriver launchFirefoxBrowser() {
		syso("Firefox Browser");
		FirefoxDriverManager.getInstance().setup();
		driver = new FirefoxDriver();
		implicitWait(2);
		syso("FireFox browser Launched successfully");
		return driver;
	}
	

	public WebDriver launchIEBrowser() {
		syso("IE Browser");
		// WebDriverManager resolves the 32-bit IE driver binary and sets its system property
		// before the driver is created.
		WebDriverManager.iedriver().arch32().setup();
		driver = new InternetExplorerDriver();
		syso("IE browser Launched successfully");
		return driver;
	}

	
	 public WebDriver launchEdgeBrowser() {
	  syso("Edge Browser"); 
	  System.setProperty("webdriver.edge.driver",System.getProperty("user.dir")+"\\drivers\\msedgedriver.exe"); 
	  driver = new EdgeDriver();
	  syso("Edge browser Launched successfully"); 
	  return driver; 
	  }
	 
	/**
	 * This method is to launch the headless package
	 */
	public WebDriver launchHeadlessBrowser() {
		syso("Headless Browser");
		PhantomJsDriverManager.getInstance().setup();
		driver = new PhantomJSDriver();
		syso("Headless Browser Launched successfully");
		return driver;
	}
	
	
	/**
	 * This method is used to launch the url
	 * 
	 * @param String
	 *            URL
	 */
	public void launchURL(String URL) {
		syso("Launching Site URl: " + URL);
		driver.get(URL);
		try {
			// A failed maximize is ignored so navigation still counts as done.
			driver.manage().window().maximize();
		} catch (Exception e) {
		}
		// The page-load timeout is set after get(), so it governs later navigations, not the load
		// just made.
		driver.manage().timeouts().pageLoadTimeout(60, TimeUnit.SECONDS);
		implicitWait(60);
		syso("URL Launched successfully");
	}

	/**
	 * This method is used to click the field
	 * 
	 * @param field
	 */
	public void click(String field) {
		syso("Clicking on element: " + field);
		{
			try {
				// Each wait swallows its own failure and returns false, so the click below is
				// always attempted. The three waits can each run up to 60 s. A failed click is
				// logged as FAIL but never thrown.
				waitForPresenceOfElementLocated(field);
				waitForVisibilityOf(field);
				waitForElementToBeClickable(field);
				findElement(field).click();
				syso("Clicked on element: " + field);
			} catch (Exception e) {
				syso(field+" element not Clicked."+e.getMessage());
				reportUtil.log(FAIL, field+" element not Clicked."+e);
			}
		}
	}
	
	public void setAttribute (String element, String attName, String attValue) {
		// The lookup is outside the try, so locator failures propagate while script errors are
		// only printed.
		WebElement Welement = findElement(element);
		try {
			JavascriptExecutor js = (JavascriptExecutor) getDriver();
			js.executeScript("arguments[0].setAttribute(arguments[1], arguments[2]);", Welement, attName, attValue);
			syso("Element value set");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getValuebyJavaScriptExe(String field) {
		String value = null;
		try {
			JavascriptExecutor js = (JavascriptExecutor)driver;
			// Reads the DOM value property, which holds typed input that getText does not return.
			// Elements without a value property yield null.
			value = (String) js.executeScript("return arguments[0].value", findElement(field));
			syso("JS executed");
			System.out.println("value is "+value);
			reportUtil.log(INFO, "Get Value from field=' "+field+"' is ="+"'"+value+"'");	
		} catch (Exception e) {
			syso("Some error in java script");
			e.printStackTrace();
		}
		return value;
	}

	public void clickbyjavascript(String field) {
		try {
			syso("Click field:" + field);
			JavascriptExecutor js = (JavascriptExecutor) driver;
			// The red border stays on the element and shows in later screenshots. Each findElement
			// here re-reads the locator file.
			js.executeScript("arguments[0].style.border='3px solid red'", findElement(field));
			// A script click skips the visibility and overlap checks WebElement.click makes, so it
			// can hit covered or hidden elements.
			js.executeScript("arguments[0].click();", findElement(field));
			syso("JS executed");
		} catch (Exception e) {
			reportUtil.log(FAIL,"Not clicked field:"+field+",Error:"+e);
			syso("Some error in java script");
			e.printStackTrace();
		}
	}
	
	public void clickbyjavascriptWithDynamicValue(String field, String key) {
		 try {
			JavascriptExecutor js = (JavascriptExecutor) driver;
			js.executeScript("arguments[0].style.border='3px solid red'", findElementWithDynamicXPath(field, key));
			js.executeScript("arguments[0].click();", findElementWithDynamicXPath(field, key));
			syso("JS executed");
		} catch (Exception e) {
			syso("Some error in java script");
			e.printStackTrace();
		}
	}
	
	public void KeyPress_Tab() throws AWTException {
		// Robot sends OS-level keystrokes to whichever window has focus, not through WebDriver. It
		// needs a desktop session; the constructor throws AWTException in a headless environment.
		Robot robot = new Robot();
		robot.keyPress(KeyEvent.VK_TAB);
		robot.keyRelease(KeyEvent.VK_TAB);
	}
	
	
	public void sendkeys_by_JavaScript(String field, String inputText) {
		try {
			JavascriptExecutor js = (JavascriptExecutor) driver;
			js.executeScript("arguments[0].style.border='3px solid red'", findElement(field));
			// Pass the text as a script argument so quotes in it cannot break the script
			js.executeScript("arguments[0].value=arguments[1];", findElement(field), inputText);
			syso("JS executed");
		} catch (Exception e) {
			syso("Some error in java script");
			e.printStackTrace();
		}
	}

	public void clickwithoutWait(String field) {
		syso("Clicking on element: " + field);
		{
			try {
				findElement(field).click();
				syso("Clicked on element: " + field);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This method is used to click the link using link
	 * 
	 * @param field
	 */
	public void clickLink(String field) {
		try {
			syso("Click Link" + field);
			// Takes the link's exact visible text, not a locator key.
			driver.findElement(By.linkText(field)).click();
		} catch (Exception e) {
			syso("Failed.Not able to Click Link:"+field+",Error:"+e);
			e.printStackTrace();
		}

	}

	/**
	 * This method is to enter the text field
	 * 
	 * @param field
	 * @param inputText
	 */
	public void sendKeys(String field, String inputText) {
		try {
			syso("driver="+driver);
			syso("Inputting value : " + inputText + " to field : " + field);
			waitForPresenceOfElementLocated(field);
			// sendKeys appends to existing text; call clear first to replace it.
			findElement(field).sendKeys(inputText);
		} catch (Exception e) {
			syso("Not able to send Keys into the field"+field);
			reportUtil.log(FAIL, "Not able to send Keys into the field: "+field);
		}
	}

	public void sendKeys(String field, Keys inputText) {
		syso("Inputting value : " + inputText + " to field : " + field);
		// No wait and no catch here, so lookup failures propagate to the caller.
		findElement(field).sendKeys(inputText);		
	}
	
	public void KeyPress_pageDown() throws AWTException {
		Robot robot = new Robot();
		  robot.keyPress(KeyEvent.VK_PAGE_DOWN);
		  robot.keyRelease(KeyEvent.VK_PAGE_DOWN);
	}
	public void KeyPress_DownKey(String hoverElement) throws AWTException {
		// Locating hovering element
		WebElement hover = findElement(hoverElement);
		Actions builder = new Actions(driver);
		builder.keyDown(hover, Keys.ARROW_DOWN).build().perform();
	}
	public void select_Text(String hoverElement) throws AWTException {
		// Locating hovering element
		WebElement hover = findElement(hoverElement);
		Actions builder = new Actions(driver);
		builder.moveToElement(hover).doubleClick().build().perform();

	}
	public void KeyPress_UpKey() throws AWTException {
		Robot robot = new Robot();
		robot.keyPress(KeyEvent.VK_UP);
		robot.keyRelease(KeyEvent.VK_UP);
	}
	public void KeyPress_Space() throws AWTException {
		Robot robot = new Robot();
		robot.keyPress(KeyEvent.VK_SPACE);
		robot.keyRelease(KeyEvent.VK_SPACE);
	}
	public void KeyPress_BackSpace() throws AWTException {
		Robot robot = new Robot();
		robot.keyPress(KeyEvent.VK_BACK_SPACE);
		robot.keyRelease(KeyEvent.VK_BACK_SPACE);
	}
	public void KeyPress_Esc() throws AWTException {
		 Robot robot = new Robot();
		  robot.keyPress(KeyEvent.VK_ESCAPE);
		  robot.keyRelease(KeyEvent.VK_ESCAPE);
	}
	public void KeyPress_Enter() throws AWTException {
		Robot robot = new Robot();
		robot.keyPress(KeyEvent.VK_ENTER);
		robot.keyRelease(KeyEvent.VK_ENTER);
	}
	
	public void KeyPress_Enter(String hoverElement) throws AWTException {

		// Locating hovering element
		WebElement hover = findElement(hoverElement);
		Actions builder = new Actions(driver);
		builder.keyDown(hover, Keys.ENTER).build().perform();
	}
	/**
	 * This method is used to clear the input box
	 * 
	 * @param field
	 */
	public void clear(String field) {
		try {
			syso("Clearing the inputbox: " + field);
			// Failures are only logged, so a field that could not be cleared keeps its old text
			// silently.
			findElement(field).clear();
		} catch (Exception e) {
			syso(field+" not cleared");
		}
	}

	/**
	 * this method is used to retrieve element based on field name provided
	 * 
	 * @param field
	 * @return
	 */
	public WebElement findElement(String field) {
		syso("Finding an element: " + field);
		WebElement localElement = null;
		// The checks use contains, not endsWith, and run in this order. A name containing both
		// "_XPATH" and "_ID" resolves as XPath. Only this method and findElements accept no
		// "_CSS"; here "_CSS" is accepted.
		if (field.contains("_XPATH")) {
			localElement = driver.findElement(By.xpath(getLocatorValue(field)));
		} else if (field.contains("_ID")) {
			localElement = driver.findElement(By.id(getLocatorValue(field)));
		} else if (field.contains("_NAME")) {
			localElement = driver.findElement(By.name(getLocatorValue(field)));
		} else if (field.contains("_CLASS")) {
			localElement = driver.findElement(By.className(getLocatorValue(field)));
		} else if (field.contains("_CSS")) {
			   localElement = driver.findElement(By.cssSelector(getLocatorValue(field)));
			   } else {
			// A name with none of the known suffixes returns null without throwing, so callers
			// fail later when they use the element.
			syso("Please enter a valid Locator");
		}
		syso("Element Found");
		return localElement;
	}

	public boolean findElementPresence(String field) {
		syso("Finding an element: " + field);
		try {
			WebElement localElement = null;
			if (field.contains("_XPATH")) {
				localElement = driver.findElement(By.xpath(getLocatorValue(field)));
			} else if (field.contains("_ID")) {
				localElement = driver.findElement(By.id(getLocatorValue(field)));
			} else if (field.contains("_NAME")) {
				localElement = driver.findElement(By.name(getLocatorValue(field)));
			} else if (field.contains("_CLASS")) {
				localElement = driver.findElement(By.className(getLocatorValue(field)));
			} else {
				syso("Please enter a valid Locator");
			}
			return true;
		} catch (Exception e) {
			syso("Element not found");
			e.printStackTrace();
			return false;
		}
	}
	
	
	


	public boolean findElementPresence_Dynamic(String field, String Key) {
		syso("Finding an element: " + field);
		try {
			WebElement localElement = null;
			if (field.contains("_XPATH")) {
				localElement = driver.findElement(By.xpath(String.format((getLocatorValue(field)), Key)));
			} else if (field.contains("_ID")) {
				localElement = driver.findElement(By.id(String.format((getLocatorValue(field)), Key)));
			} else if (field.contains("_NAME")) {
				localElement = driver.findElement(By.name(String.format((getLocatorValue(field)), Key)));
			} else if (field.contains("_CLASS")) {
				localElement = driver.findElement(By.className(String.format((getLocatorValue(field)), Key)));
			} else {
				syso("Please enter a valid Locator");
			}
			return true;
		} catch (Exception e) {
			syso("Element not found");
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * this method is used to retrieve element based on field name provided
	 * 
	 * @param field
	 * @return
	 */
	public List<WebElement> findElements(String field) {
		syso("Finding elements: " + field);
		List<WebElement> localElements = null;
		if (field.contains("_XPATH")) {
			localElements = driver.findElements(By.xpath(getLocatorValue(field)));
		} else if (field.contains("_ID")) {
			localElements = driver.findElements(By.id(getLocatorValue(field)));
		} else if (field.contains("_NAME")) {
			localElements = driver.findElements(By.name(getLocatorValue(field)));
		} else if (field.contains("_CLASS")) {
			localElements = driver.findElements(By.className(getLocatorValue(field)));
		} else {
			syso("Please enter a valid Locator");
		}
		return localElements;
	}
	
	/**
	 * This method is used print the given text in the console window
	 * 
	 * @param printText
	 */
	public void syso(String printText) {
	// Everything goes to the Log4j logger set in the constructor, not directly to the console.
	Log.info(printText);
	}

	
	/**
	 * this method is used to switch to frame
	 * 
	 * @param field
	 */
	public void switchtoFrame(String field) {
		driver.switchTo().frame(findElement(field));
		syso("Switching frame successfull");
	}
	
	/**
	 * this method is used to wait for the frame and switch to it
	 * 
	 * @param field
	 * @return 
	 */
	public boolean waitforFramenadSwitch(String field) {
		boolean flag=false ;
		syso("Waiting for element" + field);
		wait = new WebDriverWait(getDriver(), 60);
		try {
			if (field.contains("_XPATH")) {
				// On success, the driver context stays inside the frame, so later lookups search
				// only that frame until switchToDefaultContent runs.
				wait.until(ExpectedConditions.frameToBeAvailableAndSwitchToIt(By.xpath(getLocatorValue(field))));
			} else if (field.contains("_ID")) {
				wait.until(ExpectedConditions.frameToBeAvailableAndSwitchToIt(By.id(getLocatorValue(field))));
			} else if (field.contains("_NAME")) {
				wait.until(ExpectedConditions.frameToBeAvailableAndSwitchToIt(By.name(getLocatorValue(field))));
			} else if (field.contains("_CLASS")) {
				wait.until(ExpectedConditions.frameToBeAvailableAndSwitchToIt(By.className(getLocatorValue(field))));
			} else {
				syso("Please enter a valid Locator");
			}
			syso("Element Found");
			return true;
		} catch (Exception e) {
			return flag;
		}
	}
	/**
	 * this method is used to switch to frame
	 * 
	 * @param field
	 */
	public void switchtoFrameDynamic(String field, String Key) {
		driver.switchTo().frame(findElementWithDynamicXPath(field, Key));
		syso("Swicthing frame successfull");
	}
	 
	public void switchFrame(int frameIndex) {
		// Frame indexes start at 0.
		driver.switchTo().frame(frameIndex);
		syso("Switching frame successful");
	}

	/**
	 * this method is used to quit the driver
	 * 
	 */
	public void quitDriver() {
		syso("Driver quit");
		// quit ends the whole session and all its windows; closeDriver closes only the current
		// window.
		driver.quit();
	}

	/**
	 * this method is used to select fields of dropdown via value in HTML
	 * 
	 * @param selectElement
	 * @param fieldValue
	 */

	public void selectDropdownValue(String selectElement, String fieldValue) {
		WebElement element = findElement(selectElement);
		Select se = new Select(element);
		se.selectByValue(fieldValue);
	}

	/**
	 * this method is used to select fields of dropdown via index
	 * 
	 * @param selectElement
	 * @param index
	 */

	public void selectDropdownIndex(String selectElement, int index) {
		WebElement element = findElement(selectElement);
		Select se = new Select(element);
		se.selectByIndex(index);
	}

	public ArrayList<String> get_All_options(String selectElement) {

		WebElement element = findElement(selectElement);
		Select se = new Select(element);
		ArrayList<WebElement> Options = new ArrayList<WebElement>();
		Options = (ArrayList<WebElement>) se.getOptions();

		ArrayList<String> AllOptions = new ArrayList<String>();
		for (int i = 0; i < Options.size(); i++) {
			AllOptions.add(Options.get(i).getText());
		}
		return AllOptions;

	}

	public String get_Selected_option(String selectElement) {

		WebElement element = findElement(selectElement);
		Select se = new Select(element);
		// getFirstSelectedOption throws NoSuchElementException when nothing is selected.
		WebElement selvalue = se.getFirstSelectedOption();
		String value = selvalue.getText();
		return value;
	}

	/**
	 * this method is used to select fields of dropdown via visible text in UI
	 * 
	 * @param selectElement
	 * @param visibleText
	 */
	public void selectDropdownVisibleText(String selectElement, String visibleText) {
		WebElement element = findElement(selectElement);
		Select se = new Select(element);
		se.selectByVisibleText(visibleText);
	}

	/**
	 * this method is used to implicitly wait until the element appears
	 * 
	 * @param timeToWaitFor
	 */
	public void implicitWait(long timeToWaitFor) {
		{
			// The implicit wait applies to every later lookup on this driver until changed.
			// launchURL sets 60 s, and several wait methods reset it to 8, 30 or 50 s.
			driver.manage().timeouts().implicitlyWait(timeToWaitFor, TimeUnit.SECONDS);
		}
	}
	/**
	 * This function waits for a new window to open and switches to the new one
	 * 
	 * @param driver
	 * @throws InterruptedException
	 */
	public void waitForNewWindowAndSwitchToIt(final WebDriver driver) throws InterruptedException {
		final String cHandle = driver.getWindowHandle();
		String newWindowHandle = null;

		for (int i = 0; i < 20; i++) {
			// Re-read the handles on every attempt so a window opened during the wait is seen
			Set<String> allWindowHandles = driver.getWindowHandles();
			if (allWindowHandles.size() > 1) {
				// With more than two windows, the last non-current handle in the set's iteration
				// order wins.
				for (String allHandlers : allWindowHandles) {
					if (!allHandlers.equals(cHandle)) {
						newWindowHandle = allHandlers;
					}
				}
				driver.switchTo().window(newWindowHandle);
				driver.manage().window().maximize();
				break;
			}
			Thread.sleep(1000);
		}
		if (newWindowHandle == null) {
			throw new RuntimeException("Time out - No window found");
		}
	}

	/**
	 * this method is used to switch to default page in case we were using frames
	 * 
	 */
	public void switchToDefaultContent() {
		driver.switchTo().defaultContent();
	}

	/**
	 * this method is used to get the text in the webpage
	 * 
	 * @param field
	 * @return
	 */
	public String getText(String field) {
		String localText = null;
		syso("Getting the Text for element: " + field);
		localText = findElement(field).getText();
		return localText;
	}

	public String getText(String field, String Key) {
		String localText = null;
		syso("Getting the Text for element: " + field);
		localText = findElementWithDynamicXPath(field, Key).getText();
		return localText;
	}

	/**
	 * this method is used to get the text in the webpage
	 * 
	 * @param field
	 * @return
	 */
	public String getTextwithoutWaiting(String field) {
		String localText = null;
		syso("Getting the Text for element: " + field);
		localText = findElement(field).getText();
		return localText;
	}

	/**
	 * this method is used to get the attribute in the webpage
	 * 
	 * @param field
	 * @return
	 */
	public String getAttribute(String field, String attributeName) {
		String localText = null;
		syso("Getting the Attribute " + attributeName + " for element: " + field);
		localText = findElement(field).getAttribute(attributeName);
		return localText;
	}

	/**
	 * This method is used to capture the screen shot
	 */
	public void getScreenshot() {
		try {
			 // Names have one-second resolution, so two screenshots taken in the same second share
			 // a name and the later one overwrites the earlier.
			 String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime()); 
			
			String screenshotName = "Screenshot-" + timeStamp + ".png";
			// ScreenshotsReportPath must end with a separator, because the file name is appended
			// to it directly.
			String screenshotPathToSave = this.reportUtil.reportFolderLocation + getGlobalConfigurationValue("slash") + getGlobalConfigurationValue("ScreenshotsReportPath") + screenshotName;
			 
			File scrFile = ((TakesScreenshot) driver).getScreenshotAs(OutputType.FILE);
			File f = new File(screenshotPathToSave);
			FileUtils.copyFile(scrFile, f);
			
			// With "off", the report links a path relative to the report folder. Otherwise the
			// image bytes are embedded as base64, so the report needs no separate image file.
			if(getGlobalConfigurationValue("newReports").equalsIgnoreCase("off")) {
				String screenshotPathToReport = getGlobalConfigurationValue("ScreenshotsReportPath") + screenshotName;
				reportUtil.log(INFO, "Snapshot below: " + reportUtil.test.addScreenCapture(screenshotPathToReport) );
			} else {
				FileInputStream fis = new FileInputStream(f);
				byte data[] = new byte[(int)f.length()]; // convert file into array of bytes
				fis.read(data);
				fis.close();
				String imageString = Base64.encodeBase64String(data);
				reportUtil.log(INFO, "Snapshot below: " + screenshotName + reportUtil.test.addBase64ScreenShot("data:image/png;base64,"+imageString)); 
			}
		} catch (Exception e) {
			// Every failure, including a null driver, is logged as FAIL and never thrown, so
			// callers such as catchException keep running.
			reportUtil.log(FAIL, "Unable to take screenshot" + e);
		} 
	}

	/**
	 * This method is used to verify the text and change the test case status in the html report
	 * 
	 * @param strExp
	 * @param strAct
	 * @param verificationName
	 * @return
	 */
	public boolean verifyTextContains(String strExp, String strAct, String verificationName) {
		syso("Verify actual and expected data");
		boolean verify = false;
		// Passes when actual contains expected; an empty expected string always passes. A null
		// actual throws NullPointerException.
		if(strAct.contains(strExp)) {
			verify = true;
			reportUtil.log(LogStatus.PASS, verificationName + ": " + "PASSED");
			reportUtil.log(INFO, "Expected Text---> " + strExp);
			reportUtil.log(INFO, "Actual Text ---> " + strAct);
		} else {
			verify = false;
			reportUtil.log(FAIL, verificationName + ": " + "FAILED");
			reportUtil.log(INFO, "Expected Text ---> " + strExp);
			reportUtil.log(INFO, "Actual Text ---> " + strAct);
		}
		return verify;
	}

	
	
	/**
	 * This method is used to verify the text and change the test case status in the html report
	 * 
	 * @param strExp
	 * @param strAct
	 * @param verificationName
	 * @return
	 */
	public boolean verifyTextContainsReverse(String strExp, String strAct, String verificationName) {
		syso("Verify actual and expected data");
		boolean verify = false;
		// The containment is reversed: passes when expected contains actual, so an empty actual
		// always passes.
		if(strExp.contains(strAct)) {
			verify = true;
			reportUtil.log(LogStatus.PASS, verificationName + ": " + "PASSED");
			reportUtil.log(INFO, "Expected Text---> " + strExp);
			reportUtil.log(INFO, "Actual Text ---> " + strAct);
		} else {
			verify = false;
			reportUtil.log(FAIL, verificationName + ": " + "FAILED");
			reportUtil.log(INFO, "Expected Text ---> " + strExp);
			reportUtil.log(INFO, "Actual Text ---> " + strAct);
		}
		return verify;
	}
	
	
	/**
	 * This method is used to verify the text and change the test case status in the html report
	 * 
	 * @param strExp
	 * @param strAct
	 * @param verificationName
	 * @return
	 */
	public boolean verifyText(String strExp, String strAct, String verificationName) {
		syso(" actual and expected data");
		boolean verify = true;
		try {
			// TestNG's assertEquals takes actual first. A mismatch throws AssertionError, caught
			// here as Error, so the result goes to the report and return value only and never
			// stops the test.
			Assert.assertEquals(strAct, strExp);
			syso("Pass");
			verify = true;
			reportUtil.log(LogStatus.PASS, verificationName + ": " + "PASSED");
			reportUtil.log(INFO, "Expected Text---> " + strExp);
			reportUtil.log(INFO, "Actual Text ---> " + strAct);
		} catch (Error e) {
			verify = false;
			reportUtil.log(FAIL, verificationName + ": " + "FAILED");
			reportUtil.log(INFO, "Expected Text ---> " + strExp);
			reportUtil.log(INFO, "Actual Text ---> " + strAct);
		}
		return verify;
	}
	/**
	 * This method is used to get the driver title
	 * 
	 * @return
	 */
	public String getTitle() {
		return driver.getTitle();
	}

	/**
	 * This method is used to go to the previous page
	 */
	public void navigateBack() {
		driver.navigate().back();
	}

	/**
	 * This method is used to verify if the requiredField is displayed
	 * 
	 * @param field
	 * @return
	 */
	public boolean isDisplayed(String field) {
		Boolean localResult = null;
		try {
			if (field.contains("_NAME")) {
				localResult = driver.findElement(By.name(getLocatorValue(field))).isDisplayed();
			}
			if (field.contains("_XPATH")) {
				localResult = driver.findElement(By.xpath(getLocatorValue(field))).isDisplayed();
			}
			if (field.contains("_ID")) {
				localResult = driver.findElement(By.id(getLocatorValue(field))).isDisplayed();
			}
			if (field.contains("_CLASS")) {
				localResult = driver.findElement(By.className(getLocatorValue(field))).isDisplayed();
			}
			if (field.contains("_CSS")) {
				localResult = driver.findElement(By.cssSelector(getLocatorValue(field))).isDisplayed();
			}
		} catch (Exception e) {
			syso("Element"+field + "could not be displayed");
			localResult = false;
		}
		return localResult;
	}

	/**
	 * This method is used retrieve the current url
	 * 
	 * @return
	 */
	public String getCurrentUrl() {
		return driver.getCurrentUrl();
	}

	/**
	 * This method is used to close the current browser window
	 */
	public void closeDriver() {
		if(driver!=null) {
			driver.close();
		}
		
	}
	
	/**
	 * This method is used to close the browser
	 */
	public void closeBrowser() {		
		driver.quit();
		
	}


	/**
	 * This method is used to wait for the element present on the page
	 * 
	 * @param elementToWaitFor
	 * @param timeOut
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public boolean waitForElementTimeOut(String elementToWaitFor, int timeOut) throws InterruptedException, IOException {
		// The implicit wait is set to 8 s while polling and forced to 30 s at the end, whatever it
		// was before.
		driver.manage().timeouts().implicitlyWait(8, TimeUnit.SECONDS);
		long startTime = System.currentTimeMillis();
		boolean isElementPresent = false;
		for (int counter = 0; counter < timeOut; counter++) {
			try {				
				// An unknown suffix makes findElement return null without throwing, which counts
				// as found here.
				findElement(elementToWaitFor);
				syso("Element found successfully");
				isElementPresent = true;
				break;
			} catch (Exception e) {
				syso("Element "+elementToWaitFor+" not found but will search again");
			}
			//element not found,wait
			Thread.sleep(900);
			long checkTime = System.currentTimeMillis();
			long totalTime = checkTime - startTime;
			// Worked example with timeOut 20: each miss costs about 8 s of implicit wait plus 0.9
			// s of sleep. After two misses about 17.8 s have elapsed; the third pushes it to about
			// 26.7 s, which passes 20 000 ms and ends the loop.
			if (totalTime >= timeOut*1000) {
				reportUtil.log(INFO, "Waited for " + ((totalTime/1000)) + " seconds but the element " + elementToWaitFor + " was not found");
				getScreenshot();
				break;
			}
		}
		driver.manage().timeouts().implicitlyWait(30, TimeUnit.SECONDS);
		return isElementPresent;
	}
	
	/**
	 * This method is used to wait for the provided text of an element present on the page
	 * 
	 * @param Locator
	 * @param textToWaitFor
	 * @param timeToWaitFor
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public Boolean waitForElementTimeOut(String Locator, String textToWaitFor, int timeToWaitFor) throws InterruptedException, IOException {
		WebElement localElement;
		Boolean Result = false;
		long startTime = System.currentTimeMillis();
		// This overload leaves the implicit wait as it is, so each attempt can take that long. An
		// empty textToWaitFor matches any found element.
		for (int counter = 0; counter < timeToWaitFor; counter++) {
			try {
				localElement = findElement(Locator);
				// Checking the text of the element
				String element_found = localElement.getText();
				syso("Text_found:::" + element_found + " and expected Text is " + textToWaitFor);
				if (element_found.contains(textToWaitFor)) {
					syso("Element found successfully");
					Result = true;
					break;
				}
			} catch (Exception e) {
				syso("Element not found but will search again");
			}
			// Element not found, wait
			Thread.sleep(833);
			long checkTime = System.currentTimeMillis();
			long totalTime = checkTime - startTime;
			if (totalTime >= timeToWaitFor * 1000) {
				reportUtil.log(INFO, "Waited for " + ((totalTime / 1000)) + " seconds but the element " + Locator + " was not found");
				getScreenshot();
				break;
			}
		}
		return Result;

	}

	/**
	 * This method is used to wait for the title present on the page
	 * 
	 * @param timeOut
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public boolean waitForTitleTimeOut(int timeOut) throws InterruptedException, IOException {

		boolean isElementPresent = false;
		long startTime = System.currentTimeMillis();
		for (int counter = 0; counter < timeOut; counter++) {
			try {
				// getTitle returns even an empty title, so this normally succeeds on the first
				// pass once the driver answers.
				syso("Ttile=" + this.getTitle());
				this.getTitle();
				syso("Title found successfully");
				isElementPresent = true;
				break;
			} catch (Exception e) {
				syso("Title not found but will search again");
			}
			// element not found,wait
			Thread.sleep(1000);
			long checkTime = System.currentTimeMillis();
			long totalTime = checkTime - startTime;
			if (totalTime >= timeOut*1000) {
				reportUtil.log(INFO, "Waited for " + ((totalTime/1000)) + " seconds but the Title was not found");
				getScreenshot();
				break;
			}
		}
		return isElementPresent;
	}
	
	public String getWindowHandle() {
		return driver.getWindowHandle();
	}

	/**
	 * This method is used to refresh the page
	 */
	public void refreshPage() {
		try {
			driver.navigate().refresh();
			// The fixed 10 s pause follows every refresh. An interruption is caught along with any
			// refresh failure and only logged.
			Thread.sleep(10000);
		} catch (Exception e) {
			syso("Page Not Refresh Properly");
		}
	}

	/**
	 * This method is used to perform hover and click action
	 * 
	 * @param hoverElement
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public void performHoverandClick(String hoverElement) throws InterruptedException, IOException {
		// Locating hovering element
		WebElement hover = findElement(hoverElement);
		// Hovering
		Actions builder = new Actions(driver);
		builder.moveToElement(hover).click().build().perform();

	}
		
	/**
	 * This method is used to perform the required action just by hovering over the Field
	 * 
	 * @param hoverElement
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public void performHover(String hoverElement) throws InterruptedException, IOException {
		try {
			// Locating hovering element
			WebElement hover = findElement(hoverElement);
			// Hovering
			Actions builder = new Actions(driver);
			builder.moveToElement(hover).perform();
		} catch (Exception e) {
			syso("Not able to perform mouse hover on element:"+hoverElement);
		}
	}

	/**
	 * This method is used to perform hover by java script executor
	 * 
	 * @param hoverElement
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public void performHoverByJavascript(String hoverElement) throws InterruptedException, IOException {
		// Locating hovering element
		try {
			WebElement hover = findElement(hoverElement);
			JavascriptExecutor js = (JavascriptExecutor) driver;
			// Hovering
			js.executeScript("arguments[0].onmouseover()", hover);
			syso("Java Scrip hover executed successfully");
		} catch (Exception e) {
			syso("Some error in java script");
			e.printStackTrace();
		}
	}

	/**
	 * This method is used to click from the list of options present in the web-page
	 * 
	 * @param listOfElementPath
	 * @param textValue
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public Boolean clickFromList(String listOfElementPath, String textValue) throws InterruptedException, IOException {
		Boolean exists = false;
		// Waits up to 60 s for presence, then waitForElementTimeOut, which also resets the
		// implicit wait to 30 s. Text must match exactly and case-sensitively; only the first
		// match is clicked.
		this.waitForPresenceOfElementLocated(listOfElementPath);
		this.waitForElementTimeOut(listOfElementPath, 20);
		List<WebElement> listOfElements = this.findElements(listOfElementPath);
		for (WebElement option : listOfElements) {
			String name = option.getText();
			syso(name);
			if (name.equals(textValue)) {
				option.click();
				exists = true;
				break;
			}
		}
		return exists;
	}

	/**
	 * This method is used to perform double click action in abstract way
	 * 
	 * @param field
	 */
	public void doubleClick(String field) {
		Actions action = new Actions(driver).doubleClick(findElement(field));
		action.build().perform();
	}

	// This method is tro get the current page url
	public String currentPageUrl() {
		String url = driver.getCurrentUrl();
		syso(url);
		return url;
	}

	public void alertAccept() {
		Alert alert = driver.switchTo().alert();
		// get alert text
		String alertMessage = driver.switchTo().alert().getText();
		syso(alertMessage);
		alert.accept();
	}
	
	public void switchtoalert() {
		driver.switchTo().alert();
	}
	
	public void scroll(int xValue, int yValue) {
		// The offsets are ints, so building the script by concatenation cannot break its syntax.
		String value = "window.scrollBy(" + xValue + "," + yValue + ")";
		JavascriptExecutor jse = (JavascriptExecutor) getDriver();
		jse.executeScript(value, "");
	}

	public void scroll(String direction) {

		switch (direction) {
		case "Down":

			// This will scroll down the page to the bottom
			JavascriptExecutor jse = (JavascriptExecutor) getDriver();
			// Matching is case-sensitive. This scrolls by document.body.scrollHeight; scrollDown
			// uses the largest of three heights for pages where the body is shorter than the
			// document.
			jse.executeScript("window.scrollTo(0, document.body.scrollHeight)");
			break;

		case "Up":
			break;
		default:
			syso("Please Check the syntax and Try again");
			break;

		}
	}
	
	/**
	 * This method is used to scroll to the element present in the page
	 * 
	 * @param field
	 */
	public void scroll_view(String field) {
		syso("Scrolling to an element: " + field);
		WebElement element = findElement(field);
		JavascriptExecutor js = (JavascriptExecutor) driver;
		js.executeScript("arguments[0].scrollIntoView();", element);
	}

	/**
	 * This method is used to hover over the element by dispatching a mouseover event
	 * 
	 * @param field
	 */
	public void HoverbyJavaScript(String field) {
		syso("Moving to an element: " + field);
		WebElement element = findElement(field);
		JavascriptExecutor js = (JavascriptExecutor) driver;
		// Unlike performHoverByJavascript, this dispatches a real mouseover event. Bubbling is
		// true, so handlers on ancestors also run.
		String strJavaScript = "var element = arguments[0]; "+ 
	              "var mouseEventObj = document.createEvent('MouseEvents'); "+
	              "mouseEventObj.initEvent( 'mouseover', true, true ); "+
	              "element.dispatchEvent(mouseEventObj);" ;
		js.executeScript(strJavaScript, element);
	}
	
	/**
	 * This method is used to scroll to the element present in the page with dynamic xpath
	 * 
	 * @param field
	 */
	public void scroll_view_Dynamic(String field, String Key) {
		syso("Scrolling to an element: " + field);
		WebElement element = findElementWithDynamicXPath(field, Key);
		JavascriptExecutor js = (JavascriptExecutor) driver;
		js.executeScript("arguments[0].scrollIntoView();", element);
	}
	/**
	 * This method is used to switch between the browser windows using the title
	 * 
	 * @param title
	 */
	public void switchWindowWithTitle(String title) {
		String tempTitle;

		Set<String> window = driver.getWindowHandles();

		for (String set : window) {
			// Every window is visited in turn. If no title matches exactly, the driver is left on
			// the last window visited.
			driver.switchTo().window(set);

			tempTitle = driver.getTitle();

			if (tempTitle.equals(title)) {
				syso("Successfully switched to window with title " + title);
				break;
			}
		} 

	}
	
	public WebElement findElementWithDynamicXPath(String field, String key) {
		syso("Finding an element: " + field);
		WebElement localElement = null;
		if (field.contains("_XPATH")) {
			// The locator must contain a %s placeholder; String.format fills it with key. Example:
			// "//a[text()='%s']" with key "Save" gives "//a[text()='Save']". A literal % in a
			// locator must be written as %%.
			localElement = driver.findElement(By.xpath(String.format((getLocatorValue(field)), key)));
		} else if (field.contains("_ID")) {
			// Only the XPath branch substitutes the key; the ID, name and class branches use the
			// stored locator unchanged.
			localElement = driver.findElement(By.id(getLocatorValue(field)));
		} else if (field.contains("_NAME")) {
			localElement = driver.findElement(By.name(getLocatorValue(field)));
		} else if (field.contains("_CLASS")) {
			localElement = driver.findElement(By.className(getLocatorValue(field)));
		} else {
			syso("Please enter a valid Locator");
		}
		syso("Element Found");
		return localElement;
	}

	/**
	 * This method is used to wait for the element present on the page with dynamic xpath
	 * 
	 * @param field
	 * @param Key
	 */
	public boolean WaitforPresenceofElement_Dynamic_Xpath(String field, String Key) {
		syso("Waiting for element" + field);
		wait = new WebDriverWait(driver, 60);
		try {

			if (field.contains("_XPATH")) {
				// Unlike findElementWithDynamicXPath, every branch here formats the locator with
				// Key.
				wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(String.format((getLocatorValue(field)), Key))));
			} else if (field.contains("_ID")) {
				wait.until(ExpectedConditions.presenceOfElementLocated(By.id(String.format((getLocatorValue(field)), Key))));
			} else if (field.contains("_NAME")) {
				wait.until(ExpectedConditions.presenceOfElementLocated(By.name(String.format((getLocatorValue(field)), Key))));
			} else if (field.contains("_CLASS")) {
				wait.until(ExpectedConditions.presenceOfElementLocated(By.className(String.format((getLocatorValue(field)), Key))));
			} else {
				syso("Please enter a valid Locator");
			}
			syso(Key + " Element Found");
			return true;
		} catch (Exception e) {
			syso("ACTUAL RESULT->" + Key + " Element is not Present");
			return false;
		}

	}

	public void clickWithDynamicValue(String field, String key) {
		syso("Clicking on element: " + field);
		{
			try {
				WaitforPresenceofElement_Dynamic_Xpath(field, key);
				// The wait's result is ignored, so the click is attempted even after a timeout.
				// Failures are logged as FAIL, not thrown.
				findElementWithDynamicXPath(field, key).click();
				syso("Clicked on element: " + field);
			} catch (Exception e) {
				e.printStackTrace();
				reportUtil.log(FAIL, "Not able to click on element"+e);
			}
		}
		
	}
	/**
	 * This method is used to wait for a page to be loaded using a javaScriptExecutor to execute the js
	 * script that checks for the page load
	 */
	public void waitForPageToLoad() {
		// Polls until document.readyState is "complete", which is reached after subresources load
		// but not after later script-driven requests.
		new WebDriverWait(driver, 20).until(
				webDriver -> ((JavascriptExecutor) webDriver).executeScript("return document.readyState").equals("complete"));
	}

	/**
	 * This method is used to drag the element and drop in the destination field
	 * 
	 * @param dragFrom
	 * @param dragTo
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public void dragDrop(String dragFrom, String dragTo) throws InterruptedException, IOException {
		Actions builder = new Actions(driver);
		// The target is waited for before the source, each up to about 20 s. Every findElement
		// call below re-reads the locator file.
		this.waitForElementTimeOut(dragTo, 20);
		this.waitForElementTimeOut(dragFrom, 20);
		Action dragAndDrop = builder.clickAndHold(this.findElement(dragFrom)).moveToElement(this.findElement(dragTo)).release(this.findElement(dragTo)).build();
		dragAndDrop.perform();
	}

	/**
	 * This method is used to offset in the page and click on the field
	 * 
	 * @param element
	 * @param xOffset
	 * @param yOffset
	 */
	public void clickOnOffset(String element, int xOffset, int yOffset) {
		Actions builder = new Actions(driver);
		WebElement localElement = findElement(element);
		builder.moveToElement(localElement).moveByOffset(xOffset, yOffset).click().perform();
	}

	/**
	 * This method is used to get the csss value of the required element
	 * 
	 * @param element
	 * @param propertyName
	 * @return
	 */
	public String getCssValue(String element, String propertyName) {
		return findElement(element).getCssValue(propertyName);
	}

	/**
	 * This method is used to set the wait
	 * 
	 * @param timeOutInSeconds
	 */
	public void setWait(long timeOutInSeconds) {
		// This replaces the shared wait field, which most wait methods also overwrite with their
		// own timeouts.
		wait = new WebDriverWait(getDriver(), timeOutInSeconds);
	}

	/**
	 * This method is used to wait for the visibility of the element on the web page
	 * 
	 * @param field
	 * @return
	 */
	public boolean waitForVisibilityOf(String field) {
		syso("Waiting for element visibilityof field:" + field);
		wait = new WebDriverWait(getDriver(), 60);
		try {
			// findElement runs once before the wait starts, so the element must already be in the
			// DOM. If it is missing, findElement throws after the implicit wait and this returns
			// false without the 60 s wait. The condition then tracks that one element; a
			// re-rendered node goes stale.
			wait.until(ExpectedConditions.visibilityOf(findElement(field)));
			syso("Element Found");
			return true;
		} catch (Exception e) {
			syso("Failed.waitForVisibilityOf of field:"+field);
			return false;
		}
	}

	/**
	 * This method is used to wait for the visibility of the element on the web page using dynamic xpath
	 * 
	 * @param field
	 * @param Key
	 * @return
	 */
	public boolean waitForVisibilityOf_DynamicXpath(String field, String Key) {
		syso("Waiting for element" + field);
		wait = new WebDriverWait(getDriver(), 30);
		try {
			wait.until(ExpectedConditions.visibilityOf(findElementWithDynamicXPath(field, Key)));
			syso("Element Found");
			return true;
		} catch (Exception e) {

			return false;
		}
	
	}
	/**
	 * This method is used to wait for the visibility of the element on the web page
	 * 
	 * @param field
	 * @return
	 */
	public boolean waitForVisibilityOf(String field, int time) {
		syso("Waiting for element visibilityof field:" + field);
		wait = new WebDriverWait(getDriver(), time);
		try {
			wait.until(ExpectedConditions.visibilityOf(findElement(field)));
			syso("Element Found");
			return true;
		} catch (Exception e) {
			syso("Failed.waitForVisibilityOf of field:"+field);
			return false;
		}
	}
	
	public boolean waitForElementToBeClickable_Dynamic(String field, String Key) {
		syso("Waiting for element" + field);
		wait = new WebDriverWait(getDriver(), 30);
		try {
			wait.until(ExpectedConditions.visibilityOf(findElementWithDynamicXPath(field, Key)));
			syso("Element Found");
			return true;
		} catch (Exception e) {

			return false;
		}
	}
	public boolean waitForElementToBeClickable(String field) {
		syso("Waiting for element" + field);
		wait = new WebDriverWait(driver, 60);
		try {
			// As with visibility, the element is looked up once before waiting, so a missing
			// element returns false immediately after the implicit wait.
			wait.until(ExpectedConditions.elementToBeClickable(findElement(field)));
			syso("Element Found");
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	public boolean waitForPresenceOfElementLocated(String field) {
		syso("Waiting for element presence :" + field);
		wait = new WebDriverWait(getDriver(), 60);
		try {

			if (field.contains("_XPATH")) {
				wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(getLocatorValue(field))));
			} else if (field.contains("_ID")) {
				wait.until(ExpectedConditions.presenceOfElementLocated(By.id(getLocatorValue(field))));
			} else if (field.contains("_NAME")) {
				wait.until(ExpectedConditions.presenceOfElementLocated(By.name(getLocatorValue(field))));
			} else if (field.contains("_CLASS")) {
				wait.until(ExpectedConditions.presenceOfElementLocated(By.className(getLocatorValue(field))));
			} else {
				syso("Please enter a valid Locator");
			}
			syso("Element Found");
			return true;
		} catch (Exception e) {
			syso("Failed.waitForPresenceOfElementLocated"+field);
			return false;
		}

	}

	/**
	 * This method is used to wait until the element is visible
	 * 
	 * @param ele
	 * @return
	 */
	@Deprecated
	public boolean wait_For_Visibility_Of_Element(WebElement ele) {
		wait = new WebDriverWait(getDriver(), 60);
		try {
			wait.until(ExpectedConditions.visibilityOf(ele));
			syso("Element Found");
			return true;
		} catch (Exception e) {
			return false;

		}

	}

	/**
	 * This method is used to close previous tab and navigate to present instance
	 * i.e one more tab is closed
	 */
	public void closePreviousTab(String windowHandleToClose) {
		// The current handle must be captured before switching. After close, the driver still
		// points at the closed window, so switching back is needed before any further call.
		String newHandle=getWindowHandle();
		switchWindow(windowHandleToClose);
		closeDriver();
		switchWindow(newHandle);

	}
	
	/**
	 * This method is used to verify if the element is enabled
	 * 
	 * @param field
	 * @return
	 */
	public Boolean isEnabled(String field) {
		Boolean localResult = null;
		syso("Clicking on element: " + field);
		try {
			localResult = findElement(field).isEnabled();
			syso("Clicked on element: " + field);
			return localResult;
		} catch (Exception e) {
			e.printStackTrace();
			return localResult = false;
		}
	}

	/**
	 * This method is used to wait for the invisibility of an element
	 */

	public boolean waitforInvisibilityOfElement(String field) {
		syso("waiting for element invisibility " + field);
		wait = new WebDriverWait(driver, 20);
		try {
			if (field.contains("_XPATH")) {
				// invisibilityOfElementLocated also succeeds when no element matches, so an absent
				// element returns true.
				wait.until(ExpectedConditions.invisibilityOfElementLocated(By.xpath(getLocatorValue(field))));
			} else if (field.contains("_ID")) {
				wait.until(ExpectedConditions.invisibilityOfElementLocated(By.id(getLocatorValue(field))));
			} else if (field.contains("_NAME")) {
				wait.until(ExpectedConditions.invisibilityOfElementLocated(By.name(getLocatorValue(field))));
			} else if (field.contains("_CLASS")) {
				wait.until(ExpectedConditions.invisibilityOfElementLocated(By.className(getLocatorValue(field))));
			} else {
				syso("Please Enter a Valid Locator");
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * This method is used to verify the Presence of an element
	 * 
	 * @param name
	 * @return
	 */
	public boolean verifyPresence(String name) {
		Boolean result = true;
		try {
			syso("Waiting for the Element to display");

			WebElement webElement = findElement(name);
			// The isDisplayed result is discarded, so a hidden element still counts as present;
			// only a failed lookup gives false.
			webElement.isDisplayed();
			syso("WebElement is present");

		} catch (Exception e) {
			syso("Web Element is not present");
			result = false;
		}
		return result;
	}

	/**
	 * This method is used to verify the Presence of an element
	 * 
	 * @param name
	 * @return
	 */
	public boolean verifyPresence_Dynamic_Xpath(String name, String Key) {
		Boolean result = true;
		try {
			syso("Waiting for the Element to display");

			WebElement webElement = findElementWithDynamicXPath(name, Key);
			webElement.isDisplayed();
			result = true;

		} catch (Exception e) {
			syso("Web Element is not present");
			result = false;
		}
		return result;
	}
	
	/**
	 * This method is used to verify the Presence of an element
	 * 
	 * @param name
	 * @return
	 */
	public boolean verifyElementPresence(String name) {
		Boolean result = true;
		try {
			syso("Waiting for the Element to display");

			WebElement webElement = findElement(name);
			webElement.isDisplayed();
			syso("WebElement "+name+" is present");

		} catch (Exception e) {
			syso("WebElement "+name+" is not present");
			result = false;
		}
		return result;
	}

	/**
	 * This method is used to get the value using java-script executioner
	 * 
	 * @param field
	 * @return
	 */
	public String getValueJavaScriptExecutor(String field) {
		JavascriptExecutor executor = (JavascriptExecutor) driver;
		String val = (String) executor.executeScript("return arguments[0].value", findElement(field));
		return val;
	}
	
	public void scrollDown() {
		try {
			JavascriptExecutor jse = (JavascriptExecutor) driver;
			jse.executeScript("window.scrollTo(0,Math.max(document.documentElement.scrollHeight,document.body.scrollHeight,document.documentElement.clientHeight));");
		} catch (Exception e) {
			syso("Not able to scroll Down");
			reportUtil.log(FAIL, "ACTUAL RESULT->" + e);
		} 
	}

	/**
	 * This method is used to scroll down to the element in the web-page
	 * 
	 * @param element
	 */
	public void scrollDownToElement(String element, String type) {
		try {
			driver.manage().timeouts().implicitlyWait(60, TimeUnit.SECONDS);
			WebElement elementOnPage = findElement(element);

			((JavascriptExecutor) driver).executeScript("arguments[0].scrollIntoView(true);", elementOnPage);

		} catch (Exception e) {
			syso("Element Not Found");
			reportUtil.log(FAIL, "ACTUAL RESULT->" + e);
		}

	}

	/**
	 * This method is used to verify the absence of an element
	 * 
	 * @param name
	 * @throws InterruptedException
	 */
	public void verifyAbsence(String name) throws InterruptedException {
		// findElement throws if the element is missing from the DOM; a missing element counts as
		// absent, like one that exists but is hidden.
		boolean element;
		try {
			WebElement webElement = findElement(name);
			element = webElement.isDisplayed();
		} catch (NoSuchElementException e) {
			element = false;
		}
		if (!element) {
			reportUtil.log(LogStatus.PASS, ":Passed");
			reportUtil.log(INFO, "Expected Event ---> " + name + " Element should not be Present");
			reportUtil.log(INFO, "Actual Event ---> " + name + " Element is not present");
		} else {
			reportUtil.log(FAIL, ":Failed");
			reportUtil.log(INFO, "Expected Event ---> " + name + " Element should not be Present");
			reportUtil.log(INFO, "Actual Event ---> " + name + " Element is present");
		}
	}

	// This method is used to switch to new window
	public void switchWindow(String windowName) {
		driver.switchTo().window(windowName);
		syso("Switching Window successful");
	}
	
	public Object switchToWindow() throws IOException, InterruptedException {
		String status = "Pass";
		Boolean flag = false;
		try {
			String currentWindow = driver.getWindowHandle();
			Set<String> availableWindows = driver.getWindowHandles();
			if (!availableWindows.isEmpty()) {
				for (String windowId : availableWindows) {

					// Switches to the first other handle in the set's iteration order. With one
					// window the driver stays where it was.
					if (windowId.equals(currentWindow)) {
						continue;
					} else {
						driver.switchTo().window(windowId);

						driver.getCurrentUrl();
						driver.manage().window().maximize();
						Thread.sleep(4000);
						flag = true;
						break;
					}
				}

			}
			if (!flag) {
				driver.switchTo().window(currentWindow);
			}
		}

		catch (Exception e) {
			reportUtil.log(FAIL, ":FAILED");
			reportUtil.log(INFO, "Expected Event ---> " + "Switch to window successfully");
			reportUtil.log(INFO, "Actual Event ---> Switch to window not happened");
		}
		if (status.equals("Fail")) {
			reportUtil.log(FAIL, ":FAILED");
			reportUtil.log(INFO, "Expected Event ---> " + "Switch to window successfully");
			reportUtil.log(INFO, "Actual Event ---> " + "witch to window not happened");
		}
		return flag;
	}

	// This method is used to fetch current system date and pass it into any field
	public void inputCurrentDate(String field, String format) {
		try {
			// format is a SimpleDateFormat pattern such as "MM/dd/yyyy". An invalid pattern throws
			// IllegalArgumentException, which is caught and logged as FAIL.
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			Calendar today = Calendar.getInstance();
			String currentDate = sdf.format(today.getTime());
			System.out.println(currentDate);
			this.sendKeys(field, currentDate);
		} catch (Exception e) {
			syso("Current Date not displayed");
			reportUtil.log(FAIL, "ACTUAL RESULT->" + e);
		}
	}

	public void saveHiddenFieldValueAndCompareText(String Element, String text) {
		WebElement ElementValue = this.findElement(Element);
		JavascriptExecutor jse = (JavascriptExecutor) driver;
		// Reading the value property by script works on hidden inputs where getText returns
		// nothing. The comparison ignores case.
		String value = jse.executeScript("return arguments[0].value", ElementValue).toString();
		System.out.println(value);
		System.out.println(text);
		if (value.equalsIgnoreCase(text)) {
			reportUtil.log(LogStatus.PASS, "ACTUAL RESULT-> Both Values are equal");
			this.getScreenshot();
		}
		else {
			reportUtil.log(FAIL, "ACTUAL RESULT-> Both Values are not equal");
			this.getScreenshot();
		}
	}
	
	public boolean isElementExists(String xpath) {
		try {
			// Takes a raw XPath, not a locator key. findElements returns an empty list rather than
			// throwing, but waits out the full implicit wait when nothing matches.
			List<WebElement> lsElement = driver.findElements(By.xpath(xpath));
			if (lsElement.size() <= 0)
				return false;
			else
				return true;
		} catch (Exception e) {
			syso("Element Not Exists");
		}
		return false;
	}
	
	public boolean verifyTextFail(String strExp, String strAct, String verificationName) {
		syso(" actual and expected data");
		boolean verify = true;
		try {
			Assert.assertEquals(strAct, strExp);
			syso("Fail");
			verify = false;
			reportUtil.log(FAIL, verificationName + ": " + "Both String are equal");
			reportUtil.log(INFO, "Expected Text---> " + strExp);
			reportUtil.log(INFO, "Actual Text ---> " + strAct);
		} catch (Error e) {
			verify = true;
			reportUtil.log(LogStatus.PASS, verificationName + ": " + "Both String are not equal");
			reportUtil.log(INFO, "Expected Text ---> " + strExp);
			reportUtil.log(INFO, "Actual Text ---> " + strAct);
		}
		return verify;
	}
	
	public void performHoverandClickDynamic(String hoverElement, String Key) throws InterruptedException, IOException {
		// Locating hovering element
		WebElement hover = findElementWithDynamicXPath(hoverElement, Key);
		// Hovering
		Actions builder = new Actions(driver);
		builder.moveToElement(hover).click().build().perform();
	
	}

	/**
	 * This method is used to clear the input box of dynamic xpath
	 * 
	 * @param field
	 */
	public void clear_DynamicValue(String field, String Key) {
		syso("Clearing the inputbox: " + field);
		findElementWithDynamicXPath(field, Key).clear();
	}

	/**
	 * This method is to enter the text in the input box with dynamic xpath
	 * 
	 * @param field
	 * @param inputText
	 */
	public void sendKeys_DynamicValue(String field, String Key, String inputText) {
		syso("Inputting value : " + inputText + " to field : " + field);
		WaitforPresenceofElement_Dynamic_Xpath(field, Key);
		// Unlike sendKeys, failures here propagate. The presence wait's result is ignored.
		findElementWithDynamicXPath(field, Key).sendKeys(inputText);
	}

	/**
	 * This method is used to wait for the presence of the required element
	 * 
	 * @param driver
	 * @param element
	 * @return
	 */
	public boolean waitForPresenceOfElementLocated(WebDriver driver, WebElement element) {
		try {
			// Waits up to 120 s for visibility of an already located element. The driver parameter
			// is not used; the shared wait from setWait is.
			setWait(120);
			wait.until(ExpectedConditions.visibilityOf(element));
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	public boolean WaitforPresenceofElementTimeout_Dynamic_Xpath(String field, String Key, int time) {
		syso("Waiting for element" + field);
		// time sets the implicit wait and the explicit wait used below. The implicit wait is left
		// at 50 s on both exits.
		driver.manage().timeouts().implicitlyWait(time, TimeUnit.SECONDS);
		wait = new WebDriverWait(getDriver(), time);
		try {

			if (field.contains("_XPATH")) {
				wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(String.format((getLocatorValue(field)), Key))));
			} else if (field.contains("_ID")) {
				wait.until(ExpectedConditions.presenceOfElementLocated(By.id(String.format((getLocatorValue(field)), Key))));
			} else if (field.contains("_NAME")) {
				wait.until(ExpectedConditions.presenceOfElementLocated(By.name(String.format((getLocatorValue(field)), Key))));
			} else if (field.contains("_CLASS")) {
				wait.until(ExpectedConditions.presenceOfElementLocated(By.className(String.format((getLocatorValue(field)), Key))));
			} else {
				syso("Please enter a valid Locator");
			}
			syso(Key + " Element Found");
			driver.manage().timeouts().implicitlyWait(50, TimeUnit.SECONDS);
			return true;
		} catch (Exception e) {
			driver.manage().timeouts().implicitlyWait(50, TimeUnit.SECONDS);
			syso("ACTUAL RESULT->" + Key + " Element is not Present");
			return false;
		}

	}
	
	public void switchWindowWithURL(String url) {
		String currentUrl;

		Set<String> window = driver.getWindowHandles();

		for (String set : window) {
			driver.switchTo().window(set);

			currentUrl = driver.getCurrentUrl();

			// Matches a case-insensitive substring of the URL. With no match, the driver is left
			// on the last window visited.
			if (currentUrl.toUpperCase().contains(url.toUpperCase())) {
				break;
			} 

		}

	}
	
	public boolean waitUntilUrlContains(String urlPart) {
		setWait(40);
		try {
					// urlContains is a case-sensitive substring check, waited on for up to 40 s.
					wait.until(ExpectedConditions.urlContains(urlPart));
			return true;

		} catch (Exception e) {
		return false;
		}
	}
	public void waitForDynamicTitle(String titleText, int timeout) {

		setWait(timeout);
		// Unlike the boolean waits, this throws TimeoutException when the title never contains the
		// text.
		wait.until(ExpectedConditions.titleContains(titleText));

	}

	public boolean waitforElement(String elementXPATH) {
		try {
			// This is a single attempt bounded by the implicit wait. Any locator key works, not
			// only XPath.
			findElement(elementXPATH);
			return true;

		} catch (Exception e) {
			syso("Element Not found**************************************************************************************");
			return false;
		}
	}
	public List<WebElement> get_All_Checkboxes_Status(String field) throws InterruptedException {
		List<WebElement> allCheckboxes = this.findElements(field);
		 syso("All checkboxes="+allCheckboxes.size());
		 int i=1;
		 for (WebElement eachEle: allCheckboxes) {
			 try {
				    JavascriptExecutor js = (JavascriptExecutor) getDriver();
					js.executeScript("arguments[0].setAttribute(arguments[1], arguments[2]);", eachEle, "style",
							"background: grey; border: 5px solid red;");
					boolean ChecboxStatus= eachEle.isSelected();
					boolean isEnabled= eachEle.isEnabled();
					boolean isdisplayed= eachEle.isDisplayed();
					 syso(i+"Before All ChecboxStatus="+ChecboxStatus+",isEnabled="+isEnabled+",isdisplayed="+isdisplayed);
					 // Each box is clicked twice with 5 s pauses, so it ends in its starting state
					 // and takes at least 10 s. The style attribute is overwritten for the
					 // highlight.
					 eachEle.click();
					 Thread.sleep(5000);
					 ChecboxStatus= eachEle.isSelected();
						isEnabled= eachEle.isEnabled();
						isdisplayed= eachEle.isDisplayed();
						 syso(i+"Selecting All ChecboxStatus="+ChecboxStatus+",isEnabled="+isEnabled+",isdisplayed="+isdisplayed);
						 eachEle.click();
						 Thread.sleep(5000);
						 ChecboxStatus= eachEle.isSelected();
							isEnabled= eachEle.isEnabled();
							isdisplayed= eachEle.isDisplayed();
							 syso(i+"unselect All ChecboxStatus="+ChecboxStatus+",isEnabled="+isEnabled+",isdisplayed="+isdisplayed);
							 i++;
					syso("Element value set");
				} catch (Exception e) {
					 syso("Test :Element value set"+e.getMessage());
					e.printStackTrace();
				}
		 }
		
		return allCheckboxes;
		
		
		
		
	}
	
	
	public boolean Check_CheckBox(String field) throws InterruptedException {
		boolean is_Checkbox_Selected = false;
		this.waitForVisibilityOf(field);
		this.waitForPresenceOfElementLocated(field);
		WebElement element = findElement(field);
		// Hidden or disabled boxes return false, the same as unchecked ones.
		if (element.isDisplayed()) {
			if (element.isEnabled()) {
				is_Checkbox_Selected = element.isSelected();
			} 
		} 
		return is_Checkbox_Selected;
	}
	public void select_Checkbox_Using_JavaScriptExecutor(String field) {
		try {
			WebElement element = this.findElement(field);
			JavascriptExecutor js = (JavascriptExecutor) driver;
			js.executeScript("arguments[0].checked=true;", element);
			syso("select_Checkbox_Using_JavaScriptExecutor:"+field);
		} catch (Exception e) {
			syso("Not able to select checkbox Using JavascriptExecutor:"+field);
		}
	}
	public void unSelect_Checkbox_Using_JavaScriptExecutor(String field) {
		try {
			WebElement element = this.findElement(field);
			JavascriptExecutor js = (JavascriptExecutor) driver;
			js.executeScript("arguments[0].checked=false;", element);
			syso("select_Checkbox_Using_JavaScriptExecutor:"+field);
		} catch (Exception e) {
			syso("Not able to unselect checkbox Using JavascriptExecutor:"+field+"error:"+e);
		}
	}

	public boolean select_Checkbox(String field) {
		boolean is_Checkbox_Selected = false;
		try {
			this.waitForPresenceOfElementLocated(field);
			WebElement element = findElement(field);
			if (element.isEnabled()) {
				is_Checkbox_Selected = element.isSelected();
				// Clicks only when the box is not already selected. The result is true after the
				// click without re-reading the state.
				if (is_Checkbox_Selected) {
					syso("checkbox:'" + field + "' has been selected already");
					is_Checkbox_Selected = true;
				} else {
					syso("select checkbox:'" + field + "'");
					element.click();
					is_Checkbox_Selected = true;
				}
			} else {
				syso("Failed.checkbox:'" + field + "' is not enabled");

			}
		} catch (Exception e) {
			syso("Failed.Not able to select checkbox:" + field);
			is_Checkbox_Selected = false;
		}
		return is_Checkbox_Selected;
	}
	
	public void press_ArrowDown_Given_No_Of_Times(int NoOfTimes) {
		try {
			Actions action = new Actions(driver);
			for (int i = 0; i < NoOfTimes; i++) {
				syso("press_ArrowDown ="+i);
				action.sendKeys(Keys.ARROW_DOWN).build().perform();
			}
		} catch (Exception e) {
			syso("Failed.Not able to press_ArrowDown_Given_No_Of_Times");
		}
	}
	
	public void press_Space_Using_ActionsClass() {

		try {
			Actions action = new Actions(driver);
			action.sendKeys(Keys.SPACE).build().perform();
		} catch (Exception e) {
			syso("Failed.Not able to press space using actions class");
		}
	}
	
	
	public HashMap<String, Integer> getDateParams() {
		Date date = new Date();
		LocalDate localDate = date
		  .toInstant()
		  .atZone(ZoneId.systemDefault())
		  .toLocalDate();

		int year = localDate.getYear();
		// getMonthValue is 1 to 12, unlike Calendar.MONTH, which starts at 0. The date uses the
		// JVM default zone.
		int month = localDate.getMonthValue();
		int day = localDate.getDayOfMonth();
		
		HashMap<String, Integer> DateHMap = new HashMap<String, Integer>();
		DateHMap.put("Day", day);
		DateHMap.put("Month", month);
		DateHMap.put("Year", year);
		return DateHMap;
		
	}
	
	public String getcurrentDate_AnyFormat(String format) {
	DateFormat dateFormat = new SimpleDateFormat(format);
	Date date = new Date();
	String sysdate = dateFormat.format(date).toString();
	return sysdate;

	
	}

public String add_Minus_Date(int i) {
	DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
	Calendar cal = Calendar.getInstance();
	// A negative i moves back. Calendar rolls over month and year ends, so adding 1 to a month's
	// last day gives the next month's first day.
	cal.add(Calendar.DATE, i);
	return dateFormat.format(cal.getTime());
}
public String add_Minus_Date(int i,String format) {
	DateFormat dateFormat = new SimpleDateFormat(format);
	// Day arithmetic runs in the "PST" zone, but the formatter keeps the JVM default zone, so the
	// printed date is in the default zone.
	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("PST"));
	cal.getTimeZone().getDisplayName();
	cal.add(Calendar.DATE, i);
	return dateFormat.format(cal.getTime());
}

public String add_Minus_Year(int i,String format) {
	DateFormat dateFormat = new SimpleDateFormat(format);
	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("PST"));
	cal.getTimeZone().getDisplayName();
	// Adding years to a leap day clamps to the 28th in a non-leap year.
	cal.add(Calendar.YEAR, i);
	return dateFormat.format(cal.getTime());
}

public String add_Minus_Year_date(int year, int date , String format) {
	DateFormat dateFormat = new SimpleDateFormat(format);
	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("PST"));
	cal.getTimeZone().getDisplayName();
	// Years are added before days; from a leap day, that order changes the result when the day
	// offset is negative.
	cal.add(Calendar.YEAR, year);
	cal.add(Calendar.DATE, date);
	return dateFormat.format(cal.getTime());
}

	public void send_Text_To_Currently_Focussed_Element_Using_Actions_Class(String inputText) {

		try {
			Actions action = new Actions(driver);
			action.sendKeys(inputText).build().perform();
		} catch (Exception e) {
			syso("Failed.Not able to send text using actions class");
		}
	}
	
	public void KeyPress_Enter_On_Currently_Focussed_Element_Using_Actions_Class() {
		try {
			Actions action = new Actions(driver);
			action.sendKeys(Keys.ENTER).build().perform();
		} catch (Exception e) {
			syso("Failed.Not able to press enter using actions class");
		}
		

	}
	
	public void click_On_Currently_Focussed_Element_Using_ActionsClass() {

		try {
			syso("Click_On_Currently_Focussed_Element_Using_ActionsClass");
			Actions action = new Actions(driver);
			action.click().build().perform();
		} catch (Exception e) {
			syso("Failed.Not able to click_On_Currently_Focussed_Element"+e.getMessage());
		}

	}


	public boolean unSelect_Checkbox(String field) {
		boolean is_Checkbox_Selected = false;
		try {
			this.waitForPresenceOfElementLocated(field);
			 WebElement element = findElement(field);
			if (element.isEnabled()) {
				is_Checkbox_Selected = element.isSelected();
				if (is_Checkbox_Selected) {
					syso("unselect checkbox:'" + field + "'");
					this.findElement(field).click();
					is_Checkbox_Selected = true;
					syso("unselect checkbox:'" + field + "'"+".is_Checkbox_Selected="+is_Checkbox_Selected );
				} else {
					syso("checkbox:'" + field + "' has been unselected already"+".is_Checkbox_Selected="+is_Checkbox_Selected );
					is_Checkbox_Selected = true;
				}
			} else {
				syso("Failed.checkbox:'" + field + "' is not enabled");
			}
		} catch (Exception e) {
			syso("Failed.Not able to unselect checkbox:" + field);
			is_Checkbox_Selected = false;
		}
		return is_Checkbox_Selected;
	}

	public boolean is_Checkbox_Selected(String field) {
		boolean is_Checkbox_Selected = false;
		try {
			this.waitForPresenceOfElementLocated(field);
			 WebElement element = findElement(field);
			// A disabled box returns false whatever its checked state.
			if (element.isEnabled()) {
				is_Checkbox_Selected = element.isSelected();
				if (is_Checkbox_Selected) {
					return true;
				} else {
					return false;
				}
			} else {
				syso("Failed.checkbox:'" + field + "' is not enabled");
			}
		} catch (Exception e) {
			syso("Failed.Not able to get  checkbox status:" + field);
		}
		return is_Checkbox_Selected;
	}
	
	public void assertThat(boolean status, String passMsg, String failMsg) {		
		if (!status) {
			reportUtil.log(LogStatus.FAIL, failMsg);
			// FAIL is logged before Assert.fail throws, so the report entry exists even though the
			// test stops here.
			Assert.fail(failMsg);
		} else {
			reportUtil.log(LogStatus.PASS, passMsg);
		}
	}
	public void softAssertThat(boolean status, String passMsg, String failMsg) {		
		if (!status) {
			// softAssert must come from initSoftAssert first, or a false status throws
			// NullPointerException. Recorded failures only surface when assertAll is called on it.
			softAssert.assertTrue(status, failMsg);
			try {
				reportUtil.log(LogStatus.FAIL, failMsg);				
			} catch (AssertionError e) {
				
			}
		}
		else {
			reportUtil.log(LogStatus.PASS, passMsg);
		}
	}
	
	public SoftAssert initSoftAssert() {
		// A new SoftAssert discards failures recorded on the previous one that were never
		// asserted.
		softAssert = new SoftAssert();
		return softAssert;
	}
	
	public static void main(String[] args) {
	
		// Constructing reads config/global-config.properties under the working directory, so run
		// this from the project root.
		new CommonLibrary();
		
	}

}
