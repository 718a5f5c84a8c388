// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.codeStatus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Names a class's test; carries no behaviour. */
@Retention(RetentionPolicy.RUNTIME)
public @interface TtTestStatus
{
	String value();
}
