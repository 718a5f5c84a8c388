// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package com.dinaa.xpc;

/** Extra login details handed to a security plug-in; the host passes none. */
public class XpcSecurityPlugginParameter
{
}
