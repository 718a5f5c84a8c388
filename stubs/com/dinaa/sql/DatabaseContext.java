// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package com.dinaa.sql;

import com.dinaa.xpc.XpcException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import tooltwist.misc.TtConfig;

/**
 * The database: one connection to the JDBC URL of the setting jdbc.url (default an H2 file
 * database under data/). The schema conf/schema.sql is created on first connection when missing.
 */
public class DatabaseContext
{
	private static final Map<String, DatabaseContext> contexts = new HashMap<String, DatabaseContext>();
	private final String url;
	private final Connection connection;

	private DatabaseContext(String url, Connection connection)
	{
		this.url = url;
		this.connection = connection;
	}

	public static synchronized DatabaseContext getDefault() throws XpcException
	{
		String url = TtConfig.getSetting("jdbc.url", "jdbc:h2:./data/phinza");
		DatabaseContext context = contexts.get(url);
		if (context == null) {
			try {
				Connection connection = DriverManager.getConnection(url, "sa", "");
				createSchemaIfMissing(connection);
				context = new DatabaseContext(url, connection);
				contexts.put(url, context);
			} catch (SQLException | IOException e) {
				throw new XpcException("Cannot open the database " + url + ": " + e.getMessage(), e);
			}
		}
		return context;
	}

	private static void createSchemaIfMissing(Connection connection) throws SQLException, IOException
	{
		try (Statement st = connection.createStatement();
				ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'RM_ORGANISATION'")) {
			rs.next();
			if (rs.getInt(1) > 0)
				return;
		}
		String script = new String(Files.readAllBytes(Paths.get(TtConfig.cfgFilename("conf", "schema.sql"))), "UTF-8");
		try (Statement st = connection.createStatement()) {
			for (String sql : script.replaceAll("(?m)^--.*$", "").split(";"))
				if (!sql.trim().equals(""))
					st.execute(sql);
		}
	}

	public String getUrl()
	{
		return url;
	}

	public Connection getConnection()
	{
		return connection;
	}
}
