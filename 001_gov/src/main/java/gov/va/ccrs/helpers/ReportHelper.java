package gov.va.ccrs.helpers;

import com.microsoft.schemas.sqlserver._2005._06._30.reporting.reportingservices.ExecutionInfo;
import com.microsoft.schemas.sqlserver._2005._06._30.reporting.reportingservices.ParameterValue;
import com.microsoft.schemas.sqlserver._2005._06._30.reporting.reportingservices.ReportExecutionServiceLocator;
import com.microsoft.schemas.sqlserver._2005._06._30.reporting.reportingservices.ReportExecutionServiceSoap;
import com.microsoft.schemas.sqlserver._2005._06._30.reporting.reportingservices.holders.ArrayOfStringHolder;
import com.microsoft.schemas.sqlserver._2005._06._30.reporting.reportingservices.holders.ArrayOfWarningHolder;

import gov.va.ccrs.interfaces.executor.CcrsConfigProperties;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.rpc.ServiceException;
import javax.xml.rpc.holders.ByteArrayHolder;
import javax.xml.rpc.holders.StringHolder;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.log4j.Level;

/**
 * Purpose: To generate an SSRS report and write the output to the given stream.
 */
public class ReportHelper {
	private String _url = "";
	private String _ssrsReportName = "";
	private String _ssrsUser = "";
	private String _ssrsPassword = "";
	private OutputStream _output = null;
	private List<ParameterValue> paramList;
	private String _exportType = "PDF";

	/**
	 * Purpose: Default constructor that reads configuration information from
	 * the configuration file.
	 * 
	 * @param output               OutputStream where the report will be written to.
	 * @throws Exception           ReportHelper exception.
	 */
	public ReportHelper(OutputStream output) throws Exception {
		_output = output;
		paramList = new ArrayList<ParameterValue>();
		Properties prop = new Properties();
		String path = this.getClass().getProtectionDomain().getCodeSource()
				.getLocation().toExternalForm();
		// Keeps only the folder of the code source as a file path, with its trailing separator,
		// dropping the jar name; "file:/C:/app/lib/ccrs.jar" becomes "C:\app\lib\" on Windows and
		// "file:/opt/app/lib/ccrs.jar" becomes "/opt/app/lib/". Locations that are not files are
		// used unchanged.
		path = path.startsWith("file:/") ? new File(URI.create(path).resolve(".")).getPath()
				+ File.separator : path;

		InputStream input;

		try {
			File file = new File(path + "application.properties");
			if (file.exists()) {
				// The properties file is in the same folder as the code source.
				input = new FileInputStream(path + "application.properties");
			} else {
				// Otherwise the properties file is loaded from the classpath.
				input = getClass().getResourceAsStream("/application.properties");
			}

			// If the classpath resource is absent, input is null and load throws
			// NullPointerException, which is reported below as a failure to locate the file.
			try (input) {
				prop.load(input);
			}

			// Missing keys leave the defaults: empty strings, and PDF as the export format.
			if (null != prop.getProperty("SSRSUrl")) {
				_url = prop.getProperty("SSRSUrl");
			}
			if (null != prop.getProperty("ReportPathAndName")) {
				_ssrsReportName = prop.getProperty("ReportPathAndName");
			}
			// The key is spelled "SSRSUSer" and property keys are case-sensitive, so the config
			// file must use this exact spelling.
			if (null != prop.getProperty("SSRSUSer")) {
				_ssrsUser = prop.getProperty("SSRSUSer");
			}
			if (null != prop.getProperty("SSRSPassword")) {
				_ssrsPassword = prop.getProperty("SSRSPassword");
			}
			if (null != prop.getProperty("SSRSExportFormat")) {
				_exportType = prop.getProperty("SSRSExportFormat");
			}
		} catch (Exception ex) {
			System.out.println(ex);
			throw new Exception(
					"Failed to locate application.properties in ReportHelper: "
							+ ex.getMessage());
		}
	}

	/**
	 * Purpose: Alternative constructor that takes in a CcrsConfigProperties object. 
	 */
	public ReportHelper(OutputStream output, CcrsConfigProperties conf) throws Exception {

		// With a null conf every field keeps its default and paramList and _output stay null, so
		// addParameter and GenerateReport need a non-null conf.
		if (conf != null) {
			try {
				LogHelper.Log(Level.INFO, "Config object loaded in ReportHelper.");

				_output = output;
				paramList = new ArrayList<ParameterValue>();

				if (null != conf.getProperty("SSRSUrl")) {
					_url = (String) conf.getProperty("SSRSUrl");
				}
				if (null != conf.getProperty("ReportPathAndName")) {
					_ssrsReportName = (String) conf.getProperty("ReportPathAndName");
				}
				if (null != conf.getProperty("SSRSUSer")) {
					_ssrsUser = (String) conf.getProperty("SSRSUSer");
				}
				if (null != conf.getProperty("SSRSPassword")) {
					_ssrsPassword = (String) conf.getProperty("SSRSPassword");
				}
				if (null != conf.getProperty("SSRSExportFormat")) {
					_exportType = (String) conf.getProperty("SSRSExportFormat");
				}
			} catch (IllegalAccessException
					| IllegalArgumentException
					| InvocationTargetException
					| IntrospectionException e) {
				throw new Exception(
						"Failed to invoke getter method in CcrsConfigProperties." + e.getMessage()
						);
			} catch (Exception ex) {
				throw new Exception(ex);
			}
		}
	}

	/**
	 * Purpose: To add the parameters to the internal list which collects all the 
	 * ParameterValue objects for the report.
	 * 
	 * @param parameterName        Name of the parameter.
	 * @param value                Value of the parameter; its toString() is used.
	 * @throws Exception           ReportHelper exception.
	 */
	public <T> void addParameter(String parameterName, T value) throws Exception {
		ParameterValue param = new ParameterValue();
		param.setName(parameterName);
		// value must not be null, since toString() is called on it.
		param.setValue(value.toString());

		// Parameters are sent in the order added; repeated names are kept as separate entries.
		paramList.add(param);
	}

	/**
	 * Purpose: To execute the report and write the rendered report data to the 
	 * output stream.
	 * 
	 * @throws ServiceException        axis service exception.
	 * @throws SOAPException           axis SOAP exception.
	 * @throws IOException             java IO excpetion.
	 */
	public void GenerateReport() throws ServiceException,
	SOAPException, IOException {

		ReportExecutionServiceLocator locator = new ReportExecutionServiceLocator();
		ReportExecutionServiceSoap port = locator
				.getReportExecutionServiceSoap(new URL(_url
						+ "reportexecution2005.asmx"));
		Stub clientStub = (Stub) port; //cast so credentials and Soap headers can be set.
		clientStub.setUsername(_ssrsUser);
		clientStub.setPassword(_ssrsPassword);
		//loadReport arguments: (report = string, historyId = string)
		ExecutionInfo execInfo = port.loadReport(_ssrsReportName, null); 
		// This header carries the execution ID from loadReport; setting it before
		// setExecutionParameters and render makes those calls act on the report just loaded.
		SOAPHeaderElement header = new SOAPHeaderElement(
				"http://schemas.microsoft.com/sqlserver/2005/06/30/reporting/reportingservices",
				"ExecutionHeader");
		SOAPElement addChildElement = header.addChildElement("ExecutionID");
		addChildElement.addTextNode(execInfo.getExecutionID());

		clientStub.setHeader(header);

		String devInfo = "<DeviceInfo><Toolbar>False</Toolbar></DeviceInfo>";
		ByteArrayHolder result = new ByteArrayHolder();
		StringHolder extension = new StringHolder();
		StringHolder mimeType = new StringHolder();
		StringHolder encoding = new StringHolder();
		ArrayOfWarningHolder warnings = new ArrayOfWarningHolder();
		ArrayOfStringHolder streamIDs = new ArrayOfStringHolder();
		ParameterValue[] paramArray = new ParameterValue[paramList.size()];
		paramList.toArray(paramArray); //Create an array of ParameterValue objects to pass to setExecutionparameters.
		// An empty list sends an empty array. The "en-us" culture governs how the string values
		// are parsed on the server.
		port.setExecutionParameters(paramArray, "en-us");
		port.render(_exportType, devInfo, result, extension, mimeType, encoding,
				warnings, streamIDs);
		// The whole rendered report is held in memory before writing; the stream is neither
		// flushed nor closed here, so the caller owns it.
		_output.write(result.value);
	}
}
