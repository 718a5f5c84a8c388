/*
 * Tab plugin for the general tab of role maintenance. init declares the role's code, name,
 * description and field-security fields, each saved under its own name, plus a saveGeneral button
 * and an impactAnalysis button bound to generated JavaScript. loadDataForSection selects the
 * sysRoles row for the roleCode held in the helper into generalTab_data and forwards to the tab's
 * JSP. saveDataForSection hands the save to RoleMaintenanceUIM.saveRole.
 */
package ralvoNex.role_maintenance;

import com.dinaa.DinaaException;
import com.dinaa.data.XData;
import com.dinaa.ui.UimHelper;
import com.dinaa.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;

import tooltwist.misc.TabHelper;
import tooltwist.misc.TabPluggin;
import tooltwist.misc.XmlSectionDefinition;

public class RoleMaintTab_general extends TabPluggin
{
	
	/**
	 * This function is called when the tab is initialized. It
	 * should do necessary initialization of variables and
	 * the event handlers for the section which handles the tab.
	 */
	public void init(UimHelper uh, XmlSectionDefinition fd)
	throws ServletException, DinaaException, IOException
	{
		// Alter the section definition for this tab
		fd.startField("roleCode", 1);
		fd.saveAs("roleCode");
		fd.startField("name", 1);
		fd.saveAs("name");
		fd.startField("description", 1);
		fd.saveAs("description");

		fd.startField("fieldSecurity", 1);
		fd.saveAs("fieldSecurity");
		
		fd.startField("saveGeneral", 1);
		fd.addFunction("saveGeneral", 101, 1, null);
		
		// The generated function builds the servlet URL with section 0, tab general and op
		// impactAnalysis. RoleMaintenanceUIM.handler does not handle that op itself in section 0,
		// so the request is passed on to the tab plugins.
		String javascript =
		"function showImpactAnalysis(index)\n"+
		"{\n"+
		"  var url = '" + uh.servletUrl() + "';\n"+
		"  url = ttSetParameter(url, 'section', 0);\n" +
		"  url = ttSetParameter(url, 'tab', 'general');\n" +
		"  url = ttSetParameter(url, 'op', 'impactAnalysis');\n" +
		"  ttSetPageUrl(url);\n"+
		"  return 0;\n"+
		"}\n";
		fd.startField("impactAnalysis", 1);
		fd.addFunction("showImpactAnalysis", 101, 1, javascript);
		
	}


	public UimResult loadDataForSection(UimHelper uh, int sectionNo, boolean loadingInitialData, String tabName)
	throws ServletException, DinaaException, IOException
	{
		//*** Load the general info
		String roleCode = uh.getString("roleCode");
		String entityName = "phinza.D.sysRoles";
		String xml =
		"<xpc>\n" +
		"  <" + entityName + " method=\"select\">\n" +
		"    <roleCode>" + XData.xmlFmt(roleCode) + "</roleCode>\n" +
		"  </" + entityName + ">\n" +
		"</xpc>";
		XData input = new XData(xml);
		// roleCode comes from the value that RoleMaintenanceUIM.handler sets when a role is
		// selected or saved. XData.xmlFmt escapes it before it goes into the select XML.
		uh.xpc(input, "select;notfound", "generalTab_data");
		
		uh.setValue("currentMode", "general");
		return TabHelper.forwardToTabJsp(uh, sectionNo, tabName, "ralvoNex/role_maintenance/roleMaintTab-general.jsp");
	}
	public void cancel(UimHelper uh, String tabName)
	throws ServletException, IOException, DinaaException
	{
		// Nothing to do here.
	}
	public void saveDataForSection(UimHelper uh, int sectionNo, String tabName)
	throws ServletException, IOException, DinaaException
	{
		// The cast requires this tab to run under RoleMaintenanceUIM; under any other module it
		// raises ClassCastException.
		RoleMaintenanceUIM mod = (RoleMaintenanceUIM)uh.getUim();
		mod.saveRole(uh);
	}
	public void saveAndExit(UimHelper uh, String tabName)
	throws ServletException, IOException, DinaaException
	{
		// Nothing to do here.
	}
}
