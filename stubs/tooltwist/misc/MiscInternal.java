// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.misc;

import com.dinaa.sql.DatabaseContext;
import com.dinaa.xpc.XpcException;
import com.dinaa.xpc.XpcSecurity;

public class MiscInternal
{
	/** The database of the login: here there is one database for every login. */
	public static DatabaseContext getContextFromSecurity(XpcSecurity security) throws XpcException
	{
		return DatabaseContext.getDefault();
	}
}
