/*
 * Role maintenance screen built as a two-section multi-part page. init loads roleMaint.conf,
 * stores it as roleMaintConfig and turns its tab entries into modes of section 0. It then
 * generates the page layout and its initialisePage script, sets the field definitions for the
 * search, add, result-list and business-service panels, and initialises each configured tab
 * plugin. handler dispatches on the op request parameter: section 0 selects, searches, adds and
 * saves roles and passes other ops to the current tab plugin, while section 1 searches, deletes,
 * sorts and edits business-service links. The selected roleCode is kept in the helper's values,
 * where the tabs and saveBusinessService read it.
 */
package ralvoNex.role_maintenance;

import com.dinaa.DinaaException;
import com.dinaa.data.XData;
import com.dinaa.data.XNodes;
import com.dinaa.misc.AltLang;
import com.dinaa.ui.UiModuleException;
import com.dinaa.ui.UimHelper;
import com.dinaa.ui.UimResult;
import com.dinaa.xpc.Xpc;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tooltwist.codeStatus.TtClass;
import tooltwist.codeStatus.TtStatus;
import tooltwist.misc.AjaxUIM;
import tooltwist.misc.ButtonList;
import tooltwist.misc.REntity;
import tooltwist.misc.RPanel;
import tooltwist.misc.TabHelper;
import tooltwist.misc.UimRegister;
import tooltwist.misc.XmlSectionDefinition;
import tooltwist.repository.DDEntity;
import tooltwist.repository.ToolTwist;

@TtClass(TtStatus.DEVELOPING)
public class RoleMaintenanceUIM
extends AjaxUIM
{
	private static final long serialVersionUID = 5989294014776184936L;

    private static final String CONFIG_DIRECTORY = "conf";
    private static final String CONFIG_FILENAME = "roleMaint.conf";
	/**
	 * Key under which the parsed configuration is stored; init and handler read the tab list back
	 * through it.
	 */
	public static final String TAB_CONFIG_NAME = "roleMaintConfig";
	
	
	@Override
	public UimRegister getRegisteredItems()
	{
		// Every instance returns the same static register, which the field initialisers below fill
		// once.
		return register;
	}
	
	//*************************************************************************
	//*** REGISTERED THINGS
	//***
	//*************************************************************
	//*** Register tables used by this module
	private static UimRegister register = new UimRegister();
	/**
	 * These initialisers call register, so register must stay declared above them. Static fields
	 * are initialised in textual order, and a later declaration would leave register null at this
	 * point.
	 */
	private static final REntity T_phinza_sysRoles = register.table("phinza", "sysRoles");
	private static final REntity T_phinza_smBSRole = register.table("phinza", "smBSRole");
	private static final REntity T_phinza_sysGroupRoles = register.table("phinza", "sysGroupRoles");
	private static final REntity T_phinza_sysUserRoles = register.table("phinza", "sysUserRoles");
	private static final REntity T_phinza_sysRoleMenus = register.table("phinza", "sysRoleMenus");
	
	//*************************************************************
	//*** Register panels used by this module
	private static final RPanel P_search = register.panel("search");
	private static final RPanel P_add = register.panel("add");
	private static final RPanel P_list = register.panel("list");
	private static final RPanel P_bsEntry = register.panel("bsEntry");
	private static final RPanel P_blank0 = register.panel("blank0");	// blank section in mode 0
	private static final RPanel P_blank1 = register.panel("blank1");	// blank section in mode 1
	private static final RPanel P_general = register.panel("general");
	//************************************************************************************************************
	
	
	/**
	 * Constructor
	 * @throws UiModuleException 
	 */
	public RoleMaintenanceUIM()
	throws UiModuleException
	{
	}
	

	@Override
	public boolean init(UimHelper uh)
	throws DinaaException, ServletException, IOException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		AltLang lang = new AltLang(req, res, "phinza");

		//*********************************************************************
		//*** Load the configuration parameters
		String cfgFilename = uh.getApplication().cfgFilename(CONFIG_DIRECTORY, CONFIG_FILENAME);
		XData config;
		try (FileInputStream is = new FileInputStream(cfgFilename)) {
			config = new XData(is);
		}
		config.getDocument();
		uh.setXml(TAB_CONFIG_NAME, config);

		
		//*********************************************************************
		//*** The tabs are configurable, so work out which tabs are required.
		XData conf = uh.getXml(RoleMaintenanceUIM.TAB_CONFIG_NAME, 2);
		// Each tab element supplies a name and a pluggin. Entries named newline are left out of
		// this map, and a repeated name keeps the last pluggin.
		XNodes tabs = conf.getNodes("./tab");
		Hashtable<String,String> tabNames = new Hashtable<String,String>();
		tabs.first();
		while (tabs.next()) {
			String name = tabs.getText("name");
			if (name.equals("newline")) {
				continue; // skip over 'newline' tabs.
			}
			String pluggin = tabs.getText("pluggin");
			tabNames.put(name, pluggin);
		}
		
		//*********************************************************************
		//*** Generate initialisation function for the multi part screen
		//***  If a role code was passed as a parameter,
		//***  we will select that and make it the selected row in the list.
		//***  Otherwise we will perform a search.
		StringBuffer initFunction = new StringBuffer();
		initFunction.append("function initialisePage()\n");
		initFunction.append("{\n");
		String roleCode = uh.getInput("//roleCode");
		// An incoming roleCode makes the page open on that role; otherwise the page starts with a
		// search. Backslashes are doubled before the quote and newline replacements so that the
		// backslashes those add are not doubled again. For example, a'b becomes a\'b, and <
		// becomes \x3C so no literal < enters the script.
		if (!roleCode.equals("")) {
			// Escape the role code so it stays inside the JavaScript string literal
			String jsRoleCode = roleCode.replace("\\", "\\\\").replace("'", "\\'")
					.replace("\n", "\\n").replace("\r", "\\r").replace("<", "\\x3C");
			initFunction.append( " selectRoleOnLoad('" + jsRoleCode + "');\n");
		} else {
			initFunction.append( " initialSearch();\n");
		}
		// appSetCallbacks(0) is appended in both cases, after the select or search call.
		initFunction.append( " appSetCallbacks(0);\n");
		initFunction.append( "}\n" );

		
		//*********************************************************************
		//*** Generate the layout.xml section of the multi-part screen.
		//***  Create the program XML.
		startPageDefinition();		
		// startPageDefinition, the appends and endPageDefinition must run in this order, and
		// endPageDefinition passes the layout on together with the register. Section 0 holds
		// search, add, blank0 and one mode per tab name, starting in search; section 1 holds list,
		// search, bsEntry and blank1.
		appendPageDefinition("<multiPartScreen>\n"); 
		
		appendPageDefinition( "  <section>\n");
		appendPageDefinition( "    <mode>search</mode>\n");
		appendPageDefinition( "\t   <mode>add</mode>\n");
		appendPageDefinition( "    <mode>blank0</mode>\n");
		// first() is called again so that the second pass over tabs starts from the beginning,
		// because the first loop ran to the end.
		tabs.first();
		while (tabs.next()) {
			String mode = tabs.getText("name");
			appendPageDefinition("    <mode>" + mode + "</mode>\n");
		}
		appendPageDefinition( "    <initialMode>search</initialMode>\n");
		appendPageDefinition( "  </section>\n"); 
		appendPageDefinition( "  <section>\n");
		appendPageDefinition( "    <mode>list</mode>\n");
		appendPageDefinition( "    <mode>search</mode>\n");
		appendPageDefinition( "    <mode>bsEntry</mode>\n");
		appendPageDefinition( "    <mode>blank1</mode>\n");
		appendPageDefinition( "  </section>\n");
		appendPageDefinition( "  <initFunction>\n");
		appendPageDefinition( "    <name>initialisePage</name>\n");
		// xmlFmt escapes the generated script so its characters cannot break the surrounding XML.
		appendPageDefinition( "    <javascript>" + XData.xmlFmt(initFunction.toString()) + "</javascript>\n");		
		appendPageDefinition( "  </initFunction>\n");		
		appendPageDefinition(  "</multiPartScreen>\n");
		endPageDefinition(uh, register);	// init the page defininition
		
		
		//*********************************************************************
		//*** Modify the form definition data for each section
		XmlSectionDefinition fd;
		
		
		//*************************************************************
		//*** Section #0 - Search
		fd = new XmlSectionDefinition();
		// The search panel's roleCode and name fields are the criteria that searchUserRoleRecords
		// reads through xmlSearchFromReply.
		fd.startField("roleCode", 3);
		fd.startField("name", 3);
		fd.startField("searchButton", 1);
		fd.addFunction("searchForRoles", 101, 1, null);
		uh.setSectionDefinition(0, P_search, fd);
		
		
		//*************************************************************
		//*** Section #0 - Add
		fd = new XmlSectionDefinition();
		// The save operation in handler reads this add definition back to build its put request.
		fd.startField("roleCode", 1);
		fd.saveAs("roleCode");
		fd.startField("name", 1);
		fd.saveAs("name");
		fd.startField("description", 1);
		fd.saveAs("description");
		uh.setSectionDefinition(0, P_add, fd);
		


		//*************************************************************
		//*** Tabs initialisation
		TabHelper.initForAllTabs(this, uh, 0, conf);
		
		//*************************************************************
		//*** Section #1 - Search result list
		DDEntity entity = ToolTwist.findEntity(T_phinza_sysRoles);
		ButtonList buttons = new ButtonList();
		buttons.add(202, "selectButton", "selectRole"); 
		buttons.setLabel(lang.getString("Edit", null, this.getClass().getName()));
		buttons.add(202, "deleteButton", "deleteRole");
		buttons.setLabel(lang.getString("Delete", null, this.getClass().getName()));
		String heading = lang.getString("Search Result", null, "RoleMaintenanceUIM");
		XData listDef = listFieldDefinition(req, res, entity, heading, "sysRoles_data", buttons, true);
		uh.setSectionDefinition(1, P_list, listDef);
		
		
		//*************************************************************
		//*** Section #1 - phinza.smBSRole
		fd = new XmlSectionDefinition();
		// A change of mainService calls serviceChange, and skExBusinessServiceLink is the only
		// field saved. handler's saveBusinessService op in section 1 writes this panel's fields.
		fd.startField("mainService", 1);
		fd.addFunction("serviceChange", 103, 1, null);
		fd.startField("skExBusinessServiceLink", 1);
		fd.saveAs("skExBusinessServiceLink");
		fd.startField("saveBusinessService", 1);
		fd.addFunction("saveBusinessService", 101, 1, null);
		uh.setSectionDefinition(1, P_bsEntry, fd);
		
		return true;
	}


	@Override
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData)
	throws ServletException, IOException, DinaaException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();

		// Check whether the user has clicked on the 'goto asset' link
		String gotoAsset = uh.getRequestParameter("gotoAsset");
		if (gotoAsset != null)
		{
			String skSerializedItemLink = req.getParameter("skSerializedItemLink");
			// A gotoAsset request without skSerializedItemLink fails here, before either section
			// is handled.
			if (skSerializedItemLink == null) throw new DinaaException("Missing parameter skSerializedItemLink");
			
			String xml =
			"  <inputData>\n" +
			"     <skSerializedItemLink>" + XData.xmlFmt(skSerializedItemLink) + "     </skSerializedItemLink>\n" +			
			"  </inputData>";
			XData input;

			//*** Get the role code for this service
			input = new XData(xml);
			String roleCode = (String)uh.getValue("roleCode");				
			xml =
			"  <inputData>\n" +
			"     <roleCode>" + XData.xmlFmt(roleCode) + "     </roleCode>\n" +
			"  </inputData>";
			input = new XData(xml);	
		}

		// If we are handling the main panel, see what the user is doing
		if (sectionNo == 0)
		{
			// In section 0 the op parameter chooses select, searchMode, add or save. Any other op
			// goes to the tab plugin that TabHelper picks from the configured tab list.
			String operation = req.getParameter("op");
			
			if (operation.equals("select"))
			{
				String roleCode = uh.getRequestValue("roleCode");
				if (roleCode == null) throw new DinaaException("Expected parameter 'roleCode'");
				// The selected roleCode is kept in the helper's values, where the tab plugins and
				// saveBusinessService read it; blank0 is then shown.
				uh.setValue("roleCode", roleCode);
				return uh.forwardToPanel(sectionNo, P_blank0);
			}
				
			else if (operation.equals("searchMode"))
			{
				return uh.forwardToPanel(sectionNo, P_search);
			}
			else if (operation.equals("add"))
			{
				return uh.forwardToPanel(sectionNo, P_add);
			}
			else if (operation.equals("save"))
			{

				// The entity lookup and the roleCode check both happen before any write, so a
				// request without a role code stores nothing. The put combines the fixed-field XML
				// with the reply fields named in the add definition.
				DDEntity entity = ToolTwist.findEntity(T_phinza_sysRoles);
				if (entity == null) throw new UiModuleException("Internal Error: Unknown entity: D:phinza:sysRoles");

				// Get the roleCode of the new role
				String roleCode = uh.getRequestValue("roleCode");
				// Check the roleCode is not null
				if (roleCode == null) {
					throw new UiModuleException("Missing parameter: roleCode");
				}
				
				// Get the definition of the "add" section.
				XData def = uh.getSectionDefinition(0, P_add);
				
				Xpc xpc = uh.getXpc();
				xpc.start(T_phinza_sysRoles, "put");
				xpc.input(fixedFieldXmlForUpdate(req, res, entity));
				xpc.input(uh.xmlUpdateFromReply(entity, def));
				xpc.run(uh, "done;notfound", null);
				
				// After saving a new record, take the user to the "blank" panel.
				uh.setValue("roleCode", roleCode);
				// roleCode is stored first so that the tabs shown next load the role just added.
				return uh.forwardToPanel(sectionNo, P_blank0);
			}
			else {
				// Find the name of the current tab, and forward
				// it to the appropriate tab plugin.
				XData config = uh.getXml(TAB_CONFIG_NAME, 2);
				XNodes tabs = config.getNodes("./tab");
				return TabHelper.loadDataForTabSection(req, res, uh, sectionNo, loadingInitialData, this, tabs);
			}
		}
		else // Handling the results list panel
		{
			// Section 1 handles the list operations; any op not listed below raises a
			// ServletException that names it.
			String operation = req.getParameter("op");
			
			if (operation.equals("search"))
			{
				return uh.forwardToPanel(sectionNo, searchUserRoleRecords(uh));
			}
			else if (operation.equals("delete"))
			{
				// A missing or empty roleCodeDelete skips the delete, but the search still reruns,
				// so the list is refreshed either way.
				String roleCode = uh.getRequestValue("roleCodeDelete");
				if (roleCode != null && !roleCode.equals("")) {
					deleteUserRole(uh, roleCode);
				}
				return uh.forwardToPanel(sectionNo, searchUserRoleRecords(uh));
			}
			else if (operation.equals("searchResult"))
			{
				return uh.forwardToPanel(sectionNo, P_list);
			}
			else if (operation.equals("sortByColumn"))
			{
				// A missing or non-numeric columnNo makes parseInt throw NumberFormatException,
				// which is ignored, so the list is shown again unsorted. For example, columnNo=abc
				// leaves the rows in their current order.
				try {
				String columnNoStr = uh.getRequestValue("columnNo");
				int columnNo = Integer.parseInt(columnNoStr);
				uh.sortXmlTable(sectionNo, P_list, "row", columnNo);
				} catch (NumberFormatException e) {}
				return uh.forwardToPanel(sectionNo, P_list);
			}
			else if (operation.equals("bsEntry"))
			{
				return uh.forwardToPanel(sectionNo, P_bsEntry);
			}
			else if (operation.equals("saveBusinessService"))
			{
				// The role code set by select or save links the new smBSRole row through
				// sysRolesLink, and the panel stays on bsEntry afterwards.
				String roleCode = uh.getString("roleCode");
				
				DDEntity entity = ToolTwist.findEntity(T_phinza_smBSRole);
					if (entity == null) throw new UiModuleException("Internal Error: Unknown entity: D:phinza:smBSRole");
	
				XData def = uh.getSectionDefinition(1, P_bsEntry);
	
				Xpc xpc = uh.getXpc();
				xpc.start(T_phinza_smBSRole, "put");
				xpc.attrib("sysRolesLink", roleCode);
				xpc.input(uh.xmlUpdateFromReply(entity, def));
				xpc.run(uh, "done;notfound", null);
				return uh.forwardToPanel(sectionNo, P_bsEntry);
			}

			else if (operation.equals("blank"))
			{
				return uh.forwardToPanel(sectionNo, P_blank1);
			}

			else
				throw new ServletException("Unknown operation '" + operation + "'");
		}
	}

	@Override
	public UimResult firstTimeHandler(UimHelper uh)
	throws ServletException, IOException, DinaaException
	{
		// forwardToPage shows the page whose layout init defined.
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();

		// Forward to the first section used by this UI module
		return forwardToPage(req, res);
	}

	
	/**
	 * Called by the tab plugins' saveDataForSection. It always updates sysRoles from the fields of
	 * the general panel's section-0 definition, whichever tab triggered the save.
	 */
	public void saveRole(UimHelper uh)
	throws DinaaException, ServletException, IOException
	{
		XData def = uh.getSectionDefinition(0, P_general);
		DDEntity entity = ToolTwist.findEntity(T_phinza_sysRoles);
		Xpc xpc = uh.getXpc();
		xpc.start(T_phinza_sysRoles, "update");
		xpc.input(uh.xmlUpdateFromReply(entity, def));
		xpc.run(uh, "done;notfound", null);
	}
	 
	 

    /**
     * Runs a select on sysRoles with the fixed-field XML and the criteria from the search panel,
     * storing the reply as sysRoles_data for the list panel. Rows are sorted by roleCode only when
     * the reply root is select, so any other reply, such as notfound, is left as it is. P_list is
     * returned in every case.
     */
    private RPanel searchUserRoleRecords(UimHelper uh)
    throws DinaaException
    {
    	HttpServletRequest req = uh.getRequest();
    	HttpServletResponse res = uh.getResponse();

		DDEntity entity = ToolTwist.findEntity(T_phinza_sysRoles);
		if (entity == null) throw new UiModuleException("Internal Error: Unknown entity: D:phinza:sysRoles");

		XData definition = uh.getSectionDefinition(0, P_search);
		
		Xpc xpc = uh.getXpc();
		xpc.start(T_phinza_sysRoles, "select", "maxRecords='-1'");
		xpc.input(fixedFieldXmlForSearch(req, res, entity));
		xpc.input(uh.xmlSearchFromReply(entity, definition, 0));
		XData output = xpc.run(uh, "select;notfound", "sysRoles_data");
		if (output.getRootType().equals("select")) {
			uh.sortXmlTable(1, P_list, "row", "roleCode");
		}

		return P_list;
    }

    /**
     * Removes the role's rows in sysGroupRoles, sysUserRoles and sysRoleMenus before the sysRoles
     * row itself, so a failure part-way leaves the role row in place. Each step takes a fresh Xpc
     * from the helper.
     */
    private void deleteUserRole(UimHelper uh, String roleCode)
    throws DinaaException
    {

		Xpc xpc = uh.getXpc();
		xpc.start(T_phinza_sysGroupRoles, "delete");
		xpc.attrib("roleCode", roleCode);
		xpc.run(uh, "done;notfound", null);

		xpc = uh.getXpc();
		xpc.start(T_phinza_sysUserRoles, "delete");
		xpc.attrib("roleCode", roleCode);
		xpc.run(uh, "done;notfound", null);

		xpc = uh.getXpc();
		xpc.start(T_phinza_sysRoleMenus, "delete");
		xpc.attrib("roleCode", roleCode);
		xpc.run(uh, "done;notfound", null);

		xpc = uh.getXpc();
		xpc.start(T_phinza_sysRoles, "delete");
		xpc.attrib("roleCode", roleCode);
		xpc.run(uh, "done;notfound", null);
    }
    
}
