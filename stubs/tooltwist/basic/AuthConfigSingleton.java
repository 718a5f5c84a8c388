// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.basic;

import tooltwist.misc.TtConfig;

/** The authentication settings: passwords are stored encrypted when encryptPasswords is true. */
public class AuthConfigSingleton
{
	private static final AuthConfigSingleton instance = new AuthConfigSingleton();

	public static AuthConfigSingleton getInstance()
	{
		return instance;
	}

	public boolean isEncryptPasswordsFlag()
	{
		return Boolean.parseBoolean(TtConfig.getSetting("encryptPasswords", "false"));
	}
}
