/*
 * Stand-in for the SQL Server JDBC driver (SQL Server can not run here). It accepts
 * jdbc:sqlserver://host[:port][;user=..][;password=..][;databaseName=X] and hands on to an H2 file
 * database in SQL Server mode, one per databaseName, kept in the folder named by the system
 * property sqlserver.dir (default ./data). Its default schema is dbo, and {call [dbo].[name]}
 * calls the H2 alias of that name.
 */
package gov.va.ccrs.stubs.sqlserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class SqlServerDriver implements Driver {

	private static final String PREFIX = "jdbc:sqlserver://";
	private static final String H2_SETTINGS = ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE"
			+ ";INIT=CREATE SCHEMA IF NOT EXISTS dbo\\;SET SCHEMA dbo";
	// H2 calls a procedure (an alias) only with parentheses.
	private static final Pattern CALL_WITHOUT_ARGUMENTS = Pattern.compile("\\{\\s*call\\s+([^\\s(}]+)\\s*}", Pattern.CASE_INSENSITIVE);

	static {
		try {
			DriverManager.registerDriver(new SqlServerDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Properties h2Info = new Properties();
		String databaseName = "master";
		if (info != null) {
			for (String key : new String[] {"user", "password"}) {
				if (info.getProperty(key) != null) {
					h2Info.setProperty(key, info.getProperty(key));
				}
			}
		}
		String[] parts = url.substring(PREFIX.length()).split(";");
		for (int i = 1; i < parts.length; i++) {
			String[] pair = parts[i].split("=", 2);
			if (pair.length < 2) {
				continue;
			}
			String key = pair[0].trim();
			if (key.equalsIgnoreCase("user") || key.equalsIgnoreCase("password")) {
				h2Info.setProperty(key.toLowerCase(), pair[1]);
			} else if (key.equalsIgnoreCase("databaseName")) {
				databaseName = pair[1].trim();
			}
		}
		Path file = Paths.get(System.getProperty("sqlserver.dir", "data"), databaseName).toAbsolutePath();
		Connection h2 = new org.h2.Driver().connect("jdbc:h2:file:" + file + H2_SETTINGS, h2Info);
		return (Connection) Proxy.newProxyInstance(SqlServerDriver.class.getClassLoader(), new Class<?>[] {Connection.class},
				(proxy, method, args) -> {
					if (method.getName().equals("prepareCall")) {
						args[0] = CALL_WITHOUT_ARGUMENTS.matcher((String) args[0]).replaceAll("{call $1()}");
					}
					try {
						return method.invoke(h2, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
