// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.repository;

public enum EntityType
{
	TABLE
}
