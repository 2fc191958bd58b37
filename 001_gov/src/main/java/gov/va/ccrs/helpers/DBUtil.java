package gov.va.ccrs.helpers;

import java.io.FileWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Level;

/**
 * @Description This class consists helper methods to perform database related operations.
 * 
 */
public class DBUtil {

    /**
     * Builds a SQL Server JDBC URL from the sql.* properties and opens a new connection on each
     * call. A property that is not set is formatted as the text null.
     */
    public static Connection getSQLConnection() throws Exception{

        String connectionURL = String.format("jdbc:sqlserver://%s;user=%s;password=%s;databaseName=%s",
                    PropertiesHelper.getProperty("sql.servername"), PropertiesHelper.getProperty("sql.username"),PropertiesHelper.getProperty("sql.passowrd"),PropertiesHelper.getProperty("sql.databaseName"));
        
        return DriverManager.getConnection(connectionURL);
    }
    
    public static String getDBValue(ResultSet rec, String fieldName) throws Exception {
        // Null column values become an empty string, so a null never appears as text in a report
        // line.
        return (rec.getString(fieldName) != null) ? rec.getString(fieldName) : "";
    }
    
    public static String addDetailLines(ResultSetMetaData rsmd, ResultSet rec)throws Exception{            

        StringBuilder sBuffer = new StringBuilder();
        
        int columnCount = rsmd.getColumnCount();
        
        // JDBC column indexes start at 1, so the loop runs from 1 through columnCount inclusive.
        for(int i=1; i<=columnCount;i++) {
            
            String columnName = rsmd.getColumnName(i);
            
            // Column values are joined with no separator between them.
            sBuffer.append(getDBValue(rec, columnName)).append("");
        }

        return sBuffer.toString();
    }

    public static String buildFileName(String fileName) throws Exception {

        DateFormat dateFormat = new SimpleDateFormat("MMddyyyy");
        Date date = new Date();
        String dateSuffix = dateFormat.format(date);
        // The fileName argument is a property key, not the file name. The path is filePath/, then
        // that property's value, then the MMddyyyy date, then .txt.
        return String.format("%s/%s", PropertiesHelper.getProperty("filePath"), (PropertiesHelper.getProperty(fileName)+dateSuffix + ".txt"));

    }

    public static ResultSet getData(String storedProcName) throws Exception {

        CallableStatement callableStatement = null;
        Connection connect = getSQLConnection();

        // Escape the closing bracket so the name cannot break out of the bracketed identifier
        String sql = "{call [dbo].[" + String.valueOf(storedProcName).replace("]", "]]") + "]}";
        boolean results;
        try {
            callableStatement = connect.prepareCall(sql);

            results = callableStatement.execute();
        } catch (Exception ex) {
            connect.close();
            throw ex;
        }

        // execute() returns true only when the first result is a result set. An update count or no
        // result makes this method return null. The caller closes the connection of the result set
        // it gets; closing the connection closes its statement and result set too.
        if (results) {

            return callableStatement.getResultSet();

        }

        connect.close();
        return null;

    }

    public static void getReport(String storedProcName, String fileName) {

        try {
            ResultSet rec = getData(storedProcName);
            if (rec != null) {
                ResultSetMetaData rsmd = rec.getMetaData();
                // Passing false overwrites the file, so a second run on the same day replaces that
                // day's report.
                try (Connection connect = rec.getStatement().getConnection();
                        FileWriter writer = new FileWriter(buildFileName(fileName), false)) {
                    while (rec != null && rec.next()) {
                        writer.append(addDetailLines(rsmd, rec));
                        // Each row ends with CRLF on every platform.
                        writer.write("\r\n");             
                    }
                }
            
            }

        } catch (Exception ex) {
            // Any failure is logged and not rethrown, so callers cannot tell whether the report
            // was written.
            LogHelper.Log(Level.ERROR, ex);
        }

    }
}
