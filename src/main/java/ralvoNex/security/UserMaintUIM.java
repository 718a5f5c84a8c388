package ralvoNex.security;

import com.dinaa.DinaaException;
import com.dinaa.data.XData;
import com.dinaa.misc.AltLang;
import com.dinaa.ui.UiModuleException;
import com.dinaa.ui.UimHelper;
import com.dinaa.ui.UimResult;
import com.dinaa.xpc.Xpc;
import com.dinaa.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tooltwist.basic.AuthConfigSingleton;
import tooltwist.codeStatus.TtClass;
import tooltwist.codeStatus.TtStatus;
import tooltwist.codeStatus.TtTestStatus;
import tooltwist.misc.AjaxUIM;
import tooltwist.misc.ButtonList;
import tooltwist.misc.REntity;
import tooltwist.misc.RPanel;
import tooltwist.misc.RXpc;
import tooltwist.misc.StringEncrypter;
import tooltwist.misc.TooltwistUtils;
import tooltwist.misc.UimRegister;
import tooltwist.misc.XmlSectionDefinition;
import tooltwist.repository.DDAttribute;
import tooltwist.repository.DDEntity;
import tooltwist.security.UserRoleMapMaintUIM;
import tooltwist.workflow.WfInstance;

@TtTestStatus("Test_UserLoginMaintenance")
@TtClass(TtStatus.DEVELOPING)
public class UserMaintUIM extends AjaxUIM {

	private static final long serialVersionUID = -8067951688334600047L;
	static Logger logger = LoggerFactory.getLogger(UserMaintUIM.class);

	private static UimRegister register = new UimRegister();
	@Override
	public UimRegister getRegisteredItems() {
		return register;
	}


	/*
	 * Application objects.
	 */
	private final static REntity T_phinza_sysUserMaster = register.table("phinza", "sysUserMaster");
	private final static REntity T_phinza_D_coCustomerMaster = register.table("phinza", "coCustomerMaster");
	private final static REntity T_phinza_D_coEmployee = register.table("phinza", "coEmployee");
	private final static REntity T_phinza_D_coSupplierMaster = register.table("phinza", "coSupplierMaster");
	private final static REntity T_phinza_D_coContactMaster = register.table("phinza", "coContactMaster");
	private final static REntity T_phinza_D_rmOrganisation = register.table("phinza", "rmOrganisation");
	
	private final static RPanel P_edit = register.panel("edit");
	private final static RPanel P_add = register.panel("add");
	private final static RPanel P_search = register.panel("search");
	private final static RPanel P_list = register.panel("list");
	private final static RPanel P_blank = register.panel("blank");
	private final static RPanel P_noData = register.panel("noData");

	private final static RXpc XPC_phinza_V_userMaster = register.xpcObject("phinza.V.userMaster");
	private final static RXpc XPC_phinza_V_GenericSql = register.xpcObject("phinza.V.GenericSql");
	
	public UserMaintUIM() throws UiModuleException {
	}

	public boolean init(
		UimHelper uh) 
	throws DinaaException, ServletException, IOException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		// Get the language this module should use.
		AltLang lang = new AltLang(req, res, "phinza");
		XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		
		/* 
		 * Work out what to do now.
		 * We might be called from a menuTop on the left, or from a workflow step layer upon
		 * a specific document. This will be indicated by any initial data passed into us. 
		 * A data flag indicates which occasion this is.
		 * 
		 * If we were called from a specific document, this module will be working on behalf
		 * of this document, jumping out to another module, and then jumping back.
		 * 
		 * If key is null, this means we were load from the menu item. 
		 */
		String userCode = "";
		String userType = "";
		String userLink = "";
		String key = WfInstance.documentLink_getKey(uh, "sysUserMaster");
		String initialPageMode;
		if (key == null) {
			// This is the left hand menu item calling us. Where to next?
			String contactMode = uh.getInput("//contactMode");
			
			// Check if we are dealing with an existing user
			userCode = uh.getInput("//userCode");
			if (!userCode.equals("")){
				// We are dealing with an existing user
				initialPageMode = "edit";
				uh.setValue("fromContact",uh.getInput("//fromContact") == null ? "N" : uh.getInput("//fromContact")); 
				uh.setValue("fromOrg",uh.getInput("//fromOrg") == null ? "N" : uh.getInput("//fromOrg")); 
				
				
				
			} else if (contactMode.equals("add")) {
				// We need to add a user from a Contact Master page
				initialPageMode = "add";
				userType = uh.getInput("//userType");
				uh.setValue("defaultType", userType);
				userLink = uh.getInput("//userLink");
				uh.setValue("defaultUserLink", userLink);
				uh.setValue("fromContact",uh.getInput("//fromContact") == null ? "N" : uh.getInput("//fromContact"));
				uh.setValue("fromOrg",uh.getInput("//fromOrg") == null ? "N" : uh.getInput("//fromOrg")); 
			} else {
				// We need to use the search page
				initialPageMode = "search";
			}
			
			uh.setValue("fromWorkFlow", "N");
			
		} else if (key.equals("")) {
			// A document has brought us here, but there is no userCode.
			// We should go directly to the creation page.
			// It might be populated from a customer, or employee.
			initialPageMode = "add";
			long workflowId = TooltwistUtils.parseLong(WfInstance.documentLink_getWorkflowId(uh));
			long pId = WfInstance.getParentWorkflowId(security, workflowId);
			String workflowType = WfInstance.getWorkflowType(security, pId);
			if (workflowType.startsWith("employee")) {
				String employeeLink = WfInstance.getKey(security, pId, "coEmployee");
				uh.setValue("defaultUserLink", employeeLink);
				uh.setValue("defaultType", "E");
			} else if (workflowType.startsWith("customer")) {
				String custLink = WfInstance.getKey(security, pId, "coCustomerMaster");
				uh.setValue("defaultUserLink", custLink);
				uh.setValue("defaultType", "C");
			}
			
			uh.setValue("fromWorkFlow", "Y");
			
		} else {
			// A document has brought us here, with a specific userCode.
			userCode = key;
			initialPageMode = "edit";
			uh.setValue("fromWorkFlow", "Y");
			
		}
		
		StringBuffer initFunction = new StringBuffer();
		initFunction.append("function initialisePage()\n");
		initFunction.append("{\n");
		initFunction.append(" appSetCallbacks(0);\n");
		if (initialPageMode.equals("edit")) {
			initFunction.append(" selectUserOnLoad('" + jsStringFmt(userCode) + "');\n");
		} else if (initialPageMode.equals("add")){
			initFunction.append(" addButtonPressed();\n");
		} else {
			initFunction.append(" initialSearch();\n");
		}
		initFunction.append("}\n");

		startPageDefinition();
		appendPageDefinition("<multiPartScreen>\n");
		appendPageDefinition("  <section>\n");
		appendPageDefinition("	   <mode>search</mode>\n");
		appendPageDefinition("    <mode>edit</mode>\n");
		appendPageDefinition("    <mode>add</mode>\n");
		appendPageDefinition("    <mode>save</mode>\n");
		appendPageDefinition("    <initialMode>search</initialMode>\n");
		appendPageDefinition("  </section>\n");
		appendPageDefinition("  <section>\n");
		appendPageDefinition("    <mode>list</mode>\n");
		appendPageDefinition("    <mode>view</mode>\n");
		appendPageDefinition("    <mode>blank</mode>\n");
		appendPageDefinition("  </section>\n");
		appendPageDefinition("  <initFunction>\n");
		appendPageDefinition("    <name>initialisePage</name>\n");
		appendPageDefinition("    <javascript>" + XData.xmlFmt(initFunction.toString()) + "</javascript>\n");
		appendPageDefinition("  </initFunction>\n");
		appendPageDefinition("</multiPartScreen>\n");
		endPageDefinition(uh, register);
		
		DDEntity entity = uh.findEntity(T_phinza_sysUserMaster);
		
		
		DDAttribute attrib;
		
		// get the length of attribute userCode and password 
		// and put into userCodeLength and pwdLength
		attrib = entity.findAttribute("userCode");
		uh.setValue("userCodeLength", "" + attrib.g_ColumnLength());

		attrib = entity.findAttribute("password");
		uh.setValue("pwdLength", "" + attrib.g_ColumnLength());
		
		
		// Create an entity definition for the search screen.
		XmlSectionDefinition fd = new XmlSectionDefinition();
		
		fd.startField("companyNo", 1);
		fd.startField("userCode", 3);
		
		// Description of User
		fd.startField("fullname", 3);
		
		// User Type (such as Employee or Customer)
		fd.startField("userType", 1);
		fd.addFunction("activeMode", 103, 1, null);
		
		// Pseudo Delete
		fd.startField("ttPseudoDelete", 6);
		
		// Search button
		fd.startField("searchButton", 1);
		fd.addFunction("searchForUsers", 101, 1, null);
		
		uh.setSectionDefinition(0, P_search, fd);
		
		// Create an entity definition for the result list.
		ButtonList buttons = new ButtonList();
		String heading;
		
		// add a selectButton for edit, and one for delete.
		buttons.add(202, "selectButton", "selectUser");
		buttons.setLabel(lang.getString("Edit", null, this.getClass().getName()));
		buttons.add(202, "deleteButton", "deleteUser");
		buttons.setLabel(lang.getString("Delete", null, this.getClass().getName()));
		
		heading = lang.getString("Search Result", null, this.getClass().getName());
		XData listDef = listFieldDefinition(req, res, entity, heading, "userList_data", buttons, true);
		
		/*
		 * Pseudo delete is a hidden attribute
		 */
		String column = "   <column>\n"+
		"      <name>hiddenKey_ttPseudoDelete</name>\n"+
		"      <type>hiddenKey</type>\n"+
		"      <value>ttPseudoDelete</value>\n"+
		"	</column>\n"+
		"</field>\n"+
		"</definition>";
		
		StringBuffer newDef = new StringBuffer();

		// Copy the generated definition up to the end of the table field, skipping DOM lines
		String strToken[] = listDef.toString().split("\\n");
		boolean insideColumnDef = false;
		for (int i=0; i<strToken.length; i++){
			if (strToken[i].indexOf("DOM") > -1) {
				
			} else {
				if (strToken[i].indexOf("table") > -1) {
					insideColumnDef = true;
				}
				if (insideColumnDef && strToken[i].indexOf("/field") > -1){
					break;
				}
				newDef.append(strToken[i] + "\n");
			}
		}
		newDef.append(column);
		
		listDef = new XData(newDef.toString());

		uh.setSectionDefinition(1, P_list, listDef);
		
		// Create an entity definition for the edit panel of the user definition
		fd = new XmlSectionDefinition();
		
		String addToDefn = "<field>\n"
			+ "<type>section</type>\n"
			+ "<label>User Master Record</label>\n"
			+ "</field>\n";
		fd.appendSectionXml(addToDefn);
		
		// Edit fields
		fd.startField("companyNo", 1);
		fd.addFunction("loadUsers", 103, 1, null);
		fd.saveAs("companyNo");
		
		// User code (such as EMPN101)
		fd.startField("userCode", 1);
		fd.saveAs("userCode");
		
		// Description of User
		fd.startField("fullname", 9);
		fd.saveAs("fullname");
		
		// User Type (such as Employee or Customer)
		fd.startField("userType", 5);
		fd.addFunction("loadUsers", 103, 1, null);
		fd.saveAs("userType");
		
		// User Link
		fd.startField("userLink", 5);
		fd.addFunction("setName", 103, 1, null);	
		fd.saveAs("userLink");
		
		// Password 
		fd.startField("password", 9);
		
		
		fd.startField("hiddenUserLink", 9);
		
		// Notes
		fd.startField("notes", 3);
		fd.saveAs("notes");
		
		// Administrator
		fd.startField("administrator", 6);
		fd.saveAs("administrator");
		
		// System
		fd.startField("system", 6);
		fd.saveAs("system");
		
		// Language
		fd.startField("language", 1);
		fd.saveAs("language");
		
		// Appearance
		fd.startField("appearance", 1);
		fd.saveAs("appearance");
		
		// Initial Dashboard Menu
		fd.startField("initialMenu", 1);
		fd.saveAs("initialMenu");
		
		
		uh.setSectionDefinition(0, P_edit, fd);
		
		// Create an entity definition for the add panel
		fd = new XmlSectionDefinition();
		
		addToDefn = "<field>\n"
			+ "<type>section</type>\n"
			+ "<label>User Master Record</label>\n"
			+ "</field>\n";
		fd.appendSectionXml(addToDefn);
		
		// Add fields
		fd.startField("companyNo", 1);
		fd.addFunction("loadUsers", 103, 1, null);
		fd.saveAs("companyNo");
		
		// User code (such as EMPN101)
		fd.startField("userCode", 1);
		fd.saveAs("userCode");
		
		// Description of User
		fd.startField("fullname", 9);
		fd.saveAs("fullname");
		
		// User Type (such as Employee or Customer)
		fd.startField("userType", 5);
		fd.addFunction("loadUsers", 103, 1, null);
		fd.saveAs("userType");
		
		// User Link
		fd.startField("userLink", 5);
		fd.addFunction("setName", 103, 1, null);	
		fd.saveAs("userLink");
		
				
		fd.startField("notes", 3);
		fd.saveAs("notes");
		
		
		fd.startField("uCodeLen", 9);
		fd.startField("pwdLen", 9);
		
		fd.startField("hiddenUserLink", 9);
		// Administrator
		fd.startField("administrator", 6);
		fd.saveAs("administrator");
		
		// System
		fd.startField("system", 6);
		fd.saveAs("system");
		
		// Language
		fd.startField("language", 1);
		fd.saveAs("language");
		
		// Appearance
		fd.startField("appearance", 1);
		fd.saveAs("appearance");
		
		// Initial Dashboard Menu
		fd.startField("initialMenu", 1);
		fd.saveAs("initialMenu");
		

		uh.setSectionDefinition(0, P_add, fd);
		
		uh.setValue("userCode", "");
		
		return true;
	}
	
	private static String jsStringFmt(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (Character.isLetterOrDigit(c) && c < 128 || c == ' ' || c == '_' || c == '-' || c == '.') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	public UimResult firstTimeHandler(
		UimHelper uh)
	throws ServletException, IOException, DinaaException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();

		return forwardToPage(req, res);
	}

	public UimResult handler(
		UimHelper uh,
		int sectionNo,
		boolean loadingInitialData)
	throws
		ServletException, IOException, DinaaException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		if (sectionNo == 0) {
			// This is a request to the 'normal mode' panel
			String operation = req.getParameter("op");
			
			if (operation.equals("select")) {
				String key = req.getParameter("userCode");
				if (key == null) {
					throw new DinaaException("Expected parameter 'userCode'");	
				}
				
				// Get the user record
				Xpc xpc = uh.getXpc();
				xpc.start(T_phinza_sysUserMaster, "select");
				xpc.attrib("userCode", key);
				XData output = xpc.run(uh, "select;notfound", "user_data");
				
				// Update the type and link.
				String userType = output.getText("/*/*/userType");
				String userLink = output.getText("/*/*/userLink");
				
				String password = output.getText("/*/*/password");
				
				AuthConfigSingleton authconf = AuthConfigSingleton.getInstance();
				
				if(authconf.isEncryptPasswordsFlag())
				{
					try
					{
						StringEncrypter se = new StringEncrypter();
						password = se.decrypt(password);
					}
					catch (Exception e)
					{
						logger.error("Could not decrypt password:", e);
					}
				}
				
				uh.setValue("oldPwd",password);

				if (userType.equals("C")) {
					xpc = uh.getXpc();
					xpc.start(T_phinza_D_coCustomerMaster, "select");
					xpc.attrib("coCustomerMasterLink", userLink);
					xpc.run(uh, "select;notfound", "userDetailsData");
				} else if (userType.equals("E")) {
					xpc = uh.getXpc();
					xpc.start(T_phinza_D_coEmployee, "select");
					xpc.attrib("coEmployeeLink", userLink);
					xpc.run(uh, "select;notfound", "userDetailsData");
				} else if (userType.equals("T")) {
					xpc = uh.getXpc();
					xpc.start(T_phinza_D_coContactMaster, "select");
					xpc.attrib("coContactMasterLink", userLink);
					xpc.run(uh, "select;notfound", "userDetailsData");
				} else if (userType.equals("O")) {
					xpc = uh.getXpc();
					xpc.start(T_phinza_D_rmOrganisation, "select");
					xpc.attrib("rmOrganisationLink", userLink);
					xpc.run(uh, "select;notfound", "userDetailsData");
				}
				

				return uh.forwardToPanel(sectionNo, P_edit);
				
			} else if (operation.equals("add")) {

				// Start adding a new user.  We will be called by either a contact (customer or employee)
				// whom is maintained in a separate module, or by the user maintenance module.
				// First, check whether we were given a default user type and link
				String userType = (String) uh.getValue("defaultType");
				String key = (String) uh.getValue("defaultUserLink");
				
				if (userType == null) {
					// We have not been passed a default user, just start on the blank page
					uh.setXml("user_data", new XData());
					uh.setXml("userDetailsData", new XData());
					
				} else if (userType.equals("E")) {
					// Get an employee record to populate this user
					Xpc xpc = uh.getXpc();
					xpc.start(T_phinza_D_coEmployee, "select");
					xpc.attrib("coEmployeeLink", key);
					XData output = xpc.run(uh, "select;notfound", "userDetailsData");
					String xml = "<select>\n"
						+ "   <sysUserMaster>\n"
						+ "\t   <companyNo>" + XData.xmlFmt("1") + "</companyNo>\n"
						+ "\t   <userType>" + XData.xmlFmt(userType) + "</userType>\n"
						+ "\t   <userLink>" + XData.xmlFmt(key) + "</userLink>\n"
						+ "\t   <fullname>" + XData.xmlFmt(output.getText("//coEmployee/displayName")) + "</fullname>\n"
						+ "   </sysUserMaster>\n"
						+ "</select>";
					uh.setXml("user_data", new XData(xml));
					
				} else if (userType.equals("C")) {
					// Get a customer record to populate this user
					Xpc xpc = uh.getXpc();
					xpc.start(T_phinza_D_coCustomerMaster, "select");
					xpc.attrib("coCustomerMasterLink", key);
					XData output = xpc.run(uh, "select;notfound", "userDetailsData");
					String xml = "<select>\n"
						+ "   <sysUserMaster>\n"
						+ "\t   <companyNo>" + XData.xmlFmt("1") + "</companyNo>\n"
						+ "\t   <userType>" + XData.xmlFmt(userType) + "</userType>\n"
						+ "\t   <userLink>" + XData.xmlFmt(key) + "</userLink>\n"
						+ "\t   <customerNo>" + XData.xmlFmt(output.getText("//coCustomerMaster/customerNo")) + "</customerNo>\n"
						+ "\t   <fullname>" + XData.xmlFmt(output.getText("//coCustomerMaster/customerName")) + "</fullname>\n"
						+ "   </sysUserMaster>\n"
						+ "</select>";
					uh.setXml("user_data", new XData(xml));
					
				} else if (userType.equals("S")) {
					// Get a supplier record to populate this user
					Xpc xpc = uh.getXpc();
					xpc.start(T_phinza_D_coSupplierMaster, "select");
					xpc.attrib("coSupplierMasterLink", key);
					XData output = xpc.run(uh, "select;notfound", "userDetailsData");
					String xml = "<select>\n"
						+ "   <sysUserMaster>\n"
						+ "\t   <companyNo>" + XData.xmlFmt("1") + "</companyNo>\n"
						+ "\t   <userType>" + XData.xmlFmt(userType) + "</userType>\n"
						+ "\t   <userLink>" + XData.xmlFmt(key) + "</userLink>\n"
						+ "\t   <supplierNo>" + XData.xmlFmt(output.getText("//coSupplierMaster/supplierNo")) + "</supplierNo>\n"
						+ "\t   <fullname>" + XData.xmlFmt(output.getText("//coSupplierMaster/supplierName")) + "</fullname>\n"
						+ "   </sysUserMaster>\n"
						+ "</select>";
					uh.setXml("user_data", new XData(xml));
					
				} else if (userType.equals("T")) {
					// Get a contact record to populate this user
					Xpc xpc = uh.getXpc();
					xpc.start(T_phinza_D_coContactMaster, "select");
					xpc.attrib("coContactMasterLink", key);
					XData output = xpc.run(uh, "select;notfound", "userDetailsData");
					String xml = "<select>\n"
						+ "   <sysUserMaster>\n"
						+ "\t   <userType>" + XData.xmlFmt(userType) + "</userType>\n"
						+ "\t   <userLink>" + XData.xmlFmt(key) + "</userLink>\n"
						+ "\t   <fullname>" + XData.xmlFmt(output.getText("//coContactMaster/displayName")) + "</fullname>\n"
						+ "   </sysUserMaster>\n"
						+ "</select>";
					uh.setXml("user_data", new XData(xml));
					
				} else if (userType.equals("O")) {
					// Get an organisation record to populate this user
					Xpc xpc = uh.getXpc();
					xpc.start(T_phinza_D_rmOrganisation, "select");
					xpc.attrib("rmOrganisationLink", key);
					XData output = xpc.run(uh, "select;notfound", "userDetailsData");
					String xml = "<select>\n"
						+ "   <sysUserMaster>\n"
						+ "\t   <companyNo>" + XData.xmlFmt("1") + "</companyNo>\n"
						+ "\t   <userType>" + XData.xmlFmt(userType) + "</userType>\n"
						+ "\t   <userLink>" + XData.xmlFmt(key) + "</userLink>\n"
						+ "\t   <customerNo>" + XData.xmlFmt(output.getText("//rmOrganisation/orgId")) + "</customerNo>\n"
						+ "\t   <fullname>" + XData.xmlFmt(output.getText("//rmOrganisation/orgName")) + "</fullname>\n"
						+ "   </sysUserMaster>\n"
						+ "</select>";
					uh.setXml("user_data", new XData(xml));
					
				} else {
					// We have been passed a default user, but it is an unknown type.  Just go with a blank page
					uh.setXml("user_data", new XData());
					uh.setXml("userDetailsData", new XData());
				}

				return uh.forwardToPanel(sectionNo, P_add);
			}
			else if (operation.equals("assignRole")) {
				String userCode = req.getParameter("userCode") != null ?  req .getParameter("userCode") : "";
				String xml = "<inputData>\n"
					+ "   <userCode>" + XData.xmlFmt(userCode) + "</userCode>\n"
					+ "	  <initialPageMode>edit</initialPageMode>\n"
					+ "</inputData>";
				
				XData inputForward = new XData(xml);
				
				xml = "<inputData>\n"
					+ "    <userCode>"+ XData.xmlFmt(userCode) + "</userCode>\n"
					+ "    <initialPageMode>edit</initialPageMode>\n"
					+ "</inputData>";
				
				XData inputBack = new XData(xml);
				
				String uimClass = UserRoleMapMaintUIM.class.getName();
				return jumpForwardToModule(req, res, uh, uimClass, inputForward, inputBack);
			}
			else if(operation.equals("save")){
				
				DDEntity entity = uh.findEntity(T_phinza_sysUserMaster);
				if (entity == null) {
					throw new UiModuleException("Unknown entity: sysUserMaster");
				}
				
				// For change password
				String mode = req.getParameter("currentMode");
				XData def = null;
				String userCode, passwordString = "", password = "";
				if(mode.equals("edit"))
				{
					password = uh.getRequestValue("password");
					uh.setValue("oldPwd",password);
					
					AuthConfigSingleton authconf = AuthConfigSingleton.getInstance();
					
					if(authconf.isEncryptPasswordsFlag()){
						try
						{
							StringEncrypter se = new StringEncrypter();
							password = se.encrypt(password);
						}
						catch (Exception e)
						{
							logger.error("Could not encrypt password:", e);
						}
					}
					
					passwordString = "<password>" + XData.xmlFmt(password) + "</password>\n";
					
					def = uh.getSectionDefinition(0, P_edit);
				}
				else
				{
					password = uh.getRequestValue("pwd1");
					uh.setValue("oldPwd",password);
					
					AuthConfigSingleton authconf = AuthConfigSingleton.getInstance();
					
					if(authconf.isEncryptPasswordsFlag()){
						try
						{
							StringEncrypter se = new StringEncrypter();
							password = se.encrypt(password);
						}
						catch (Exception e)
						{
							logger.error("Could not encrypt password:", e);
						}
					}
					
					passwordString = "<password>" + XData.xmlFmt(password) + "</password>\n";
					
					def = uh.getSectionDefinition(0, P_add);
				}
				
				// regardless, we grab the key here
				userCode = req.getParameter("userCode");
			
				// Update or insert the database record.
				Xpc xpc = uh.getXpc();
				xpc.start(T_phinza_sysUserMaster, "put");
				xpc.input(uh.xmlUpdateFromReply(entity, def));
				xpc.input(passwordString);
				xpc.attrib("ttPseudoDelete", "N" );
				xpc.run(uh, "done", null);
				
				// Re-select the user in edit mode
				
				xpc = uh.getXpc();
				xpc.start(T_phinza_sysUserMaster, "select");
				xpc.attrib("userCode", userCode);
				xpc.attrib("ttPseudoDelete", "N" );
				xpc.run(uh, "select;notfound", "user_data");


				if (WfInstance.documentLink_jumpedToThisModuleFromWorkflow(uh)) {
					// This module was started from a workflow layer, so link the user to it
					WfInstance.documentLink_createLinkIfRequired(uh, "sysUserMaster", userCode, userCode);	
				}
				
				return uh.forwardToPanel(sectionNo, P_edit);
			} 
			else if (operation.equals("searchMode")){
				return uh.forwardToPanel(sectionNo, P_search);
			}
			
			throw new ServletException("Unknown operation '" + operation + "'");		
			
		} else {
			// This is the search subpage
			String operation = req.getParameter("op");
			
			if(operation.equals("search")){
				return uh.forwardToPanel(sectionNo, searchUserRecord(req, res, uh));
			}
			else if (operation.equals("delete")){
				String userCode = TooltwistUtils.nvl(uh.getRequestValue("userCodeDelete"));
				if(!userCode.equals("")) {
					deleteUserCode(req, res, uh, userCode);
				}
				
				// Research the list
				return uh.forwardToPanel(sectionNo, searchUserRecord(req, res, uh));
			}
			else if (operation.equals("searchResult")){
				return uh.forwardToPanel(sectionNo, P_list);
			}
			else if (operation.equals("sortByColumn")) {
				// The list of users should be sorted by a specific column
				try {
					String columnNoStr = uh.getRequestValue("columnNo");
					int columnNo = Integer.parseInt(columnNoStr);
					uh.sortXmlTable(sectionNo, P_list, "row", columnNo);
				} catch (NumberFormatException e) {
					// We have not been given a column number, so ignore
				}
				return uh.forwardToPanel(sectionNo, P_list);
			}
			else if (operation.equals("blank")) {
				return uh.forwardToPanel(sectionNo, P_blank);
			}
			
			uh.setXml("section" + sectionNo + "_data", new XData("<notfound/>"));
			throw new ServletException("Unknown operation '" + operation + "'");
		}
	}
	
	private RPanel searchUserRecord(
			HttpServletRequest req,
			HttpServletResponse res,
			UimHelper uh) throws DinaaException
	{
		// Get the search criteria.
		String userType = TooltwistUtils.nvl(uh.getRequestValue("userType"));
		String fullname = TooltwistUtils.nvl(uh.getRequestValue("fullname"));
		String userCode = TooltwistUtils.nvl(uh.getRequestValue("userCode"));
		String employeeStatus = TooltwistUtils.nvl(uh.getRequestValue("employeeStatus"));
		String pseudoDelete = uh.getRequestValue("ttPseudoDelete");
		
		if (!userCode.equals("")) {
			userCode = "\t   <userCode op='like'>" + XData.xmlFmt("%"+userCode+"%") + "</userCode>\n"; 
		}
		if (!fullname.equals(""))
		{
			fullname = "\t   <fullname op='like'>" + XData.xmlFmt("%"+fullname+"%") + "</fullname>\n"; 
		}
		if (userType.equalsIgnoreCase("E")){
			if(!employeeStatus.equals("")){
				employeeStatus = "\t   <employeeStatus>" + XData.xmlFmt(employeeStatus) + "</employeeStatus>\n";
			}
		} else {
			employeeStatus = "";
		}

		if (!userType.equals("")) {
			userType = "\t   <userType>" + XData.xmlFmt(userType) + "</userType>\n";
		}
		
		// Perform the select.
		// Adding maxRecords='-1' so we get every possible record. 
		Xpc xpc = uh.getXpc();
		xpc.start(XPC_phinza_V_userMaster, "fullDetails", "maxRecords='-1'");
		xpc.input(userCode);
		xpc.input(fullname);
		xpc.input(userType);
		xpc.input(employeeStatus);
		
		xpc.input("  <whereClause>\n");
		xpc.input("      <expr op='or'>\n");
		xpc.input("           <expr op='isnull'>\n");
		xpc.input("	             <operand>ttPseudoDelete</operand>\n");
		xpc.input("           </expr>\n");
		xpc.input("           <expr op='eq' returnType='char'>\n");
		xpc.input("		         <operand>ttPseudoDelete</operand>\n");
		xpc.input("		         <operand type='literal'>" + XData.xmlFmt(pseudoDelete) + "</operand>\n");
		xpc.input("           </expr>\n");
		xpc.input("           <expr op='eq' returnType='char'>\n");
		xpc.input("		         <operand>ttPseudoDelete</operand>\n");
		xpc.input("		         <operand type='literal'>N</operand>\n");
		xpc.input("           </expr>\n");
		xpc.input("      </expr>\n");
		xpc.input("  </whereClause>\n");
		
		XData output = xpc.run ( uh, "select;notfound", null);

		// See if there is no data.  If not, display the no records found page
		if ( output.getRootType().equals("notfound")) {
			// No records were found.
			uh.setValue("currentMode", "list");
			return P_noData;
		} else {
			// Keep the result for the list panel
			uh.setXml("userList_data", output);
			
			// Set the current mode
			uh.setValue("currentMode","list");
			
			uh.sortXmlTable(1, P_list, "row", "userCode");
			
		}

		return P_list;
	}
	
	private void deleteUserCode(
			HttpServletRequest req,
			HttpServletResponse res,
			UimHelper uh,
			String userCode) throws DinaaException
	{
		// Mark the user as deleted
		Xpc xpc = uh.getXpc();
		xpc.start(T_phinza_sysUserMaster, "update");
		xpc.attrib("userCode", userCode );
		xpc.attrib("ttPseudoDelete", "Y" );
		XData output = xpc.run(uh, "done;notfound", null);
		
		if (output.getRootType().equalsIgnoreCase("done")){
			// Delete the relevant records from userGroup and role map
			String quotedUserCode = userCode.replace("'", "''");
			String sql = "delete from SYS_GROUP_MAP where USER_CODE = " +
					"'" + quotedUserCode + "'";
					
			// delete from userGroup
			xpc = uh.getXpc();	
			xpc.start(XPC_phinza_V_GenericSql, "nonquery");
			xpc.attrib("sql", sql.toLowerCase()); 
			xpc.run(uh, "done;notfound", null);
			
			// delete from roleMaps
			sql = "delete from SYS_USER_ROLES where USER_CODE = " +
					"'" + quotedUserCode + "'"; 
			
			xpc = uh.getXpc();	
			xpc.start(XPC_phinza_V_GenericSql, "nonquery");
			xpc.attrib("sql", sql.toLowerCase()); 
			xpc.run(uh, "done;notfound", null);
		}
	}
}
