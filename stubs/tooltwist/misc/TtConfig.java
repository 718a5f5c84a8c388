// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.misc;

import java.io.File;

/**
 * The settings, read from system properties (see README): app.home, jdbc.url, port,
 * encryptPasswords, encryptionKey, uploadDir, securityPluggin.
 */
public class TtConfig
{
	public static String getSetting(String name, String defaultValue)
	{
		return System.getProperty(name, defaultValue);
	}

	/** The path of a configuration file under the application home (setting app.home, default "."). */
	public static String cfgFilename(String directory, String filename)
	{
		return new File(new File(getSetting("app.home", "."), directory), filename).getPath();
	}
}
