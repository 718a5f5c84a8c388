// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.misc;

import tooltwist.repository.EntityType;

/** Registers the panels, entities and Xpc objects a module uses. */
public class UimRegister
{
	public RPanel panel(String name)
	{
		return new RPanel(name);
	}

	public REntity table(String application, String name)
	{
		return new REntity(application, EntityType.TABLE, name);
	}

	public REntity entity(String application, EntityType type, String name)
	{
		return new REntity(application, type, name);
	}

	public RXpc xpcObject(String name)
	{
		return new RXpc(name);
	}

	public RAttrib attribute(REntity entity, String name)
	{
		return new RAttrib(name);
	}
}
