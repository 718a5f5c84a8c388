// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.security;

import tooltwist.misc.AjaxUIM;

/** Plain stand-in module for the user's role maintenance: its page shows the input it got. */
public class UserRoleMapMaintUIM extends AjaxUIM
{
}
