package ralvoNex;

import com.dinaa.data.XData;
import com.dinaa.sql.DatabaseContext;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import tooltwist.host.UimHost;

/**
 * One browser session on the host, which runs once per test run on localhost with an in-memory
 * database. Each request answers the host's XML.
 */
public class HostClient
{
	private static int port;
	private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	public HostClient()
	{
		start();
	}

	private static synchronized void start()
	{
		if (port != 0)
			return;
		System.setProperty("jdbc.url", "jdbc:h2:mem:tests;DB_CLOSE_DELAY=-1");
		System.setProperty("uploadDir", "target/uploads");
		try {
			Server server = UimHost.start(0);
			port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** GET /uim/<module>?name=value&... */
	public XData get(String module, String... nameValues) throws Exception
	{
		StringBuilder query = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2)
			query.append(i == 0 ? "?" : "&").append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
		return send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/uim/" + module + query)).build());
	}

	public XData send(HttpRequest request) throws Exception
	{
		return new XData(http.send(request, HttpResponse.BodyHandlers.ofString()).body());
	}

	public static String url(String module)
	{
		return "http://localhost:" + port + "/uim/" + module;
	}

	private static PreparedStatement prepare(String statement, Object... params) throws Exception
	{
		start();
		PreparedStatement ps = DatabaseContext.getDefault().getConnection().prepareStatement(statement);
		for (int i = 0; i < params.length; i++)
			ps.setObject(i + 1, params[i]);
		return ps;
	}

	/** Runs SQL on the host's database, to make the data a test needs. */
	public static void sql(String statement, Object... params) throws Exception
	{
		try (PreparedStatement ps = prepare(statement, params)) {
			ps.executeUpdate();
		}
	}

	/** The first column of the first row a query on the host's database gives, or null. */
	public static String one(String query, Object... params) throws Exception
	{
		try (PreparedStatement ps = prepare(query, params); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** The text of a value the module set. */
	public static String value(XData response, String name)
	{
		return response.getText("/response/values/value[@name='" + name + "']");
	}

	/** The path of a data set of the module, e.g. data(r, "orgList_data") + "/select/rmOrganisation". */
	public static String data(String name)
	{
		return "/response/data/dataSet[@name='" + name + "']";
	}
}
