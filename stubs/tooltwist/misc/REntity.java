// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.misc;

import tooltwist.repository.EntityType;

/** A registered entity: its requests are sent to "<application>.D.<name>". */
public class REntity
{
	private final String application;
	private final EntityType type;
	private final String name;

	REntity(String application, EntityType type, String name)
	{
		this.application = application;
		this.type = type;
		this.name = name;
	}

	public String getApplication()
	{
		return application;
	}

	public EntityType getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public String getXpcName()
	{
		return application + ".D." + name;
	}
}
