/*
 * Maintains user groups on a two-section Ajax screen. Section 0 handles search, edit and add, and
 * section 1 shows the group list, a group's user list, or a blank view. init builds the page
 * definition and all field definitions once, storing them under sectionN_mode_fieldDefinition
 * keys. handler then routes each request by section number and the "op" parameter. The company
 * number comes from the session security, and every sysUserGroup query is scoped to it. Delete and
 * user-list requests first check that the group belongs to that company.
 */
package ralvoNex.groupmaint;

import com.dinaa.DinaaException;
import com.dinaa.data.XData;
import com.dinaa.misc.AltLang;
import com.dinaa.ui.UiModuleException;
import com.dinaa.ui.UimHelper;
import com.dinaa.ui.UimResult;
import com.dinaa.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tooltwist.misc.AjaxUIM;
import tooltwist.misc.ButtonList;
import tooltwist.misc.RPanel;
import tooltwist.misc.UimRegister;
import tooltwist.misc.XmlSectionDefinition;
import tooltwist.repository.DDEntity;
import tooltwist.repository.EntityType;
import tooltwist.repository.ToolTwist;

public class GroupMasterMaintUIM extends AjaxUIM {

	private static final long serialVersionUID = -7068745469777943536L;
	/**
	 * One logger is shared by all instances.
	 */
	static Logger logger = LoggerFactory.getLogger(GroupMasterMaintUIM.class);

	/**
	 * Static, so the panel list is built once and shared by every instance of this module.
	 */
	private static UimRegister register = new UimRegister();

	/**
	 * Exposes the static register, so callers see the panels registered below.
	 */
	public UimRegister getRegisteredItems() {
		return register;
	}

	/**
	 * Each panel is registered by name when the class loads. handler passes these constants to
	 * forwardToPanel to choose what a section shows.
	 */
	private static final RPanel P_userList = register.panel("userList");
	private static final RPanel P_list = register.panel("list");
	private static final RPanel P_view = register.panel("view");
	private static final RPanel P_edit = register.panel("edit");
	private static final RPanel P_add = register.panel("add");
	private static final RPanel P_search = register.panel("search");
	private static final RPanel P_noData = register.panel("noData");

	public GroupMasterMaintUIM() throws UiModuleException {
	}

	/**
	 * init runs the setup step: it stores the page layout and the field definitions of each
	 * section in the helper, then returns true.
	 */
	public boolean init(UimHelper uh) throws DinaaException, ServletException, IOException {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();

		// The language is built from the current request and response for the "phinza"
		// application, and it is used for button labels and column headings.
		AltLang lang = new AltLang(req, res, "phinza");
		// This is the default action
		String initFunction = "function initialisePage()\n" + "{\n" + " searchButtonPressed();\n" + "}\n";
		// Section 0 can be in the search, edit or add mode and starts in search. Section 1 can be
		// in the list, userList, view or blank mode.
		String xml = "<multiPartScreen>\n" + "  <section>\n" + "	   <mode>search</mode>\n" + "    <mode>edit</mode>\n" + "    <mode>add</mode>\n"
				+ "    <initialMode>search</initialMode>\n" + "  </section>\n" + "  <section>\n" + "    <mode>list</mode>\n" + "    <mode>userList</mode>\n" + "    <mode>view</mode>\n"
				+ "    <mode>blank</mode>\n" + "  </section>\n" + "  <initFunction>\n" + "    <name>initialisePage</name>\n" + "    <javascript>" + XData.xmlFmt(initFunction)
				+ "</javascript>\n" + "  </initFunction>\n" + "</multiPartScreen>\n";
		uh.setXml("pageDefinition", new XData(xml));

		/*
		 * Search section field definitions
		 */

		XmlSectionDefinition fd = new XmlSectionDefinition();
		// The search form has two criteria fields, groupCode and name. Their request parameters
		// are read by searchUserGroupRecords.
		fd.startField("groupCode", 1);

		fd.startField("name", 1);

		fd.startField("searchButton", 1);
		fd.addFunction("searchForGroups", 101, 1, null);
		// The key follows the pattern section number, then mode, then fieldDefinition, which
		// matches the modes declared in the page definition above.
		uh.setXml("section0_search_fieldDefinition", fd.getDefinition());

		/* Multipart screen **********************************************************************
		 * List Field definition
		 ******************************************************************************************/

		DDEntity entity = ToolTwist.findEntity("phinza", EntityType.TABLE, "sysUserGroup");

		// The buttons
		ButtonList buttons = new ButtonList();
		// Each setLabel call follows its add call, so it labels the button that was just added:
		// Edit goes to selectGroup and Delete to deleteGroup.
		buttons.add(202, "selectButton", "selectGroup");
		buttons.setLabel(lang.getString("Edit", null, getClass().getName()));
		buttons.add(202, "deleteButton", "deleteGroup");
		buttons.setLabel(lang.getString("Delete", null, getClass().getName()));

		// The list columns are generated from the sysUserGroup entity, and the rows are read from
		// groupList_data, the same name searchUserGroupRecords stores its results under.
		XData listDef = listFieldDefinition(req, res, entity, "", "groupList_data", buttons, true);
		uh.setXml("section1_list_fieldDefinition", listDef);

		/*
		 * Details section
		 */
		fd = new XmlSectionDefinition();

		// Starts the edit/add form with a section heading, before any of its fields.
		String addToDefn = "<field>\n" + "<type>section</type>\n" + "<label>User Group Master Record</label>\n" + "</field>\n";
		fd.appendSectionXml(addToDefn);

		// Each field is saved under its own name. The save branch in handler rebuilds the update
		// from this definition using xmlUpdateFromReply.
		fd.startField("groupCode", 1);
		fd.saveAs("groupCode");

		fd.startField("name", 1);
		fd.saveAs("name");

		fd.startField("description", 1);
		fd.saveAs("description");

		fd.startField("administrator", 1);
		fd.saveAs("administrator");

		fd.startField("system", 1);
		fd.saveAs("system");

		fd.startField("emailAddress", 1);
		fd.saveAs("emailAddress");

		// userList is a button-like field. It calls showUserList and has no saveAs, so it never
		// takes part in a save.
		fd.startField("userList", 1);
		fd.addFunction("showUserList", 101, 1, null);


		// These validation functions are added to the edit definition. Each is marked with type S
		// and useUrl N.
		addToDefn = "\n<validationFunction>"
				+ "  <name>ttValidateNotEmpty</name>"
				+ "  <type>S</type>"
				+ "  <useUrl>N</useUrl>"
				+ "</validationFunction>"
				+ "<validationFunction>"
				+ "  <name>ttValidateDouble</name>"
				+ "  <type>S</type>"
				+ "  <useUrl>N</useUrl>"
				+ "</validationFunction>"
				+ "<validationFunction>"
				+ "  <name>ttValidateInteger</name>"
				+ "  <type>S</type>"
				+ "  <useUrl>N</useUrl>"
				+ "</validationFunction>";
		fd.appendSectionXml(addToDefn);
		// Both the edit and the add modes are shown in section 0 of this definition, so the save
		// branch reads it back from this key.
		uh.setXml("section0_edit_fieldDefinition", fd.getDefinition());
		
		
		// Entity used for the user list column headings
		final DDEntity groupMapEntity = ToolTwist.findEntity("phinza", EntityType.TABLE, "sysGroupMap");

        // A fresh definition is started, so the user-list table does not inherit fields from the
        // edit form.
        fd = new XmlSectionDefinition();

		String addToDefnDetails = "<mode>\n" + "<name>details</name>\n" + "<description>Display user list</description>\n" + "</mode>\n";
		fd.appendSectionXml(addToDefnDetails);

		// The user table is sortable. It reads its rows from the sysGroupMap elements under the
		// root of userList_data, and each userCode links to the sysUserMaster entity.
		addToDefnDetails = "<field>\n" + "	<type>table</type>\n" + "	<name>rowUser</name>\n" + "	<name>attribute</name>\n"
		// Sortable columns
				+ "	<sortableColumns>Y</sortableColumns>\n"
				+ "	<tableData>userList_data</tableData>\n" + "	<rowDescription>Attribute</rowDescription>\n" + "	<rowData>/*/sysGroupMap</rowData>\n"
				+ "	<column>\n" + "		<name>userCode</name>\n" + "		<heading>" + XData.xmlFmt(getEntityColumnHeading(lang, groupMapEntity, "userCode"))
				+ "			</heading>\n" + "		<type>label</type>\n" + "		<value>userCode</value>\n" + "		<linkEntity>sysUserMaster</linkEntity>"
				+ "	</column>\n" + "</field>\n";
		fd.appendSectionXml(addToDefnDetails);
		uh.setXml("section1_userList_fieldDefinition", fd.getDefinition());

		return true;
	}

	/**
	 * The first request forwards straight to the page, and the sections then load through handler.
	 */
	public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException, DinaaException {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		return forwardToPage(req, res);
	}

	@SuppressWarnings("unused")
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData) throws ServletException, IOException, DinaaException {

		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();

		logger.debug("Entering loadDataforSection, with Section Number " + sectionNo);

		XpcSecurity xpcSec = XpcSecurity.getSecurityFromSession(req, res, "phinza");

		// The company number from the session scopes every sysUserGroup select, put and delete
		// that follows.
		String companyNo = xpcSec.getValue("companyNo").toString();

		if (sectionNo == 0) {
			// Section 0 supports select, add, save and searchMode.
			String operation = req.getParameter("op");

			if (operation.equals("select")) {
				String key = req.getParameter("groupCode");
				if (key == null) {
					throw new DinaaException("Expected parameter 'groupCode'");
				}
				String name = "phinza.D.sysUserGroup";

				// The request is built piece by piece with xpcInput and then run by the xpc call.
				// That call passes select;notfound and the data name usergroup_data.
				xpcInput("<xpc>\n");
				xpcInput("  <" + name + " method=\"select\">\n");
				xpcInput("    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n");
				xpcInput("    <groupCode>" + XData.xmlFmt(key) + "</groupCode>\n");
				xpcInput("  </" + name + ">\n");
				xpcInput("</xpc>");
				XData output = xpc(req, res, "select;notfound", "usergroup_data");
				logger.debug("XML = " + output.getXml());
				// newRecord F marks an existing record shown in edit mode; the add branch sets T
				// instead.
				uh.setValue("newRecord", "F");
				return uh.forwardToPanel(0, P_edit);

			} else if (operation.equals("add")) {
				// usergroup_data is reset to empty XData, so the add form does not show the
				// previously selected group.
				uh.setXml("usergroup_data", new XData());
				uh.setValue("newRecord", "T");
				return uh.forwardToPanel(0, P_add);
			} else if (operation.equals("save")) {
				// Get information about the entity
				DDEntity entity = ToolTwist.findEntity("phinza", EntityType.TABLE, "sysUserGroup");
				// The edit definition stored by init says which fields xmlUpdateFromReply takes
				// from the request.
				XData def = uh.getXml("section0_edit_fieldDefinition", 2);

				if (entity == null) {
					throw new UiModuleException("Unknown entity: sysUserGroup");
				}

				/*
				 * Update/insert the database record
				 */
				String key = req.getParameter("groupCode");
				String name = "phinza.D.sysUserGroup";
				xpcInput("<xpc>\n");
				xpcInput("  <" + name + " method=\"put\">\n");
				xpcInput("    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n");

				xpcInput(uh.xmlUpdateFromReply(entity, def));

				xpcInput("  </" + name + ">\n");
				xpcInput("</xpc>");
				xpc(req, res, "done", null);

				// Reselect the updated record
				xpcInput("<xpc>\n");
				xpcInput("  <" + name + " method=\"select\">\n");
				xpcInput("    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n");
				xpcInput("    <groupCode>" + XData.xmlFmt(key) + "</groupCode>\n");
				xpcInput("  </" + name + ">\n");
				xpcInput("</xpc>");
				xpc(req, res, "select;notfound", "usergroup_data");
				uh.setValue("newRecord", "F");

				return uh.forwardToPanel(0, P_edit);
			} else if (operation.equals("searchMode")) {
				return uh.forwardToPanel(0, P_search);
			} else {
				throw new ServletException("Unknown operation '" + operation + "'");
			}
		} else {
			// Section 1 supports search, delete, searchResult, sortByColumn, userList,
			// sortByColumnUser and blank.
			String operation = req.getParameter("op");
			if (operation.equals("search")) {
				// searchUserGroupRecords returns "list" or "noData", and that value picks the
				// panel for section 1.
				return forwardToSection(req, res, 1, searchUserGroupRecords(req, res, uh, companyNo));
			} else if (operation.equals("delete")) {
				String groupCode = uh.getRequestValue("groupCodeDelete");
				// The delete is skipped when the code is null, empty or belongs to another
				// company. The list is searched again either way.
				if (groupCode != null && !groupCode.equals("") && isCompanyGroup(req, res, companyNo, groupCode))
					deleteUserGroup(req, res, companyNo, groupCode);
				return forwardToSection(req, res, 1, searchUserGroupRecords(req, res, uh, companyNo));
			} else if (operation.equals("searchResult")) {
				return uh.forwardToPanel(1, P_list);
			} else if (operation.equals("sortByColumn")) {
				try {
					// If columnNo is not a number, the sort is skipped and the list is shown again
					// unchanged.
					String columnNoStr = uh.getRequestValue("columnNo");
					int columnNo = Integer.parseInt(columnNoStr);
					uh.sortXmlTable(1, P_list, "row", columnNo);
				} catch (NumberFormatException e) {
				}
				return uh.forwardToPanel(1, P_list);
			} else if (operation.equals("userList")) {
				String key = req.getParameter("groupCode");
				// The sysGroupMap select below filters only by groupCode, so ownership by the
				// session's company is checked here first. A missing or foreign group shows the
				// noData panel.
				if (!isCompanyGroup(req, res, companyNo, key)) {
					return uh.forwardToPanel(1, P_noData);
				}
				String name = "phinza.D.sysGroupMap";
				xpcInput("<xpc>\n");
				xpcInput("  <" + name + " method=\"select\">\n");
				xpcInput("    <groupCode>" + XData.xmlFmt(key) + "</groupCode>\n");
				xpcInput("  </" + name + ">\n");
				xpcInput("</xpc>");
				XData output = xpc(req, res, "select;notfound", "userList_data");
				if (output.getRootType().equals("notfound")) {
					return uh.forwardToPanel(1, P_noData);
				}
				uh.setXml("userList_data", output);
				// The user list starts sorted by userCode. The sortByColumnUser branch can re-sort
				// it by column number later.
				uh.sortXmlTable(1, P_userList, "rowUser", "userCode");
				return uh.forwardToPanel(1, P_userList);
			} else if (operation.equals("sortByColumnUser")) { // Sorts the user list table
				try {
					String columnNoStr = uh.getRequestValue("columnNo");
					int columnNo = Integer.parseInt(columnNoStr);
					uh.sortXmlTable(1, P_userList, "rowUser", columnNo);
				} catch (NumberFormatException e) {
				}
				return uh.forwardToPanel(1, P_userList);
			} else if (operation.equals("blank")) {
				return uh.forwardToPanel(1, P_view);
			}

			uh.setXml("section" + sectionNo + "_data", new XData("<notfound/>"));
			throw new ServletException("Unknown operation '" + operation + "'");
		}
	}

	/**
	 * Search for User Group by Code or by Name
	 * 
	 * @param req
	 * @param res
	 * @param uh
	 * @return The next section to display (list, or noData)
	 * @throws DinaaException
	 */
	private String searchUserGroupRecords(HttpServletRequest req, HttpServletResponse res, UimHelper uh, String companyNo) throws DinaaException {
		// The query starts as a single space. If groupCode is present it replaces the space, and
		// name is added after it. If neither is present, only companyNo filters. For example,
		// groupCode=AD and name=x produces two like clauses.
		String qStr = " ";
		if (req.getParameter("groupCode") != null) {
			qStr = "<groupCode op=\"like\">" + XData.xmlFmt(req.getParameter("groupCode")) + "</groupCode>\n";
		}
		if (req.getParameter("name") != null) {
			qStr += "<name op=\"like\">" + XData.xmlFmt(req.getParameter("name")) + "</name>\n";
		}
		String name = "phinza.D.sysUserGroup";
		// Unlike the xpcInput calls, this request is built as one string and passed as XData.
		String xml = "<xpc>\n" + "  <" + name + " method=\"select\" maxRecords='-1'>\n" + "\t\t<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n" + qStr + "  </"
				+ name + ">\n" + "</xpc>";
		XData output = xpc(req, res, new XData(xml), "select;notfound", null);
		// currentMode is "list" in both outcomes. Only the returned panel name differs.
		if (output.getRootType().equals("notfound")) {
			uh.setValue("currentMode", "list");
			return "noData";
		}
		// Set the output data into a variable
		uh.setXml("groupList_data", output);

		// Set the current mode
		uh.setValue("currentMode", "list");
		// Results are first shown sorted by groupCode.
		uh.sortXmlTable(1, P_list, "row", "groupCode");
		return "list";

	}

	/**
	 * Returns false for a null code without querying. Otherwise it returns true when the select
	 * for this company and code does not come back as notfound.
	 */
	private boolean isCompanyGroup(HttpServletRequest req, HttpServletResponse res, String companyNo, String groupCode) throws DinaaException {
		if (groupCode == null) {
			return false;
		}
		String name = "phinza.D.sysUserGroup";
		String xml = "<xpc>\n" + "  <" + name + " method=\"select\">\n" + "    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n" + "    <groupCode>"
				+ XData.xmlFmt(groupCode) + "</groupCode>\n" + "  </" + name + ">\n" + "</xpc>";
		XData output = xpc(req, res, new XData(xml), "select;notfound", null);
		return !output.getRootType().equals("notfound");
	}

	/**
	 * Deletes the group's sysGroupRoles rows, then its sysGroupMap rows, then the sysUserGroup row
	 * itself. Each delete accepts done or notfound, so a group with no roles or members is deleted
	 * without error.
	 */
	private void deleteUserGroup(HttpServletRequest req, HttpServletResponse res, String companyNo, String groupCode) throws DinaaException {
		String name = "phinza.D.sysGroupRoles";
		xpcInput("<xpc>\n");
		xpcInput("  <" + name + " method='delete'>\n");
		xpcInput("		<groupCode>" + XData.xmlFmt(groupCode) + "</groupCode>");
		xpcInput("	</" + name + ">\n");
		xpcInput("</xpc>");
		// notfound is accepted as a result, because a group may have no roles.
		xpc(req, res, "done;notfound", null);

		// Remove all the mapping elements from the sysGroupMap
		name = "phinza.D.sysGroupMap";
		xpcInput("<xpc>\n");
		xpcInput("  <" + name + " method='delete'>\n");
		xpcInput("		<groupCode>" + XData.xmlFmt(groupCode) + "</groupCode>");
		xpcInput("	</" + name + ">\n");
		xpcInput("</xpc>");
		xpc(req, res, "done;notfound", null);

		// Delete the sysUserGroup
		name = "phinza.D.sysUserGroup";
		xpcInput("<xpc>\n");
		xpcInput("  <" + name + " method='delete'>\n");
		xpcInput("		<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>");
		xpcInput("		<groupCode>" + XData.xmlFmt(groupCode) + "</groupCode>");
		xpcInput("	</" + name + ">\n");
		xpcInput("</xpc>");
		// The group row is deleted last, after its roles and memberships, so no role or mapping
		// rows are left for a deleted group.
		xpc(req, res, "done;notfound", null);
	}
}
