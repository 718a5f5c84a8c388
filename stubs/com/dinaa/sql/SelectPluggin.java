// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package com.dinaa.sql;

import com.dinaa.data.XData;
import com.dinaa.xpc.XpcException;
import com.dinaa.xpc.XpcSecurity;
import com.dinaa.xpc.backend.XpcBackend;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A V entity: initialize() describes levels of tables and columns, which are compiled into SQL.
 * A level's first table drives it and the others are left outer joined to it; a later level's
 * rows nest inside the rows of the level before. Conditions apply to the first level.
 */
public abstract class SelectPluggin
{
	private static class Column
	{
		String column, field, name;
		boolean inReply;
	}

	private static class Table
	{
		String table, alias, sqlAlias;
		int level;
		List<Column> columns = new ArrayList<Column>();
	}

	private static class Join
	{
		String aliasA, nameA, aliasB, nameB, literal;
	}

	private static class Level
	{
		String name;
		List<Table> tables = new ArrayList<Table>();
		List<Join> joins = new ArrayList<Join>();
	}

	private final List<Level> levels = new ArrayList<Level>();
	private final Map<String, Table> tables = new HashMap<String, Table>();

	public abstract DatabaseContext getContext(XpcSecurity securityDetails) throws XpcException;

	public abstract void initialize(XpcSecurity securityDetails, XData inputData) throws XpcException;

	protected void mapEntity(String name)
	{
	}

	protected void addLevel(String name)
	{
		Level level = new Level();
		level.name = name;
		levels.add(level);
	}

	private Level level()
	{
		return levels.get(levels.size() - 1);
	}

	protected void mapTable(String table, String alias, String unused)
	{
		Table t = new Table();
		t.table = table;
		t.alias = alias;
		t.sqlAlias = "t" + tables.size();
		t.level = levels.size() - 1;
		level().tables.add(t);
		tables.put(alias, t);
	}

	/** field is the reply element (null: none); name is what joins refer to. */
	protected void mapColumn(String column, String field, String name, boolean flag, boolean inReply)
	{
		Column c = new Column();
		c.column = column;
		c.field = field;
		c.name = name;
		c.inReply = inReply;
		Level level = level();
		level.tables.get(level.tables.size() - 1).columns.add(c);
	}

	protected void addJoin(String aliasA, String nameA, String aliasB, String nameB)
	{
		Join j = new Join();
		j.aliasA = aliasA;
		j.nameA = nameA;
		j.aliasB = aliasB;
		j.nameB = nameB;
		level().joins.add(j);
	}

	/** alias.name = literal */
	protected void addJoin(String alias, String name, String literal)
	{
		Join j = new Join();
		j.aliasA = alias;
		j.nameA = name;
		j.literal = literal;
		level().joins.add(j);
	}

	private Table table(String alias) throws XpcException
	{
		Table t = tables.get(alias);
		if (t == null)
			throw new XpcException("Join names an unknown table alias '" + alias + "'");
		return t;
	}

	private static Column byName(Table t, String name)
	{
		for (Column c : t.columns)
			if (name.equals(c.name))
				return c;
		return null;
	}

	private String ref(String alias, String name) throws XpcException
	{
		Table t = table(alias);
		Column c = byName(t, name);
		if (c == null)
			throw new XpcException("Join names '" + name + "', which table " + alias + " does not map");
		return t.sqlAlias + "." + c.column;
	}

	/** A first-level column named by its field or join name, ignoring case, or null. */
	private String firstLevelColumn(String name)
	{
		for (Table t : levels.get(0).tables)
			for (Column c : t.columns)
				if (name.equalsIgnoreCase(c.field) || name.equalsIgnoreCase(c.name))
					return t.sqlAlias + "." + c.column;
		return null;
	}

	/** Runs a request on this V entity: the request element is the root of the input data. */
	public XData process(XpcSecurity security, Element request) throws XpcException
	{
		Document doc = new XData().getDocument();
		doc.appendChild(doc.importNode(request, true));
		initialize(security, new XData(doc));
		if (levels.isEmpty())
			throw new XpcException("The select plug-in describes no level");
		Document reply = XpcBackend.reply("select");
		Connection connection = getContext(security).getConnection();
		try {
			synchronized (connection) {
				select(connection, 0, request, new HashMap<String, String>(), reply.getDocumentElement());
			}
		} catch (SQLException e) {
			throw new XpcException("Select on " + request.getNodeName() + " failed: " + e.getMessage(), e);
		}
		return reply.getDocumentElement().hasChildNodes() ? new XData(reply) : new XData(XpcBackend.reply("notfound"));
	}

	private void select(Connection connection, int levelNo, Element request, Map<String, String> parent, Element into)
		throws SQLException, XpcException
	{
		Level level = levels.get(levelNo);
		List<String> columns = new ArrayList<String>();
		for (Table t : level.tables)
			for (Column c : t.columns)
				columns.add(t.sqlAlias + "." + c.column);
		List<Object> params = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT " + String.join(", ", columns) + " FROM ");
		List<String> where = new ArrayList<String>();
		Table driver = level.tables.get(0);
		sql.append(driver.table + " " + driver.sqlAlias);
		for (Join j : level.joins) {
			if (j.literal != null && j.aliasA.equals(driver.alias)) {
				where.add(ref(j.aliasA, j.nameA) + " = ?");
				params.add(j.literal);
			} else if (j.literal == null && (table(j.aliasA).level < levelNo || table(j.aliasB).level < levelNo)) {
				// ties this level's rows to the parent row
				boolean aIsParent = table(j.aliasA).level < levelNo;
				where.add(aIsParent ? ref(j.aliasB, j.nameB) + " = ?" : ref(j.aliasA, j.nameA) + " = ?");
				params.add(aIsParent ? parent.get(j.aliasA + "." + j.nameA) : parent.get(j.aliasB + "." + j.nameB));
			}
		}
		List<Object> joinParams = new ArrayList<Object>();
		for (int i = 1; i < level.tables.size(); i++) {
			Table t = level.tables.get(i);
			List<String> on = new ArrayList<String>();
			for (Join j : level.joins) {
				if (j.literal != null && j.aliasA.equals(t.alias)) {
					on.add(ref(j.aliasA, j.nameA) + " = ?");
					joinParams.add(j.literal);
				} else if (j.literal == null && table(j.aliasA).level == levelNo && table(j.aliasB).level == levelNo
						&& (j.aliasA.equals(t.alias) || j.aliasB.equals(t.alias))
						&& level.tables.indexOf(table(j.aliasA)) <= i && level.tables.indexOf(table(j.aliasB)) <= i) {
					on.add(ref(j.aliasA, j.nameA) + " = " + ref(j.aliasB, j.nameB));
				}
			}
			sql.append(" LEFT OUTER JOIN " + t.table + " " + t.sqlAlias + " ON " + (on.isEmpty() ? "1 = 1" : String.join(" AND ", on)));
		}
		params.addAll(0, joinParams);
		if (levelNo == 0) {
			for (Element child : XpcBackend.children(request)) {
				if (child.getNodeName().equals("whereClause")) {
					Element expr = XpcBackend.firstChild(child);
					if (expr != null)
						where.add("(" + XpcBackend.whereSql(expr, this::firstLevelColumn, params) + ")");
					continue;
				}
				String column = firstLevelColumn(child.getNodeName());
				if (column == null)
					continue;
				String condition = XpcBackend.condition(column, child, params);
				if (condition != null)
					where.add(condition);
			}
		}
		if (!where.isEmpty())
			sql.append(" WHERE " + String.join(" AND ", where));
		if (levelNo == 0)
			sql.append(XpcBackend.limit(request));
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		try (PreparedStatement ps = XpcBackend.bind(connection.prepareStatement(sql.toString()), params)) {
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map<String, String> values = new HashMap<String, String>(parent);
					Element row = into.getOwnerDocument().createElement(level.name);
					int n = 1;
					for (Table t : level.tables)
						for (Column c : t.columns) {
							String value = rs.getString(n++);
							values.put(t.alias + "." + c.name, value);
							if (c.inReply && c.field != null && XpcBackend.children(row).stream().noneMatch(e -> e.getNodeName().equals(c.field)))
								XpcBackend.addText(row, c.field, value);
						}
					into.appendChild(row);
					rows.add(values);
				}
			}
		}
		if (levelNo + 1 < levels.size()) {
			List<Element> rowElements = XpcBackend.children(into);
			int first = rowElements.size() - rows.size();
			for (int i = 0; i < rows.size(); i++)
				select(connection, levelNo + 1, request, rows.get(i), rowElements.get(first + i));
		}
	}
}
