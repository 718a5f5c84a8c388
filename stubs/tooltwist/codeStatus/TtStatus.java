// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.codeStatus;

/** A class's development status; carries no behaviour. */
public enum TtStatus
{
	DEVELOPING
}
