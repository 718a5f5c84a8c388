// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.repository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An entity of the repository: a table of the schema. */
public class DDEntity
{
	private final String name;
	private final String table;
	private final Map<String, DDAttribute> attributes = new LinkedHashMap<String, DDAttribute>();

	DDEntity(String name, String table)
	{
		this.name = name;
		this.table = table;
	}

	void add(DDAttribute attribute)
	{
		attributes.put(attribute.getName().toLowerCase(), attribute);
	}

	public String getName()
	{
		return name;
	}

	public String getTable()
	{
		return table;
	}

	/** The words of the name, e.g. "coContactMaster" gives "Co Contact Master". */
	public String getHeading()
	{
		return ToolTwist.words(name);
	}

	/** The attribute with this name, ignoring case, or null. */
	public DDAttribute findAttribute(String attributeName)
	{
		return attributeName == null ? null : attributes.get(attributeName.trim().toLowerCase());
	}

	public List<DDAttribute> getAttributes()
	{
		return new ArrayList<DDAttribute>(attributes.values());
	}
}
