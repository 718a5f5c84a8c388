/*
 * Tab plugin for the field-security tab of role maintenance. init declares an entity selector
 * whose change calls changeEntity, and a savePerms button. loadDataForSection reads the same
 * sysRoles row as the general tab into generalTab_data and forwards to the field-security JSP, and
 * saveDataForSection delegates to RoleMaintenanceUIM.saveRole. The static printEntitySelectBox
 * builds the HTML options for the entity selector from the repository.
 */
package ralvoNex.role_maintenance;

import com.dinaa.DinaaException;
import com.dinaa.data.XData;
import com.dinaa.ui.UimHelper;
import com.dinaa.ui.UimResult;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;

import tooltwist.misc.TabHelper;
import tooltwist.misc.TabPluggin;
import tooltwist.misc.XmlSectionDefinition;
import tooltwist.repository.DDEntity;
import tooltwist.repository.RepositoryException;
import tooltwist.repository.ToolTwist;

public class RoleMaintTab_showFieldSecurity extends TabPluggin
{
	
    public static String VARIABLE_ATTRIBUTE_LIST = "attList";
    public static String VARIABLE_ENTITY_SELECTED = "entitySelected";
    
	
	/**
	 * This function is called when the tab is initialized. It
	 * should do necessary initialization of variables and
	 * the event handlers for the section which handles the tab.
	 */
	public void init(UimHelper uh, XmlSectionDefinition fd)
	throws ServletException, DinaaException, IOException
	{
		// Alter the section definition for this tab
		fd.startField("entitySelect", 5);
		fd.addFunction("changeEntity", 103, 1, null);
		fd.saveAs("entitySelect");
        
        fd.startField("savePerms", 1);
		fd.addFunction("savePerms", 101, 1, null);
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
		uh.xpc(input, "select;notfound", "generalTab_data");
		
		// Section 0 and the tab name showFieldSecurity are fixed here instead of being taken from
		// sectionNo and tabName.
		return TabHelper.forwardToTabJsp(uh, 0, "showFieldSecurity", "role_maintenance/roleMaintTab-showFieldSecurity.jsp");
	}
	public void cancel(UimHelper uh, String tabName)
	throws ServletException, IOException, DinaaException
	{
		// Nothing to do here.
	}
	public void saveDataForSection(UimHelper uh, int sectionNo, String tabName)
	throws ServletException, IOException, DinaaException
	{
		// Like the general tab, this saves through saveRole, which builds the update from the
		// general panel's section definition rather than this tab's.
		RoleMaintenanceUIM mod = (RoleMaintenanceUIM)uh.getUim();
		mod.saveRole(uh);
	}
	public void saveAndExit(UimHelper uh, String tabName)
	throws ServletException, IOException, DinaaException
	{
		// Nothing to do here.
	}

    /**
     * Builds one OPTION per repository entity in alphabetical order and marks the entity whose
     * name matches entitySelected, ignoring case. entitySelected must not be null, because
     * equalsIgnoreCase is called on it. For an entity named sysRoles with heading Roles and
     * entitySelected SYSROLES, the output gains <OPTION value='sysRoles' SELECTED >Roles
     * (sysRoles).
     */
    public static String printEntitySelectBox(String entitySelected)
  {
  try{  
    StringBuffer returnStr = new StringBuffer("");
    Enumeration entities = ToolTwist.getEntitiesInAlphabeticOrder();
    while (entities.hasMoreElements())
    {
      DDEntity entity = (DDEntity) entities.nextElement();            
      if (entitySelected.equalsIgnoreCase(entity.getName()))
          returnStr.append("<OPTION value='" + entity.getName() + "' SELECTED >");
      else
        returnStr.append("<OPTION value='" + entity.getName() + "'>");
      returnStr.append(entity.getHeading() + " (" + entity.getName() + ")");
    }
    return returnStr.toString();
    
  }catch (RepositoryException re)
  {
    // A repository failure yields an empty string, the same output as a repository with no
    // entities.
    return "";
  }  
    
  }
}
