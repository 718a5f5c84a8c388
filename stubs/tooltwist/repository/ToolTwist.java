// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.repository;

import com.dinaa.sql.DatabaseContext;
import com.dinaa.xpc.XpcException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import tooltwist.misc.REntity;

/**
 * The repository, read from the schema's metadata: an entity is the table whose name, without
 * underscores, equals the entity name ignoring case.
 */
public class ToolTwist
{
	private static final Map<String, Map<String, DDEntity>> repositories = new TreeMap<String, Map<String, DDEntity>>();

	private static synchronized Map<String, DDEntity> repository() throws RepositoryException
	{
		try {
			DatabaseContext context = DatabaseContext.getDefault();
			Map<String, DDEntity> entities = repositories.get(context.getUrl());
			if (entities == null) {
				entities = read(context.getConnection());
				repositories.put(context.getUrl(), entities);
			}
			return entities;
		} catch (XpcException | SQLException e) {
			throw new RepositoryException("Cannot read the repository: " + e.getMessage(), e);
		}
	}

	private static Map<String, DDEntity> read(Connection connection) throws SQLException
	{
		Map<String, DDEntity> entities = new TreeMap<String, DDEntity>(String.CASE_INSENSITIVE_ORDER);
		DatabaseMetaData meta = connection.getMetaData();
		List<String> tables = new ArrayList<String>();
		try (ResultSet rs = meta.getTables(null, "PUBLIC", "%", null)) {
			while (rs.next())
				tables.add(rs.getString("TABLE_NAME"));
		}
		for (String table : tables) {
			Set<String> keys = new HashSet<String>();
			try (ResultSet rs = meta.getPrimaryKeys(null, "PUBLIC", table)) {
				while (rs.next())
					keys.add(rs.getString("COLUMN_NAME"));
			}
			DDEntity entity = new DDEntity(camelCase(table), table.toLowerCase());
			try (ResultSet rs = meta.getColumns(null, "PUBLIC", table, "%")) {
				while (rs.next()) {
					String column = rs.getString("COLUMN_NAME");
					boolean key = keys.contains(column);
					entity.add(new DDAttribute(camelCase(column), column.toLowerCase(), rs.getInt("COLUMN_SIZE"), key,
							key && rs.getString("COLUMN_DEF") != null));
				}
			}
			entities.put(table.replace("_", ""), entity);
		}
		return entities;
	}

	/** co_contact_master gives coContactMaster; fsa_pseudo_delete gives ttPseudoDelete. */
	static String camelCase(String name)
	{
		String[] parts = name.toLowerCase().replaceFirst("^fsa_", "tt_").split("_");
		StringBuilder sb = new StringBuilder(parts[0]);
		for (int i = 1; i < parts.length; i++)
			if (parts[i].length() > 0)
				sb.append(Character.toUpperCase(parts[i].charAt(0))).append(parts[i].substring(1));
		return sb.toString();
	}

	/** The words of a camelCase name, each starting with a capital. */
	public static String words(String name)
	{
		String s = name.replaceAll("([a-z0-9])([A-Z])", "$1 $2");
		return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/** The entity of that name, or null when the schema has no such table. */
	public static DDEntity findEntity(String application, EntityType type, String name) throws RepositoryException
	{
		return repository().get(name.replace("_", ""));
	}

	public static DDEntity findEntity(REntity entity) throws RepositoryException
	{
		return findEntity(entity.getApplication(), entity.getType(), entity.getName());
	}

	public static Enumeration<DDEntity> getEntitiesInAlphabeticOrder() throws RepositoryException
	{
		List<DDEntity> list = new ArrayList<DDEntity>(repository().values());
		list.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		return Collections.enumeration(list);
	}
}
