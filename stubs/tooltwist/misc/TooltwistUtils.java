// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.misc;

public class TooltwistUtils
{
	/** null gives "". */
	public static String nvl(String value)
	{
		return value == null ? "" : value;
	}

	/** The number in the text, or 0 when there is none. */
	public static long parseLong(String value)
	{
		try {
			return Long.parseLong(value.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
