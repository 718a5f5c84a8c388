// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.workflow;

import com.dinaa.data.XData;
import com.dinaa.ui.UimHelper;
import com.dinaa.xpc.XpcSecurity;

/**
 * Plain stand-in for the workflow engine: everything comes from the module's input data,
 *   <documentLink><entity/><key/><workflowId/></documentLink>
 *   <workflow><id/><parent/><type/><key entity="...">value</key></workflow> ...
 */
public class WfInstance
{
	private static final ThreadLocal<XData> input = new ThreadLocal<XData>();

	private static String link(UimHelper uh, String name)
	{
		input.set(uh.getInputData());
		return uh.getInputData().getText("//documentLink/" + name);
	}

	/** The key of the document the module was started on, or null without a link for that entity. */
	public static String documentLink_getKey(UimHelper uh, String entity)
	{
		return link(uh, "entity").equals(entity) ? link(uh, "key") : null;
	}

	public static String documentLink_getWorkflowId(UimHelper uh)
	{
		return link(uh, "workflowId");
	}

	public static boolean documentLink_jumpedToThisModuleFromWorkflow(UimHelper uh)
	{
		return uh.getInputData().getNodeList("//documentLink").getLength() > 0;
	}

	/** Records the new document's key in the link, when the link has none yet. */
	public static void documentLink_createLinkIfRequired(UimHelper uh, String entity, String key, String description)
	{
		if (link(uh, "entity").equals(entity) && link(uh, "key").equals(""))
			uh.getInputData().getNode("//documentLink/key", 0).setTextContent(key);
	}

	private static String workflow(long workflowId, String path)
	{
		return input.get().getText("//workflow[id='" + workflowId + "']/" + path);
	}

	public static long getParentWorkflowId(XpcSecurity security, long workflowId)
	{
		return Long.parseLong("0" + workflow(workflowId, "parent").trim());
	}

	public static String getWorkflowType(XpcSecurity security, long workflowId)
	{
		return workflow(workflowId, "type");
	}

	public static String getKey(XpcSecurity security, long workflowId, String entity)
	{
		return workflow(workflowId, "key[@entity='" + entity + "']");
	}
}
