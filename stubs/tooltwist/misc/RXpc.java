// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.misc;

/** A registered Xpc object, such as "phinza.V.contactMaster". */
public class RXpc
{
	private final String name;

	RXpc(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
