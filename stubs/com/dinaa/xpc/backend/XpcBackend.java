// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package com.dinaa.xpc.backend;

import com.dinaa.data.XData;
import com.dinaa.sql.DatabaseContext;
import com.dinaa.sql.SelectPluggin;
import com.dinaa.xpc.XpcException;
import com.dinaa.xpc.XpcSecurity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import tooltwist.misc.TtConfig;
import tooltwist.repository.DDAttribute;
import tooltwist.repository.DDEntity;
import tooltwist.repository.RepositoryException;
import tooltwist.repository.ToolTwist;

/**
 * Serves data requests: D entities are tables of the schema; V entities are served by the
 * select plug-in that conf/xpc.properties names for them.
 */
public class XpcBackend
{
	public static XData process(XpcSecurity security, XData request) throws XpcException
	{
		Element elem = firstChild(request.getRootElement());
		if (elem == null)
			throw new XpcException("Empty request");
		String name = elem.getNodeName();
		String method = elem.getAttribute("method");
		if (security == null || !security.mayAccessEntity(name, method))
			throw new XpcException("Access denied to " + name + " (" + method + ")");
		if (name.contains(".V."))
			return plugin(name).process(security, elem);
		try {
			DDEntity entity = ToolTwist.findEntity(null, null, name.substring(name.lastIndexOf('.') + 1));
			if (entity == null)
				throw new XpcException("Unknown entity " + name);
			Connection connection = DatabaseContext.getDefault().getConnection();
			synchronized (connection) {
				return new TableRequest(connection, entity, elem).run();
			}
		} catch (RepositoryException e) {
			throw new XpcException(e.getMessage(), e);
		} catch (SQLException e) {
			throw new XpcException("Request on " + name + " failed: " + e.getMessage(), e);
		}
	}

	private static Properties plugins;

	private static synchronized SelectPluggin plugin(String name) throws XpcException
	{
		try {
			if (plugins == null) {
				Properties read = new Properties();
				try (InputStream in = new FileInputStream(TtConfig.cfgFilename("conf", "xpc.properties"))) {
					read.load(in);
				}
				plugins = read;
			}
			String className = plugins.getProperty(name);
			if (className == null)
				throw new XpcException("No select plug-in serves " + name);
			return (SelectPluggin) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (IOException | ReflectiveOperationException e) {
			throw new XpcException("Cannot load the select plug-in of " + name + ": " + e, e);
		}
	}

	public static Element firstChild(Node parent)
	{
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				return (Element) n;
		return null;
	}

	public static List<Element> children(Element parent)
	{
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				list.add((Element) n);
		return list;
	}

	/**
	 * The SQL of a whereClause expression: and, or, eq, isnull over operands that are attributes
	 * (turned into columns by the resolver) or literals (parameters).
	 */
	public static String whereSql(Element expr, Function<String, String> column, List<Object> params) throws XpcException
	{
		String op = expr.getAttribute("op");
		List<String> parts = new ArrayList<String>();
		for (Element child : children(expr)) {
			if (child.getNodeName().equals("expr")) {
				parts.add("(" + whereSql(child, column, params) + ")");
			} else if (child.getAttribute("type").equals("literal")) {
				parts.add("?");
				params.add(child.getTextContent().trim());
			} else {
				String col = column.apply(child.getTextContent().trim());
				if (col == null)
					throw new XpcException("Unknown operand " + child.getTextContent().trim());
				parts.add(col);
			}
		}
		switch (op) {
		case "and": return String.join(" AND ", parts);
		case "or": return String.join(" OR ", parts);
		case "eq": return parts.get(0) + " = " + parts.get(1);
		case "isnull": return parts.get(0) + " IS NULL";
		default: throw new XpcException("Unknown whereClause operator '" + op + "'");
		}
	}

	/**
	 * The condition of a request child on a column: equality, or LIKE with op="like" (a like with
	 * an empty value adds none: null).
	 */
	public static String condition(String column, Element child, List<Object> params)
	{
		boolean like = child.getAttribute("op").equals("like");
		if (like && child.getTextContent().equals(""))
			return null;
		params.add(child.getTextContent());
		return column + (like ? " LIKE ?" : " = ?");
	}

	/** Sets the statement's parameters, in order. */
	public static PreparedStatement bind(PreparedStatement ps, List<Object> params) throws SQLException
	{
		for (int i = 0; i < params.size(); i++)
			ps.setObject(i + 1, params.get(i));
		return ps;
	}

	/** " LIMIT n" for a request's maxRecords="n" above 0, else "". */
	public static String limit(Element request)
	{
		String max = request.getAttribute("maxRecords");
		int n = max.equals("") ? 0 : Integer.parseInt(max.trim());
		return n > 0 ? " LIMIT " + n : "";
	}

	/** A reply document with an empty root element of this name. */
	public static Document reply(String root)
	{
		Document doc = new XData().getDocument();
		doc.appendChild(doc.createElement(root));
		return doc;
	}

	public static void addText(Element parent, String name, String value)
	{
		Element e = parent.getOwnerDocument().createElement(name);
		if (value != null)
			e.setTextContent(value);
		parent.appendChild(e);
	}

	/** A request on a table: select, insert, put, update or delete. */
	private static class TableRequest
	{
		private final Connection connection;
		private final DDEntity entity;
		private final Element request;
		private final String method;
		private final String rowName;
		private final Map<DDAttribute, Element> given = new LinkedHashMap<DDAttribute, Element>();
		private Element whereClause;

		TableRequest(Connection connection, DDEntity entity, Element request)
		{
			this.connection = connection;
			this.entity = entity;
			this.request = request;
			this.method = request.getAttribute("method");
			this.rowName = request.getNodeName().substring(request.getNodeName().lastIndexOf('.') + 1);
			for (Element child : children(request)) {
				if (child.getNodeName().equals("whereClause"))
					whereClause = child;
				else if (entity.findAttribute(child.getNodeName()) != null)
					given.put(entity.findAttribute(child.getNodeName()), child);
			}
		}

		private String column(String attributeName)
		{
			DDAttribute a = entity.findAttribute(attributeName);
			return a == null ? null : a.getColumn();
		}

		XData run() throws SQLException, XpcException
		{
			switch (method) {
			case "select": return select();
			case "insert": return insert();
			case "put": return put();
			case "update": return update();
			case "delete": return delete();
			default: throw new XpcException("Unknown method '" + method + "' on " + entity.getName());
			}
		}

		/** The WHERE part from the chosen attributes and the whereClause, or "" when there is none. */
		private String where(List<DDAttribute> attributes, List<Object> params) throws XpcException
		{
			List<String> conditions = new ArrayList<String>();
			for (DDAttribute a : attributes) {
				String condition = condition(a.getColumn(), given.get(a), params);
				if (condition != null)
					conditions.add(condition);
			}
			if (whereClause != null && firstChild(whereClause) != null)
				conditions.add("(" + whereSql(firstChild(whereClause), this::column, params) + ")");
			return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
		}

		private List<DDAttribute> keys(boolean key)
		{
			List<DDAttribute> list = new ArrayList<DDAttribute>();
			for (DDAttribute a : given.keySet())
				if (a.isKey() == key)
					list.add(a);
			return list;
		}

		private PreparedStatement prepare(String sql, List<Object> params) throws SQLException
		{
			return bind(connection.prepareStatement(sql), params);
		}

		private XData select() throws SQLException, XpcException
		{
			List<Object> params = new ArrayList<Object>();
			String sql = "SELECT * FROM " + entity.getTable() + where(new ArrayList<DDAttribute>(given.keySet()), params) + limit(request);
			Document doc = reply("select");
			try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Element row = doc.createElement(rowName);
					for (DDAttribute a : entity.getAttributes())
						addText(row, a.getName(), rs.getString(a.getColumn()));
					doc.getDocumentElement().appendChild(row);
				}
			}
			return doc.getDocumentElement().hasChildNodes() ? new XData(doc) : new XData(reply("notfound"));
		}

		private XData insert() throws SQLException
		{
			List<String> columns = new ArrayList<String>();
			List<Object> params = new ArrayList<Object>();
			for (Map.Entry<DDAttribute, Element> e : given.entrySet()) {
				if (e.getKey().isGenerated() && e.getValue().getTextContent().equals(""))
					continue;
				columns.add(e.getKey().getColumn());
				params.add(e.getValue().getTextContent());
			}
			List<DDAttribute> keys = new ArrayList<DDAttribute>();
			for (DDAttribute a : entity.getAttributes())
				if (a.isKey())
					keys.add(a);
			String[] keyColumns = new String[keys.size()];
			for (int i = 0; i < keys.size(); i++)
				keyColumns[i] = keys.get(i).getColumn().toUpperCase();
			String sql = "INSERT INTO " + entity.getTable() + " (" + String.join(", ", columns) + ") VALUES ("
					+ String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")";
			Document doc = reply("done");
			try (PreparedStatement ps = bind(connection.prepareStatement(sql, keyColumns), params)) {
				ps.executeUpdate();
				try (ResultSet rs = ps.getGeneratedKeys()) {
					rs.next();
					for (int i = 0; i < keys.size(); i++)
						addText(doc.getDocumentElement(), keys.get(i).getName(), rs.getString(i + 1));
				}
			}
			return new XData(doc);
		}

		private XData put() throws SQLException, XpcException
		{
			List<DDAttribute> keys = keys(true);
			boolean exists = false;
			if (!keys.isEmpty()) {
				List<Object> params = new ArrayList<Object>();
				String sql = "SELECT COUNT(*) FROM " + entity.getTable() + where(keys, params);
				try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
					rs.next();
					exists = rs.getInt(1) > 0;
				}
			}
			if (!exists)
				return insert();
			update();
			Document doc = reply("done");
			for (DDAttribute a : keys)
				addText(doc.getDocumentElement(), a.getName(), given.get(a).getTextContent());
			return new XData(doc);
		}

		private XData update() throws SQLException, XpcException
		{
			List<String> sets = new ArrayList<String>();
			List<Object> params = new ArrayList<Object>();
			for (DDAttribute a : keys(false)) {
				sets.add(a.getColumn() + " = ?");
				params.add(given.get(a).getTextContent());
			}
			String where = where(keys(true), params);
			String sql = sets.isEmpty() ? "SELECT COUNT(*) FROM " + entity.getTable() + where
					: "UPDATE " + entity.getTable() + " SET " + String.join(", ", sets) + where;
			int count;
			try (PreparedStatement ps = prepare(sql, params)) {
				if (sets.isEmpty()) {
					try (ResultSet rs = ps.executeQuery()) {
						rs.next();
						count = rs.getInt(1);
					}
				} else {
					count = ps.executeUpdate();
				}
			}
			return new XData(reply(count > 0 ? "done" : "notfound"));
		}

		private XData delete() throws SQLException, XpcException
		{
			List<Object> params = new ArrayList<Object>();
			String sql = "DELETE FROM " + entity.getTable() + where(new ArrayList<DDAttribute>(given.keySet()), params);
			try (PreparedStatement ps = prepare(sql, params)) {
				return new XData(reply(ps.executeUpdate() > 0 ? "done" : "notfound"));
			}
		}
	}
}
