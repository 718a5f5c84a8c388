// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package com.dinaa.sql;

import com.dinaa.data.XData;
import com.dinaa.xpc.XpcException;
import com.dinaa.xpc.XpcSecurity;
import com.dinaa.xpc.backend.XpcBackend;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

import tooltwist.misc.MiscInternal;

/**
 * phinza.V.GenericSql: method nonquery runs the SQL of its <sql> child, giving done when it
 * changed rows and notfound when it changed none.
 */
public class GenericSql extends SelectPluggin
{
	public DatabaseContext getContext(XpcSecurity securityDetails) throws XpcException
	{
		return MiscInternal.getContextFromSecurity(securityDetails);
	}

	public void initialize(XpcSecurity securityDetails, XData inputData) throws XpcException
	{
	}

	public XData process(XpcSecurity security, Element request) throws XpcException
	{
		if (!request.getAttribute("method").equals("nonquery"))
			throw new XpcException("GenericSql serves only method nonquery");
		String sql = "";
		for (Element child : XpcBackend.children(request))
			if (child.getNodeName().equals("sql"))
				sql = child.getTextContent();
		Connection connection = getContext(security).getConnection();
		try (Statement st = connection.createStatement()) {
			synchronized (connection) {
				return new XData(XpcBackend.reply(st.executeUpdate(sql) > 0 ? "done" : "notfound"));
			}
		} catch (SQLException e) {
			throw new XpcException("SQL failed: " + e.getMessage(), e);
		}
	}
}
