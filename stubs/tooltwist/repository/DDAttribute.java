// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.repository;

/** An attribute of an entity: a column, named in camelCase (the fsa_ prefix reads tt). */
public class DDAttribute
{
	private final String name;
	private final String column;
	private final int length;
	private final boolean key;
	private final boolean generated;

	DDAttribute(String name, String column, int length, boolean key, boolean generated)
	{
		this.name = name;
		this.column = column;
		this.length = length;
		this.key = key;
		this.generated = generated;
	}

	public String getName()
	{
		return name;
	}

	public String getColumn()
	{
		return column;
	}

	public int g_ColumnLength()
	{
		return length;
	}

	public boolean isKey()
	{
		return key;
	}

	/** True for a key that the database fills in when an insert leaves it out. */
	public boolean isGenerated()
	{
		return generated;
	}
}
