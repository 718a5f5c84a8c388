// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.misc;

/** A registered attribute of an entity. */
public class RAttrib
{
	private final String name;

	RAttrib(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
