// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.misc;

/** A registered panel (mode) of a section. */
public class RPanel
{
	private final String name;

	RPanel(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
