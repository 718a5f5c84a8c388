// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.misc;

/** Plain stand-in module: its page shows the input it got (path, message, type and size of an upload). */
public class ConfirmFileUploadUIM extends AjaxUIM
{
}
