package ralvoNex.orgmaint;

import com.dinaa.DinaaException;
import com.dinaa.data.XData;
import com.dinaa.data.XNodes;
import com.dinaa.ui.UiModuleException;
import com.dinaa.ui.UimHelper;
import com.dinaa.ui.UimResult;
import com.dinaa.xpc.Xpc;
import com.dinaa.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tooltwist.codeStatus.TtClass;
import tooltwist.codeStatus.TtStatus;
import tooltwist.misc.AjaxUIM;
import tooltwist.misc.REntity;
import tooltwist.misc.RPanel;
import tooltwist.misc.RXpc;
import tooltwist.misc.TabHelper;
import tooltwist.misc.TtConfig;
import tooltwist.misc.UimRegister;
import tooltwist.misc.XmlSectionDefinition;
import tooltwist.repository.DDEntity;
import tooltwist.workflow.WfInstance;

import ralvoNex.contact_maintenance.ContactMaintenanceUIM;
import ralvoNex.security.UserMaintUIM;

/**
 * Panel, table and Xpc registrations are static and shared by all instances. OWNER_TYPE is per
 * instance: init fills it and handler copies it into the return data of jumps.
 */
@TtClass(TtStatus.DEVELOPING)
public class OrgMaintUIM extends AjaxUIM {
	static Logger logger = LoggerFactory.getLogger(OrgMaintUIM.class);
	private static final long serialVersionUID = -6743697276810966737L;
	
	/**
	 * The name of the directory, relative to the application home directory,
	 * where we can find the configuration files, and the name of the 
	 * configuration file (if any) for this module.
	 */
	private static final String CONFIG_DIRECTORY = "conf";
	/**
	 * TtConfig.cfgFilename combines this name with CONFIG_DIRECTORY to locate the tab
	 * configuration file, which init parses and stores under TAB_CONFIG_NAME.
	 */
	private static final String CONFIG_FILENAME = "orgMaint.conf";
	
	public static final String STREET_ADDR = "streetAddr";
	public static final String LAST_LINE = "lastLine";
	public static final String COUNTY_NAME = "countyName";
	public static final String CITY_NAME = "cityName";
	public static final String ERROR_MSGS = "errMsg";
	public static final String ZIP_CODE = "zipCode";
	
	/**
	 * init stores the parsed tab configuration under this name. handler reads it back at level 2
	 * to route the remaining section 1 requests to their tab.
	 */
	public static final String TAB_CONFIG_NAME = "orgTabConfig";
	/**
	 * Receives the selected organisation record after each insert, update or reload, and feeds the
	 * edit panel.
	 */
	public static final String GENERAL_DATA = "general_data";
	/**
	 * The contact table's tableData names this variable, and the default op of section 4 fills it.
	 */
	public static final String CONTACT_DATA_NAME = "contactTab_data";
	/**
	 * The section 1 search fills this variable and the list table's tableData names it, so the two
	 * must change together.
	 */
	public static final String ORG_LIST_DATA = "orgList_data"; 
	
	/**
	 * Written as addressType on new addresses. It also filters an organisation's addresses, both
	 * when the list is reloaded after a delete and when priority flags are cleared.
	 */
	public static final String OWNER_TYPE_ORG = "OR";
	/**
	 * Set in init from the ownerType input and copied into the return input of every jump to the
	 * user and contact modules.
	 */
	public String OWNER_TYPE = "";
		
	
	/**
	 * Registry of the panels, tables and Xpc objects used by this module.
	 */
	private static UimRegister register = new UimRegister();
	/**
	 * Returns the static registry, so every instance reports the same panels, tables and Xpc
	 * objects.
	 */
	public UimRegister getRegisteredItems()
	{
		return register;
	}

	/*
	 * ----- Register the panels -----
	 */
	private static final RPanel SM_0_search = register.panel("search");
	/**
	 * Section 0 panels. Each name passed to register.panel must match a mode element that init
	 * writes into the page definition, for example edit0.
	 */
	private static final RPanel SM_0_edit = register.panel("edit0");
	private static final RPanel SM_0_add = register.panel("add");
	private static final RPanel SM_0_blank = register.panel("blank0");
	
	/**
	 * Section 1 panels. The list panel shows ORG_LIST_DATA, and blank1 empties the section.
	 */
	private static final RPanel SM_1_list = register.panel("list");
	private static final RPanel SM_1_blank = register.panel("blank1");
	
	public static final RPanel SM_1_address = register.panel("address");
	/**
	 * Section 2 panels. The add and edit address forms share most of their fields, and blank2 is
	 * shown for any op that section 2 does not handle.
	 */
	private static final RPanel SM_2_addAddress = register.panel("addAddress");
	private static final RPanel SM_2_editAddress = register.panel("editAddress");
	private static final RPanel SM_2_blank = register.panel("blank2");
	
	/**
	 * Section 3 shows the organisation's user accounts from VARIABLE_USER_DATA.
	 */
	private static final RPanel SM_3_user = register.panel("user");
	private static final RPanel SM_3_blank = register.panel("blank3");
	
	/**
	 * Section 4 shows the organisation's contacts from CONTACT_DATA_NAME.
	 */
	private static final RPanel SM_4_contact = register.panel("contact");
	private static final RPanel SM_4_blank = register.panel("blank4");
	
	/**
	 * Sections 5 and 6 appear in the page definition, but handler has no branch for those section
	 * numbers and returns null for them.
	 */
	public static final RPanel SM_5_portalsAccount = register.panel("portalsAccount");
	private static final RPanel SM_5_blank = register.panel("blank5");
	
	private static final RPanel SM_6_addPortalsAccount = register.panel("addPortalsAccount");
	private static final RPanel SM_6_editPortalsAccount = register.panel("editPortalsAccount");
	private static final RPanel SM_6_blank= register.panel("blank6");

	// ----- Register the entities -----------
	private static final REntity phinza_table_sysUserMaster = register.table("phinza", "sysUserMaster");
	private static final REntity phinza_table_rmOrganisation = register.table("phinza", "rmOrganisation");
	private static final REntity phinza_table_coContactMaster = register.table("phinza", "coContactMaster");
	public static final REntity phinza_table_coAddressMaster = register.table("phinza", "coAddressMaster");
	/**
	 * coCity and coSubdivisionMaster are only read. They turn the HASC codes chosen in the address
	 * form into readable names for the address description.
	 */
	private static final REntity phinza_table_coCity = register.table("phinza", "coCity");
	private static final REntity phinza_table_coSubdivisionMaster = register.table("phinza", "coSubdivisionMaster");
	
	// ----- Register the Xpc objects --------
	private static final RXpc XPC_phinza_V_OrgContactMaster = register.xpcObject("phinza.V.orgContactMaster");
	public static final RXpc XPC_phinza_V_AddressTypeMap = register.xpcObject("phinza.V.AddressTypeMap");
	public static final RXpc XPC_phinza_V_PortalsAccount = register.xpcObject("phinza.V.portalsAccount");
	
	public static final String VARIABLE_CONTACT_MASTER_DATA = "contactMaster_data";
	
	/**
	 * Address rows for the current organisation. They are reloaded after a delete in section 1 and
	 * when one address is selected in section 2.
	 */
	public static final String VARIABLE_ADDRESS_DETAILS = "addressTab_data";
	
	/**
	 * User table data, filled by the showUserAccount op of section 3.
	 */
	public static final String VARIABLE_USER_DATA = "user_data";
	
	public static final String VARIABLE_PORTAL_ACCOUNT_DATA = "account_data";
	

	
	/**
	 * Constructor.
	 * @throws UiModuleException 
	 */
	public OrgMaintUIM() throws UiModuleException
	{
	}
	
	/**
	 * Initialise the UI module.
	 * 
	 * Checks the input parameters, provides defaults for anything missing,
	 * or raises exceptions for anything that is not recoverable.
	 * 
	 * @return true if the UI can continue, or false to terminate this UI.
	 * @throws IOException 
	 * @throws ServletException 
	 * @throws DinaaException 
	 */
	public boolean init(UimHelper uh)
		throws DinaaException, ServletException, IOException
	{
		

		// The configuration file is parsed every time init runs and stored on the helper, so later
		// requests read the stored copy instead of the file.
		String fileName = TtConfig.cfgFilename(CONFIG_DIRECTORY, CONFIG_FILENAME);
		XData config = new XData(fileName);
		config.getDocument();
		uh.setXml(TAB_CONFIG_NAME, config);
		
		// Get a list of the tabs
		XData conf = uh.getXml(TAB_CONFIG_NAME, 2);
		// Each tab element has a name and a pluggin. The same node list is used below to check
		// initialTab.
		XNodes tabs = conf.getNodes("./tab");

		// Make a list of the tab names and their plug-in modules
		Hashtable<String, String> tabNames = new Hashtable<String,String>();
		// Builds name-to-pluggin pairs, skipping entries named newline.
		tabs.first();
		while (tabs.next()) {
			String name = tabs.getText("name");
			if (name.equals("newline"))
				continue;
			String pluggin = tabs.getText("pluggin");
			tabNames.put(name, pluggin);
		}

		// Get any parameters
		String initialPageMode = uh.getInput("initialPageMode");	
		String rmOrganisationLink = "";
		// A workflow document link takes priority over the input parameters. A null key means
		// there is no link, an empty key means a new record, and any other key is the record to
		// show.
		String key = WfInstance.documentLink_getKey(uh, "rmOrganisation");

		//Getting Owner Type
		OWNER_TYPE = uh.getInput("//ownerType");
		
		String headingTitle = "Organization Maintenance";
		uh.setValue("heading", headingTitle);
		if (key == null) {
			/* No document link - use the input parameters */
			rmOrganisationLink = uh.getInput("//rmOrganisationLink");
			// Without a document link, a supplied rmOrganisationLink such as "ORG1" with no
			// initialPageMode opens in edit, and with neither value the page opens in search. An
			// explicit initialPageMode is always kept.
			if (! rmOrganisationLink.equals("") && initialPageMode.equals("")) {
				initialPageMode = "edit";

			} else if (initialPageMode.equals("")) {
				initialPageMode = "search"; 
			}
		} else if (key.equals("")) {
			/* A record should be created */
			initialPageMode = "add";
		} else {
			/* A record should be shown */
			rmOrganisationLink = key;
			// A non-empty document link key always forces edit, overriding any initialPageMode
			// input.
			initialPageMode = "edit";
		}

/* ---------- Handling initial tab on startup --------- */
	
		String initialTab = uh.getInput("//initialTab");
		// A non-empty initialTab must name a configured tab, or init fails with a DinaaException.
		// An empty or absent initialTab removes any value left from an earlier request.
		if (initialTab != null && !initialTab.equals("")) {	
			String pluggin = TabHelper.findTabPluggin(initialTab, tabs);
			
			if (pluggin == null) {
				throw new DinaaException("Input parameter 'initialTab' refers to an unknown tab (" + initialTab+ ")");
			}
			uh.setValue("initialTab", initialTab);
		} else {
			uh.removeValue("initialTab");
		}
	
/*--------------- Handling init function on startup ------------- */
		/*     #! Initialize the screen according to the input parameters/current data */
		StringBuffer initFunction = new StringBuffer();
		// Builds the script run when the page loads. Only edit and add are told apart, and every
		// other mode runs the initial search.
		initFunction.append("function initialisePage()\n");
			initFunction.append("{\n");
			initFunction.append(" appSetCallbacks(0);\n");
			if (initialPageMode.equals("edit")) {
				// Both arguments pass through jsStringContent, so quotes or angle brackets in them
				// cannot end the string literal. A null initialTab reaches the script as the text
				// null.
				initFunction.append(" selectOrgOnLoad('" + jsStringContent(rmOrganisationLink) +"', '" + jsStringContent(initialTab) + "');\n");
			} else if (initialPageMode.equals("add")) {
				initFunction.append(" addButtonPressed();\n");
			} else {
				initFunction.append(" initialSearch();\n");
			}

			initFunction.append("}\n");
			
		// Display the multi-part screen
		startPageDefinition();
		// The modes listed in each section are the panels that handler forwards to for the same
		// section number. Changing a panel name means changing both its registration and this
		// list.
		appendPageDefinition("<multiPartScreen>\n");
		appendPageDefinition("  <section>\n");
		appendPageDefinition("\t   <mode>search</mode>\n");
		appendPageDefinition("    <mode>add</mode>\n");
		appendPageDefinition("    <mode>edit0</mode>\n");
		appendPageDefinition("    <mode>blank0</mode>\n");
		// Only the first section names an initial mode. The start-up function then moves the page
		// to edit, add or search.
		appendPageDefinition("    <initialMode>search</initialMode>\n");
		appendPageDefinition("  </section>\n");
		appendPageDefinition("  <section>\n");
		appendPageDefinition("    <mode>list</mode>\n");
		appendPageDefinition("    <mode>address</mode>\n");
		appendPageDefinition("    <mode>blank1</mode>\n");
		appendPageDefinition("  </section>\n");
		appendPageDefinition("  <section>\n");
		appendPageDefinition("    <mode>addAddress</mode>\n");
		appendPageDefinition("    <mode>editAddress</mode>\n");
		appendPageDefinition("    <mode>blank2</mode>\n");
		appendPageDefinition("  </section>\n");
		appendPageDefinition("  <section>\n");
		appendPageDefinition("    <mode>user</mode>\n");
		appendPageDefinition("    <mode>blank3</mode>\n");
		appendPageDefinition("  </section>\n");
		appendPageDefinition("  <section>\n");
		appendPageDefinition("    <mode>contact</mode>\n");
		appendPageDefinition("    <mode>blank4</mode>\n");
		appendPageDefinition("  </section>\n");
		appendPageDefinition("  <section>\n");
		appendPageDefinition("    <mode>portalsAccount</mode>\n");
		appendPageDefinition("    <mode>blank5</mode>\n");
		appendPageDefinition("  </section>\n");
		appendPageDefinition("  <section>\n");
		appendPageDefinition("    <mode>addPortalsAccount</mode>\n");
		appendPageDefinition("    <mode>editPortalsAccount</mode>\n");
		appendPageDefinition("    <mode>blank6</mode>\n");
		appendPageDefinition("  </section>\n");
		
		appendPageDefinition("  <initFunction>\n");
		appendPageDefinition("    <name>initialisePage</name>\n");
		// The script sits inside an element of the page definition, so it is XML-escaped before it
		// is embedded.
		appendPageDefinition("    <javascript>" + XData.xmlFmt(initFunction.toString()) + "</javascript>\n");
		appendPageDefinition("  </initFunction>\n");

		appendPageDefinition("</multiPartScreen>\n");
		
		// Closes the page definition, which is submitted together with the static registry.
		endPageDefinition(uh, register);	
		

		XmlSectionDefinition sectionDef;
		
		/* ----------------------------------------------------------------------------
		 * Define the search criteria section
		 */
		sectionDef = new XmlSectionDefinition();
		// orgId and orgName are the criteria that section 1 reads back with xmlSearchFromReply.
		// The search button calls searchForOrg.
		sectionDef.startField("orgId", 3);
		sectionDef.startField("orgName", 3);
	
		sectionDef.startField("searchButton", 1);
		sectionDef.addFunction("searchForOrg", 101, 1, null);
		sectionDef.endField();
		
		uh.setSectionDefinition("section0", SM_0_search, sectionDef);
		
	
		/* ----------------------------------------------------------------------------
		 * Define the ORG add section
		 */
		sectionDef = new XmlSectionDefinition();
		// The heading is a field of type section that carries only a label.
		String addToDefn = "<field>\n" +
		"<type>section</type>\n" +
		"<label>Organization Master Record</label>\n" +
		"</field>\n";
		
		sectionDef.appendSectionXml(addToDefn);
		// The saveAs fields make up the field list from which the save op builds the insert XML
		// with xmlUpdateFromReply.
		sectionDef.startField("rmOrganisationLink", 1);
	sectionDef.saveAs("rmOrganisationLink");
	
		sectionDef.startField("companyNo", 1);
	    sectionDef.saveAs("companyNo");
		
		sectionDef.startField("orgName", 1);
		// orgName may not be empty. ttValidateNotEmpty is declared in the XML appended below so
		// the page includes it.
		sectionDef.addFunction("ttValidateNotEmpty", 100, 1, null);
		sectionDef.saveAs("orgName");
	    
	    sectionDef.startField("orgId", 1);
	    sectionDef.saveAs("orgId");
	    
	    // Declares the library validator that the orgName field refers to.
	    addToDefn = "\n"
			// Include the library function
			+ "<validationFunction>"
			+ "  <name>ttValidateNotEmpty</name>"
			+ "  <type>S</type>"
			+ "  <useUrl>N</useUrl>"
			+ "</validationFunction>\n";
			sectionDef.appendSectionXml(addToDefn);  
			
		uh.setSectionDefinition("section0", SM_0_add, sectionDef);
	
		
	
		/* ----------------------------------------------------------------------------
		 * Define the organization edit section
		 */
		sectionDef = new XmlSectionDefinition();
		// The edit form matches the add form but also saves orgRating, closes its last field
		// explicitly and declares ttValidateDate.
		addToDefn = "<field>\n" +
		"<type>section</type>\n" +
		"<label>Organization Master Record</label>\n" +
		"</field>\n";
		
		sectionDef.appendSectionXml(addToDefn);
		sectionDef.startField("rmOrganisationLink", 1);
	sectionDef.saveAs("rmOrganisationLink");
	
		sectionDef.startField("orgName", 1);
		sectionDef.addFunction("ttValidateNotEmpty", 100, 1, null);
		sectionDef.saveAs("orgName");
		sectionDef.startField("orgRating", 3);
	    sectionDef.saveAs("orgRating");
	    sectionDef.startField("companyNo", 1);
	    sectionDef.saveAs("companyNo");
	    sectionDef.startField("orgId", 1);
	    sectionDef.saveAs("orgId");
	    
	    sectionDef.endField();
	    
	    
	    addToDefn = "\n"
			// Include the library function
			+ "<validationFunction>"
			+ "  <name>ttValidateNotEmpty</name>"
			+ "  <type>S</type>"
			+ "  <useUrl>N</useUrl>"
			+ "</validationFunction>\n"
			// Include the library function
			+ "<validationFunction>"
			+ "  <name>ttValidateDate</name>"
			+ "  <type>S</type>"
			+ "  <useUrl>N</useUrl>"
			+ "</validationFunction>";		
		sectionDef.appendSectionXml(addToDefn);  
		
		uh.setSectionDefinition("section0", SM_0_edit, sectionDef);
		
		// The organisation entity supplies the localised column headings for the list table.
		DDEntity entity = uh.findEntity(phinza_table_rmOrganisation);
		
		/* ----------------------------------------------------------------------------
		 * Set up the table which displays the list of records
		 */
		sectionDef = new XmlSectionDefinition();
		addToDefn = "<mode>\n" +
		"<name>Organization Mode</name>\n" +
		"<description>Display list of records</description>\n" +
		"</mode>\n";
		
		sectionDef.appendSectionXml(addToDefn);
		
		// One row for each rmOrganisation element in ORG_LIST_DATA. The Select button calls
		// selectOrg, and the hidden keys carry companyNo and rmOrganisationLink with each row.
		addToDefn = "<field>\n"
			+"	<type>table</type>\n"
			+"	<name>row</name>\n"
			+"	<name>attribute</name>\n"
			+"\t<sortableColumns>Y</sortableColumns>\n"
			+"	<tableData>" + ORG_LIST_DATA + "</tableData>\n" 
			+"	<rowDescription>Attribute</rowDescription>\n"
			+"	<rowData>/*/rmOrganisation</rowData>\n"
			+"	<column>\n"	
			+"		<name>orgId</name>\n"
			+"		<heading>" + XData.xmlFmt(uh.getEntityColumnHeading(entity, "orgId"))+"</heading>\n"
			+"		<type>label</type>\n"
			+"		<value>orgId</value>\n"
			+"	</column>\n"
			+"	<column>\n"
			+"		<name>orgName</name>\n"
			+"		<heading>" + XData.xmlFmt(uh.getEntityColumnHeading(entity, "orgName")) + "</heading>\n"
			+"		<type>label</type>\n"
			+"		<value>orgName</value>\n"
			+"	</column>\n"
			
			+ " <column>\n"
			+ "     <name>selectButton</name>\n"
			+ "     <heading>" + XData.xmlFmt(uh.getString("Select", null)) + "</heading>\n"
			+ "     <type>button</type>\n"
			+ "	    <label>selectButton</label>\n"
			+ "	    <callback>selectOrg</callback>\n"
			+ "	</column>\n"
						 
			// Save the company number in a hidden field
			+"	<column>\n"
			+"	        <name>hiddenKey_companyNo</name>\n"
			+"	        <type>hiddenKey</type>\n"
			+"	        <value>companyNo</value>\n"
			+"	</column>\n"
			// Save the rmOrganisationLink in a hidden field
			+"	<column>\n"
			+"	        <name>hiddenKey_rmOrganisationLink</name>\n"
			+"	        <type>hiddenKey</type>\n"
			+"	        <value>rmOrganisationLink</value>\n"
			+"	</column>\n"		
			+"</field>\n";
		sectionDef.appendSectionXml(addToDefn);
		uh.setSectionDefinition("section1", SM_1_list, sectionDef);
		
		/* ----------------------------------------------------------------------------
		 * Set up any additional tabs
		 */
		TabHelper.initForAllTabs(this, uh, 1, conf);
		
				
		sectionDef = new XmlSectionDefinition();
		addToDefn = "<field>\n" +
		"<type>section</type>\n" +
		"<label>Add Organization Address</label>\n" +
		"</field>\n";
		sectionDef.appendSectionXml(addToDefn);
		
		// Each dropdown (country, subdivisions, city, post code, area code) sits next to a text
		// field. On save, typed text replaces a dropdown that is left empty or at "(none)".
		sectionDef.startField("country", 5);
		sectionDef.addFunction("countryChange", 103, 1, null);
		sectionDef.saveAs("country");
		
		sectionDef.startField("primarySubdivision", 5);
		sectionDef.addFunction("primarySubdChange", 103, 1, null);
		sectionDef.saveAs("primarySubdivision");
		
		sectionDef.startField("primarySubdivisionTxt", 3);
		sectionDef.saveAs("primarySubdivisionTxt");
		
		sectionDef.startField("secondarySubdivision", 5);
		sectionDef.addFunction("secondarySubdChange", 103, 1, null);
		sectionDef.saveAs("secondarySubdivision");
		sectionDef.startField("secondarySubdivisionTxt", 3);
		sectionDef.saveAs("secondarySubdivisionTxt");
		
		sectionDef.startField("city", 5);
		sectionDef.addFunction("cityChange", 103, 1, null);
		sectionDef.saveAs("city");
		sectionDef.startField("cityTxt", 3);
		sectionDef.saveAs("citySubdivisionTxt");
		
		sectionDef.startField("streetAddress", 3);
		sectionDef.saveAs("streetAddress");
		
		sectionDef.startField("postCode", 5);
		sectionDef.addFunction("postCodeChange", 103, 1, null);
		sectionDef.saveAs("postCode");
		sectionDef.startField("postCodeTxt", 3);
		sectionDef.saveAs("postCodeTxt");
		
		sectionDef.startField("areaCode", 5);
		sectionDef.addFunction("areaCodeChange", 103, 1, null);
		sectionDef.saveAs("areaCode");
		sectionDef.startField("areaCodeTxt", 3);
		sectionDef.saveAs("areaCodeTxt");
		
		sectionDef.startField("telephone1", 3);
		sectionDef.saveAs("telephone1");
		
		sectionDef.startField("telephone2", 3);
		sectionDef.saveAs("telephone2");
		
		sectionDef.startField("fax1", 3);
		sectionDef.saveAs("fax1");
		
		sectionDef.startField("fax2", 3);
		sectionDef.saveAs("fax2");
		
		sectionDef.startField("url", 3);
		sectionDef.saveAs("url");
		
		sectionDef.startField("addressCat", 3);
		sectionDef.saveAs("addressCat");
		// The hidden coAddressMasterLink tells the save op whether to update an existing address
		// or put a new one.
		sectionDef.startField("coAddressMasterLink", 1);
		sectionDef.saveAs("coAddressMasterLink");
		sectionDef.startField("rmOrganisationLink", 1);
		sectionDef.saveAs("rmOrganisationLink");
		
		// Only countryChange and primarySubdChange are declared as change functions for this form.
		addToDefn = "\n"
			+ "<changeFunction>\n"
			+ "  <name>countryChange</name>\n"
			+ "  <type>S</type>\n"
			+ "  <useUrl>N</useUrl>\n"
			+ "</changeFunction>\n\n"
			+ "<changeFunction>\n"
			+ "  <name>primarySubdChange</name>\n"
			+ "  <type>S</type>\n"
			+ "  <useUrl>N</useUrl>\n"
			+ "</changeFunction>\n";
		
		sectionDef.appendSectionXml(addToDefn);
	
		uh.setSectionDefinition("section2", SM_2_addAddress, sectionDef);
		
		// The edit address form repeats the add form, adds priority, and carries ownerStringLink
		// instead of rmOrganisationLink. It declares no change functions.
		sectionDef = new XmlSectionDefinition();
		addToDefn = "<field>\n" +
		"<type>section</type>\n" +
		"<label>Organization Address Details</label>\n" +
		"</field>\n";
		sectionDef.appendSectionXml(addToDefn);
		
		sectionDef.startField("country", 5);
		sectionDef.addFunction("countryChange", 103, 1, null);
		sectionDef.saveAs("country");
		
		
		sectionDef.startField("primarySubdivision", 5);
		sectionDef.addFunction("primarySubdChange", 103, 1, null);
		sectionDef.saveAs("primarySubdivision");
		sectionDef.startField("primarySubdivisionTxt", 3);
		sectionDef.saveAs("primarySubdivisionTxt");
		
		sectionDef.startField("secondarySubdivision", 5);
		sectionDef.addFunction("secondarySubdChange", 103, 1, null);
		sectionDef.saveAs("secondarySubdivision");
		sectionDef.startField("secondarySubdivisionTxt", 3);
		sectionDef.saveAs("secondarySubdivisionTxt");
		
		sectionDef.startField("city", 5);
		sectionDef.addFunction("cityChange", 103, 1, null);
		sectionDef.saveAs("city");
		sectionDef.startField("cityTxt", 3);
		sectionDef.saveAs("citySubdivisionTxt");
		
		sectionDef.startField("streetAddress", 3);
		sectionDef.saveAs("streetAddress");
		
		sectionDef.startField("postCode", 5);
		sectionDef.addFunction("postCodeChange", 103, 1, null);
		sectionDef.saveAs("postCode");
		sectionDef.startField("postCodeTxt", 3);
		sectionDef.saveAs("postCodeTxt");
		
		sectionDef.startField("areaCode", 5);
		sectionDef.addFunction("areaCodeChange", 103, 1, null);
		sectionDef.saveAs("areaCode");
		sectionDef.startField("areaCodeTxt", 3);
		sectionDef.saveAs("areaCodeTxt");
		
		sectionDef.startField("telephone1", 3);
		sectionDef.saveAs("telephone1");
		
		sectionDef.startField("telephone2", 3);
		sectionDef.saveAs("telephone2");
		
		sectionDef.startField("fax1", 3);
		sectionDef.saveAs("fax1");
		
		sectionDef.startField("fax2", 3);
		sectionDef.saveAs("fax2");
		
		sectionDef.startField("url", 3);
		sectionDef.saveAs("url");
	
		// Saving with priority Y first clears Y on the organisation's other addresses.
		sectionDef.startField("priority", 6);
		sectionDef.saveAs("priority");

		
		sectionDef.startField("coAddressMasterLink", 1);
		sectionDef.saveAs("coAddressMasterLink");
		sectionDef.startField("ownerStringLink", 1);
		sectionDef.saveAs("ownerStringLink");
		
		uh.setSectionDefinition("section2", SM_2_editAddress, sectionDef);
		
		// By default, start in the search panel
		uh.setValue("section", "section0");
		uh.setValue("initialPageMode", initialPageMode);
		uh.setValue("currentMode", "search");
		uh.setValue("coContactMasterLink", "");
		
		
		//User Account
		sectionDef = new XmlSectionDefinition();
		// User list with the userCode column, hidden userType and userCode keys, and selectUser as
		// the row callback.
		String addToDefnAddUser = "<mode>\n" +
		"<name>userAccountListMode</name>\n" +
		"<description>Display list of records</description>\n" +
		"</mode>\n";
		
		sectionDef.appendSectionXml(addToDefnAddUser);
		
		entity = uh.findEntity(phinza_table_sysUserMaster);
		addToDefnAddUser = "<field>\n"
			+"	<type>table</type>\n"
			+"	<name>row</name>\n"
			+"	<name>attribute</name>\n"
			+"	<tableData>" + VARIABLE_USER_DATA + "</tableData>\n"
			+"	<rowDescription>Attribute</rowDescription>\n"
			+"	<rowData>/*/sysUserMaster</rowData>\n"
			+"	<column>\n"	
			+"		<name>userCode</name>\n"
			+"		<heading>User ID</heading>\n"
			+"		<type>label</type>\n"
			+"		<value>userCode</value>\n"
			+"	</column>\n"
			
			+"	<column>\n"
			+"	    <name>hiddenKey_userType</name>\n"
			+"	    <type>hiddenKey</type>\n"
			+"	    <value>userType</value>\n"
			+"	</column>\n"
			
			+"	<column>\n"
			+"	    <name>hiddenKey_userCode</name>\n"
			+"	    <type>hiddenKey</type>\n"
			+"	    <value>userCode</value>\n"
			+"	</column>\n"
			
			+ " <column>\n"
			+ " 	<name>selectButton</name>\n"
			+ " 	<heading>View/Edit</heading>\n"
			+ " 	<type>button</type>\n"
			+ " 	<label>selectButton</label>\n"
			+ " 	<callback>selectUser</callback>\n"
			+ " </column>\n"
			+ "</field>\n";
		
		sectionDef.appendSectionXml(addToDefnAddUser);
		sectionDef.saveAs();
		
		uh.setSectionDefinition("section3", SM_3_user, sectionDef);
		
		
		
		// ContactTab
		sectionDef = new XmlSectionDefinition();
		// The contact entity supplies the localised headings for the contact table.
		entity = uh.findEntity(phinza_table_coContactMaster);
		
		
		String addToDefnCon = "<mode>\n" +
		"<name>Organization Contacts</name>\n" +
		"<description>Display list of records</description>\n" +
		"</mode>\n";
		
		
		sectionDef.appendSectionXml(addToDefnCon);
		
		// One row for each Contact element in CONTACT_DATA_NAME. The hidden keys carry the contact
		// link, the owner link and companyNo for selectContact.
		addToDefnCon = "<field>\n"
			+"	<type>table</type>\n"
			+"	<name>row</name>\n"
			+"	<name>attribute</name>\n"
			+"	<tableData>" + CONTACT_DATA_NAME + "</tableData>\n"
			+"	<rowDescription>Attribute</rowDescription>\n"
			+"	<rowData>/*/Contact</rowData>\n"
			+"	<column>\n"	
			+"		<name>firstName</name>\n"
			+"		<heading>" + XData.xmlFmt(uh.getEntityColumnHeading(entity, "firstName")) + "</heading>\n"
			+"		<type>label</type>\n"
			+"		<value>firstName</value>\n"
			+"	</column>\n"
			+"	<column>\n"
			+"		<name>middleName</name>\n"
			+"		<heading>" + XData.xmlFmt(uh.getEntityColumnHeading(entity, "middleName"))+ "</heading>\n"
			+"		<type>label</type>\n"
			+"		<value>middleName</value>\n"
			+"	</column>\n"
			+"	<column>\n"
			+"		<name>lastName</name>\n"
			+"		<heading>" + XData.xmlFmt(uh.getEntityColumnHeading(entity, "lastName")) + "</heading>\n"
			+"		<type>label</type>\n"
			+"		<value>lastName</value>\n"
			+"	</column>\n"
			+"	<column>\n"
			+"		<name>jobTitle</name>\n"
			+"		<heading>" + XData.xmlFmt(uh.getEntityColumnHeading(entity, "jobTitle")) + "</heading>\n"
			+"		<type>label</type>\n"
			+"		<value>jobTitle</value>\n"
			+"	</column>\n"
			+"	<column>\n"
			+"		<name>workPhone</name>\n"
			+"		<heading>" + XData.xmlFmt(uh.getEntityColumnHeading(entity, "workPhone")) + "</heading>\n"
			+"		<type>label</type>\n"
			+"		<value>workPhone</value>\n"
			+"	</column>\n"
			+" <column>\n"
			+"     <name>selectButton</name>\n"
			+"     <heading>" + XData.xmlFmt(uh.getString("Edit", null)) + "</heading>\n"
			+"     <type>button</type>\n"
			+"     <label>selectContact</label>\n"
			+"     <callback>selectContact</callback>\n"
			+" </column>\n"
			// Save the contact link in a hidden field
			+"	<column>\n"
			+"	        <name>hiddenKey_coContactMasterLink</name>\n"
			+"	        <type>hiddenKey</type>\n"
			+"	        <value>coContactMasterLink</value>\n"
			+"	</column>\n"
			// Save the owner link in a hidden field
			+"	<column>\n"
			+"	        <name>hiddenKey_ownerStringLink</name>\n"
			+"	        <type>hiddenKey</type>\n"
			+"	        <value>ownerStringLink</value>\n"
			+"	</column>\n"
			// Save the company number in a hidden field
			+"	<column>\n"
			+"	        <name>hiddenKey_companyNo</name>\n"
			+"	        <type>hiddenKey</type>\n"
			+"	        <value>companyNo</value>\n"
			+"	</column>\n"		
			+"</field>\n";
		sectionDef.appendSectionXml(addToDefnCon);
		sectionDef.saveAs();
		uh.setSectionDefinition("section4", SM_4_contact, sectionDef);
		// Always returns true. Problems surface as exceptions thrown earlier.
		return true;
	}

	/**
	 * The UI module can override to handler to change the way the
	 * standard functions are handled.
	 * 
	 * @param cui
	 * @param sectionNo
	 * @param isInitialMode
	 * @return
	 * @throws IOException 
	 * @throws ServletException 
	 * @throws DinaaException 
	 */
	public UimResult handler(UimHelper cui, int sectionNo, boolean isInitialMode)
		throws ServletException, IOException, DinaaException
	{
		HttpServletRequest req = cui.getRequest();
		HttpServletResponse res = cui.getResponse();
		// The section name comes from the number, for example 2 gives "section2", and must match
		// the names used in init.
		String section = "section" + sectionNo;
		XpcSecurity xpcSec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		// The company number from the phinza security session limits the section 1 search and is
		// passed on to the user and contact modules.
		String companyNo = xpcSec.getValue("companyNo").toString();

		// Handle the requests for the first section
		if (sectionNo == 0) {	
			
			String operation = req.getParameter("op");
			
		// select only records the chosen link in the session and blanks section 0. The record is
		// not loaded here.
		if (operation.equals("select")) {
			
			String rmOrganisationLink  = req.getParameter("rmOrganisationLink");
				
				if (rmOrganisationLink == null) {
					throw new DinaaException("Expected parameter 'rmOrganisationLink'");
				}
				cui.setValue("rmOrganisationLink", rmOrganisationLink);
					
				return cui.forwardToPanel(section, SM_0_blank);
			}

			// Show the add panel
			if (operation.equals("add")) {
				return cui.forwardToPanel(section, SM_0_add);
			}
		else if(operation.equals("save")) 
		{
			XData def = cui.getSectionDefinition("section0", SM_0_add);
			DDEntity entity = cui.findEntity(phinza_table_rmOrganisation);
			if (entity == null) {
				throw new UiModuleException("Unknown entity: rmOrganisation");
			}
			Xpc xpc = cui.getXpc();
			// Inserts the add panel's fields and reads the generated rmOrganisationLink from the
			// reply. It then reloads that record into GENERAL_DATA so the edit panel shows what
			// was stored.
			xpc.start(phinza_table_rmOrganisation, "insert");
			xpc.input(cui.xmlUpdateFromReply(entity, def));
			XData output = xpc.run(cui, "done;notfound", null);
			String rmOrganisationLink = output.getText("/*/rmOrganisationLink");
			
			cui.setValue("rmOrganisationLink", rmOrganisationLink);
			
			xpc = cui.getXpc();
	
			xpc.start(phinza_table_rmOrganisation, "select");
			xpc.attrib("rmOrganisationLink", rmOrganisationLink);
			xpc.run(cui, "select;notfound", GENERAL_DATA);
			return cui.forwardToPanel(section, SM_0_edit);
		}
		else if(operation.equals("saveEdit"))
		{
			XData def = cui.getSectionDefinition("section0", SM_0_edit);
			DDEntity entity = cui.findEntity(phinza_table_rmOrganisation);
			if (entity == null) {
				throw new UiModuleException("Unknown entity: rmOrganisation");
			}
			
			String rmOrganisationLink = cui.getString("rmOrganisationLink");
			// If updated is "T", the update is skipped, the record is only reloaded and the flag
			// is reset to "F". Any other value, including null, runs the update and then the
			// reload.
			String updated = cui.getString("updated");
			if(!"T".equals(updated))
			{	
				String xmlUpdate = cui.xmlUpdateFromReply(entity, def);				
				Xpc xpc = cui.getXpc();
				
				xpc.start(phinza_table_rmOrganisation, "update");				
				xpc.input(xmlUpdate);
				xpc.run(cui, "done;notfound", null);
				
				xpc = cui.getXpc();
				xpc.start(phinza_table_rmOrganisation, "select");
				xpc.attrib("rmOrganisationLink", rmOrganisationLink);
				xpc.run(cui, "select;notfound", GENERAL_DATA);
				cui.setValue("rmOrganisationLink", rmOrganisationLink);
			}
			else 
			{
				Xpc xpc = cui.getXpc();
				xpc.start(phinza_table_rmOrganisation, "select");
				xpc.attrib("rmOrganisationLink", rmOrganisationLink);
				xpc.run(cui, "select;notfound", GENERAL_DATA);
				cui.setValue("updated", "F");
			}
			return cui.forwardToPanel(section, SM_0_edit);
			
		}
			// Show the Search panel
		else if (operation.equals("searchMode")) {
			return cui.forwardToPanel(section, SM_0_search);

		} else if (operation.equals("blank")) {

			return cui.forwardToPanel(section, SM_0_blank);
			
		} else {

			// unknown request - reload the record and show it
			String rmOrganisationLink = cui.getString("rmOrganisationLink");
			
			Xpc xpc = cui.getXpc();
			
			xpc.start(phinza_table_rmOrganisation, "select");
			xpc.attrib("rmOrganisationLink", rmOrganisationLink);
			xpc.run(cui, "select;notfound", GENERAL_DATA);
			return cui.forwardToPanel(section, SM_0_edit);
			
		}
		
		} else if (sectionNo == 1) {
			String operation = req.getParameter("op");			
				
				if (operation.equals("search")) {
					
					XData definition = cui.getSectionDefinition("section0", SM_0_search);
					// Builds the criteria from the section 0 search fields. The companyNo
					// attribute limits the results to the session's company.
					String xmlReply = cui.xmlSearchFromReply(null, definition, 0);
					
					Xpc xpc = cui.getXpc();
					xpc.start(phinza_table_rmOrganisation, "select");
					xpc.attrib("companyNo", companyNo);
					xpc.input(xmlReply);
					xpc.run(cui, "select;notfound", ORG_LIST_DATA);
					
					return cui.forwardToPanel(section, SM_1_list);
				}
				else if (operation.equals("searchResult")) {
						// searchResult shows the list again without running a new query.
						return cui.forwardToPanel(section, SM_1_list);

				}
				else if (operation.equals("sortByColumn")) {
					// Sort the specified table by the specifed column
					try {
						// A non-numeric columnNo is ignored and the list is shown as it was.
						String columnNoStr = cui.getRequestValue("columnNo");
						int columnNo = Integer.parseInt(columnNoStr);
						cui.sortXmlTable(section, SM_1_list, "row", columnNo);
					} catch (NumberFormatException e) {
						// Ignore this
					}
					// Display the list
					return cui.forwardToPanel(section, SM_1_list);
					
				} else if (operation.equals("blank")) {

					return cui.forwardToPanel(section, SM_1_blank);
					
				}
				else
				{
					// Handle other operations
					String rmOrganisationLink = cui.getString("rmOrganisationLink");

					// The address op always clears the selected address. With subOp delete it also
					// deletes the given address and reloads the owner's remaining OR addresses
					// into VARIABLE_ADDRESS_DETAILS.
					if (operation.equals("address")) {
						cui.setValue("coAddressMasterLink", "");
						String subOp = req.getParameter("subOp") != null ? req.getParameter("subOp"): "";
						if(subOp.equals("delete")){
							String coAddressMasterLink = req.getParameter("coAddressMasterLink");
							String ownerStringLink = req.getParameter("ownerStringLink");
							Xpc xpc = cui.getXpc();
							
							xpc.start(phinza_table_coAddressMaster, "delete");				
							xpc.attrib("coAddressMasterLink", coAddressMasterLink);
							xpc.run(cui, "done;notfound", null);
							
							xpc.start(phinza_table_coAddressMaster, "select");				
							xpc.attrib("ownerStringLink", ownerStringLink);
							xpc.attrib("addressType", OrgMaintUIM.OWNER_TYPE_ORG);
							xpc.run(cui, "select;notfound", VARIABLE_ADDRESS_DETAILS);
								
							 // Records the op on the request before the tab routing below.
							 req.setAttribute("op", "address");
						}
					}
					
					// Every remaining op, including address, is handed to the configured tab with
					// the organisation link kept in the session.
					cui.setValue("rmOrganisationLink", rmOrganisationLink);
				
					// Forward the request to the appropriate "tab"
					XData config = cui.getXml(TAB_CONFIG_NAME, 2);
					XNodes tabs = config.getNodes("./tab");

					/* 	
					 * Forward the request to the appropriate tab for this section.
					 * Return the corresponding panel (modes) name for this tab,
					 * if any, so that it can be displayed.
					 */
			
					return TabHelper.loadDataForTabSection(req, res, cui, sectionNo,
											isInitialMode, this, tabs);
				
				}		
		}
		// Handle the requests for the add/edit panel
		else if (sectionNo == 2) {

			String operation = req.getParameter("op");
			
			// Show the add address panel
			if (operation.equals("addAddress")) {
				String rmOrganisationLink = (String)cui.getValue("rmOrganisationLink");
				// The session's organisation link is put on the request for the add address panel.
				req.setAttribute("rmOrganisationLink", rmOrganisationLink);
				return cui.forwardToPanel(section, SM_2_addAddress);
			}
			else if(operation.equals("saveAddress")) {
			
			String rmOrganisationLink = (String)cui.getValue("rmOrganisationLink");
			DDEntity entity = cui.findEntity(phinza_table_coAddressMaster);
			// An empty or absent coAddressMasterLink means a new address. It decides which panel
			// definition is read and whether an update or a put is sent.
			String coAddressMasterLink = req.getParameter("coAddressMasterLink");
			XData def = cui.getSectionDefinition(section, coAddressMasterLink == null || coAddressMasterLink.equals("") ? SM_2_addAddress : SM_2_editAddress); // an edit saves the edit panel's fields (priority)
			String xml = "";
			String name = "phinza.D.coAddressMaster";
			
			// Wraps the reply fields in a root element so the chosen codes can be read by path.
			XData xmlUpdate = new XData("<root>" + cui.xmlUpdateFromReply(entity, def) + "</root>");
			String street = xmlUpdate.getText("/*/streetAddress");
			String city = xmlUpdate.getText("/*/city");
			
			Xpc xpc = cui.getXpc();
			// Looks up the city name by HASC code. When nothing is found, the cityTxt text is used
			// instead, with "(none)" treated as empty.
			xpc.start(phinza_table_coCity, "select");
			xpc.attrib("HASC", city);
			XData output = xpc.run(cui, "select;notfound", null);
			
			// For example, no coCity match with cityTxt "Springfield" gives cityDesc
			// "Springfield", and cityTxt "(none)" gives "".
			String cityDesc = output.getText("/*/*/description").equals("") ? (req.getParameter("cityTxt").equals("(none)") ? "" : req.getParameter("cityTxt")) : output.getText("/*/*/description");
			
			
			String subd1 = xmlUpdate.getText("/*/primarySubdivision");
			xpc = cui.getXpc();
			// The subdivision names are found the same way, falling back to the matching Txt
			// parameter.
			xpc.start(phinza_table_coSubdivisionMaster, "select");
			xpc.attrib("HASC", subd1);
			output = xpc.run(cui, "select;notfound", null);
			String primSubd = output.getText("/*/*/subdivisionName").equals("") ? (req.getParameter("primarySubdivisionTxt").equals("(none)") ? "" : req.getParameter("primarySubdivisionTxt")) :output.getText("/*/*/subdivisionName");
			
			String subd2 = xmlUpdate.getText("secondarySubdivision");
			xpc = cui.getXpc();
			xpc.start(phinza_table_coSubdivisionMaster, "select");
			xpc.attrib("HASC", subd2);
			output = xpc.run(cui, "select;notfound", null);
			String secSubd = output.getText("/*/*/subdivisionName").equals("") ? (req.getParameter("secondarySubdivisionTxt").equals("(none)") ? "" : req.getParameter("secondarySubdivisionTxt")) : output.getText("/*/*/subdivisionName");
			
			String country = xmlUpdate.getText("/*/country");
			
			// Joins street, city, secondary subdivision, primary subdivision and country,
			// separated by ", ", skipping blank middle parts. Street "1 Main St", city
			// "Springfield", no secondary, primary "Illinois" and country "US" give "1 Main St,
			// Springfield, Illinois, US". The street is always included, and the result is
			// XML-escaped.
			String description = "<description>" + XData.xmlFmt(street + ", " + (cityDesc.trim().equals("") ? "" : cityDesc.trim() + ", ") + (secSubd.trim().equals("") ? "" : secSubd.trim() + ", ") + (primSubd.trim().equals("") ? "" : primSubd.trim() + ", ") + country.trim()) + "</description>";
			String postCode = xmlUpdate.getText("/*/postCode");
			String areaCode = xmlUpdate.getText("/*/areaCode");
			
			String priority = xmlUpdate.getText("/*/priority");
			
			// Sets priority to N on each OR address of this organisation whose priority is Y
			// before saving, so afterwards only the saved address can carry Y.
			if(priority.equals("Y")){
			// Clear the priority flag on the existing addresses
			String whereClause = "		<whereClause>" +
					"           <expr op='and'>\n"+
			"               <expr op='eq' returnType='char'>\n"+
			"\t\t             <operand>priority</operand>\n"+
			"\t\t             <operand type='literal'>Y</operand>\n"+
			"               </expr>\n"+
			"               <expr op='eq' returnType='char'>\n"+
			"\t\t             <operand>addressType</operand>\n"+
			"\t\t             <operand type='literal'>" + OWNER_TYPE_ORG + "</operand>\n"+
			"               </expr>\n"+
			"               <expr op='eq' returnType='char'>\n"+
			"\t\t             <operand>ownerStringLink</operand>\n"+
			"\t\t             <operand type='literal'>"+XData.xmlFmt(rmOrganisationLink)+"</operand>\n"+			
			"               </expr>\n"+			
			"            </expr>\n"+
			"\t\t</whereClause>";
					  xpc = cui.getXpc();
					  xpc.start(phinza_table_coAddressMaster, "update");
					  xpc.attrib("priority", "N");
					  xpc.input(whereClause);					  
					  xpc.run(cui, "done;notfound", null);
					
			}
			
			// Field XML for the address, placed after the template elements in the request built
			// below.
			String xmlReply = cui.xmlUpdateFromReply(entity, def);			
			
			// An update is identified by coAddressMasterLink alone. A put also sets addressType to
			// OR and ownerStringLink to the session's organisation.
			if (coAddressMasterLink != null && !coAddressMasterLink.equals("")) {
				xml = "<xpc>\n"
					+ "  <" + name + " method=\"update\">\n"
					/*template */ + "    <coAddressMasterLink>" + XData.xmlFmt(coAddressMasterLink) + "</coAddressMasterLink>\n"
					/*fields */ + xmlReply
					+ description
					+ "  </" + name+ ">\n"
						+ "</xpc>";
				
			} else {
					xml = "<xpc>\n"
						+ "  <" + name + " method=\"put\">\n"
						
						/*template */ + "    <addressType>" + OWNER_TYPE_ORG + "</addressType>\n"
						+ "    <ownerStringLink>" + XData.xmlFmt(rmOrganisationLink) + "</ownerStringLink>\n"
						
						/*fields */ + xmlReply
						+ description
						+ "  </" + name+ ">\n"
						+ "</xpc>";
					
			}
			XData xd = new XData(xml);
			// For each dropdown left empty or at "(none)", replaces the code in the request with
			// the name worked out above, so the record stores readable text when no code was
			// chosen.
			NodeList nodeList = (xd.getNode("/*/" + name, 0)).getChildNodes();
			for (int n = 0; n < nodeList.getLength(); n++) {
				Node node = nodeList.item(n);
				if(node.getNodeName().equals("primarySubdivision") && (subd1.equals("")||subd1.equals("(none)"))){
					node.setTextContent(primSubd);
				}
				if(node.getNodeName().equals("secondarySubdivision") && (subd2.equals("")|| subd2.equals("(none)"))){
					node.setTextContent(secSubd);
				}
				if(node.getNodeName().equals("city") && (city.equals("") || city.equals("(none)"))){
					node.setTextContent(cityDesc);
				}
				if(node.getNodeName().equals("postCode") && (postCode.equals("") || postCode.equals("(none)"))){
					// Post code and area code have no lookup and take the typed text directly,
					// with "(none)" turned into "".
					node.setTextContent((req.getParameter("postCodeTxt").equals("(none)") ? "" : req.getParameter("postCodeTxt")));
				}
				if(node.getNodeName().equals("areaCode") && (areaCode.equals("") || areaCode.equals("(none)"))){
					node.setTextContent((req.getParameter("areaCodeTxt").equals("(none)") ? "" : req.getParameter("areaCodeTxt")));
				}
				
				// Prints each child's name and text to standard output.
				System.out.println("item[" + n + "]=" + nodeList.item(n).getNodeName() + ":" + nodeList.item(n).getTextContent());
			}
			
			// Sends the whole document, then sets editRecord to F and shows the add form again.
			xpc.op(xd);
			cui.setValue("editRecord", "F");
			return cui.forwardToPanel(section, SM_2_addAddress);
		}else if (operation.equals("selectAddress")) {

			// Loads the chosen address into VARIABLE_ADDRESS_DETAILS and sets editRecord to T in
			// both the session and the request before showing the edit form.
			String coAddressMasterLink = req.getParameter("coAddressMasterLink");
			
				Xpc xpc = cui.getXpc();
				xpc.start(phinza_table_coAddressMaster, "select");
				xpc.attrib("coAddressMasterLink", coAddressMasterLink);
				xpc.run(cui, "select;notfound", VARIABLE_ADDRESS_DETAILS);
				
				
				cui.setValue("coAddressMasterLink", coAddressMasterLink);
				req.setAttribute("coAddressMasterLink", coAddressMasterLink);
				cui.setValue("editRecord", "T");
				req.setAttribute("editRecord", "T");
				return cui.forwardToPanel(section, SM_2_editAddress);
		}
		// Section 2 blanks itself for any op it does not handle.
		return  cui.forwardToPanel(section, SM_2_blank);
		} 
		else if (sectionNo == 3) {
			
			String operation = req.getParameter("op");
			
			// The forward input opens the user module in edit mode for a type O user linked to
			// this organisation. The back input brings this module back in edit mode on the
			// address tab.
			if (operation.equals("selectUserAccount")){
			
				String rmOrganisationLink = (req.getParameter("rmOrganisationLink"))!=null? req.getParameter("rmOrganisationLink") :"";
				String userCode = (req.getParameter("userCode"))!=null? req.getParameter("userCode") :"";
				
				
				String xml = "<inputData>\n"
					+ "    <userType>O</userType>\n"
					+ "    <userLink>" +XData.xmlFmt(rmOrganisationLink) + "</userLink>\n"
					+ "    <userCode>" +XData.xmlFmt(userCode) + "</userCode>\n"
					+ "	   <companyNo>" + companyNo + "</companyNo>"
					+ "    <fromOrg>Y</fromOrg>\n"
					+ "	   <initialPageMode>edit</initialPageMode>\n"
					+ "</inputData>";	
					
				XData inputForward = new XData(xml);
				/* ------------------------------------------------
				* Prepare back to the current search page
				*/
				xml = "<inputData>\n"
					+ "    <rmOrganisationLink>" + XData.xmlFmt(rmOrganisationLink) + "</rmOrganisationLink>\n"
					+ "    <initialTab>address</initialTab>\n"
					+ "    <initialPageMode>edit</initialPageMode>\n"
					+ "	   <ownerType>" + OWNER_TYPE + "</ownerType>\n"
					+ "</inputData>";														    
				XData inputBack = new XData(xml);
					
				String uimClass = UserMaintUIM.class.getName();
				// No panel is returned here, so after the jump the method reaches the final return
				// null.
				jumpForwardToModule(req, res, cui, uimClass,
							inputForward, inputBack);									
			}			
			else if (operation.equals("addUserAccount")) {
				// addUserAccount sends contactMode add instead of initialPageMode edit, and no
				// userCode or companyNo.
				String rmOrganisationLink = req.getParameter("rmOrganisationLink") != null ?req.getParameter("rmOrganisationLink"):"";
				
				String xml = "<inputData>\n"
					+ "    <userType>O</userType>\n"
					+ "    <userLink>" +XData.xmlFmt(rmOrganisationLink) + "</userLink>\n"
					+ "    <fromOrg>Y</fromOrg>\n"
					+ "    <contactMode>add</contactMode>\n"
					+ "</inputData>";	
					
				XData inputForward = new XData(xml);
				/* ------------------------------------------------
				* Prepare back to the current search page
				*/
				xml = "<inputData>\n"
					+ "    <rmOrganisationLink>" + XData.xmlFmt(rmOrganisationLink) + "</rmOrganisationLink>\n"
					+ "    <initialTab>address</initialTab>\n"
					+ "    <initialPageMode>edit</initialPageMode>\n"
					+ "	   <ownerType>" + OWNER_TYPE + "</ownerType>\n"
					+ "</inputData>";														    
				XData inputBack = new XData(xml);
					
				String uimClass = UserMaintUIM.class.getName();
				jumpForwardToModule(req, res, cui, uimClass,
							inputForward, inputBack);									
			}	
		  else if (operation.equals("showUserAccount"))
			{
			  String rmOrganisationLink = req.getParameter("rmOrganisationLink") != null ?req.getParameter("rmOrganisationLink"):"";
			  if(rmOrganisationLink != null) {
			  
				  // Keeps only users that are not pseudo-deleted, meaning ttPseudoDelete is null
				  // or N.
				  String filter = "<whereClause>\n";
				  filter = filter + "<expr op='or'>\n";
				  filter = filter + "<expr op='isnull'>\n";
				  filter = filter + "<operand>ttPseudoDelete</operand>\n";
				  filter = filter + "</expr>\n";
				  filter = filter + "<expr op='eq' returnType='char'>\n";
				  filter = filter + "<operand>ttPseudoDelete</operand>\n";
				  filter = filter + "<operand type='literal'>N</operand>\n";
				  filter = filter + "</expr>\n";
				  filter = filter + "</expr>\n";
				  filter = filter + "</whereClause>\n";
				  
				Xpc xpc = cui.getXpc();
				xpc.start(phinza_table_sysUserMaster, "select");
				// Lists users of type O whose userLink is this organisation.
				xpc.attrib("userType", "O");
				xpc.input(filter);
				xpc.attrib("userLink", rmOrganisationLink);
				xpc.run(cui, "select;notfound", VARIABLE_USER_DATA);
			  }
		
			return cui.forwardToPanel(section, SM_3_user);
		}
		  else
			{
			return cui.forwardToPanel(section, SM_3_blank);
			}
		
	}
		else if(sectionNo == 4) {
		String operation = req.getParameter("op");
		
		//Forward to edit contact
		if (operation.equals("selectContact")) {
		    // Missing request parameters become empty strings before they are escaped into the
		    // forward and back input for the contact module.
		    String rmOrganisationLink = (req.getParameter("rmOrganisationLink"))!=null? req.getParameter("rmOrganisationLink") :"";
			String coContactMasterLink = (req.getParameter("coContactMasterLink"))!=null? req.getParameter("coContactMasterLink") :"";
			
			String xml = "<inputData>\n"
				+ "    <coContactMasterLink>" +XData.xmlFmt(coContactMasterLink) + "</coContactMasterLink>\n"
				+ "    <contactType>O</contactType>\n"
				+ "    <rmOrganisationLink>" +XData.xmlFmt(rmOrganisationLink) + "</rmOrganisationLink>\n"
				+ "	   <companyNo>" + companyNo + "</companyNo>"
				+ "	   <ownerType>" + OWNER_TYPE + "</ownerType>\n"
				+ "    <fromOrg>Y</fromOrg>\n"
				+ "	   <initialPageMode>edit</initialPageMode>\n"
				+ "</inputData>";
			XData inputForward = new XData(xml);
		
			 xml = "<inputData>\n"
				+ "    <rmOrganisationLink>" + XData.xmlFmt(rmOrganisationLink) + "</rmOrganisationLink>\n"
				+ "    <coContactMasterLink>" + XData.xmlFmt(coContactMasterLink) + "</coContactMasterLink>\n"
				+ "	   <ownerType>" + OWNER_TYPE + "</ownerType>\n"
				+ "    <initialTab>address</initialTab>\n"
				+ "    <initialPageMode>edit</initialPageMode>\n"
				+ "</inputData>";														    
			XData inputBack = new XData(xml);
					
			String uimClass = ContactMaintenanceUIM.class.getName();				
			jumpForwardToModule(req, res, cui, uimClass,
							inputForward, inputBack);									
			}
		else if (operation.equals("addContact")) {
			
		    // addContact opens the contact module in add mode without a contact link, and the back
		    // input returns to edit mode on the address tab.
		    String rmOrganisationLink = (req.getParameter("rmOrganisationLink"))!=null? req.getParameter("rmOrganisationLink") :"";
			String coContactMasterLink = (req.getParameter("coContactMasterLink"))!=null? req.getParameter("coContactMasterLink") :"";
			
			String xml = "<inputData>\n"
				+ "    <contactType>O</contactType>\n"
				+ "    <rmOrganisationLink>" +XData.xmlFmt(rmOrganisationLink) + "</rmOrganisationLink>\n"
				+ "	   <ownerType>" + OWNER_TYPE + "</ownerType>\n"
				+ "    <fromOrg>Y</fromOrg>\n"
				+ "    <initialPageMode>add</initialPageMode>\n"
				+ "	   <companyNo>" + companyNo + "</companyNo>"			
				+ "</inputData>";
			XData inputForward = new XData(xml);
		
			 xml = "<inputData>\n"
				+ "    <rmOrganisationLink>" + XData.xmlFmt(rmOrganisationLink) + "</rmOrganisationLink>\n"
				+ "    <coContactMasterLink>" + XData.xmlFmt(coContactMasterLink) + "</coContactMasterLink>\n"
				+ "	   <ownerType>" + OWNER_TYPE + "</ownerType>\n"
				+ "    <initialTab>address</initialTab>\n"
				+ "    <initialPageMode>edit</initialPageMode>\n"
				+ "</inputData>";														    
			XData inputBack = new XData(xml);
					
			String uimClass = ContactMaintenanceUIM.class.getName();				
			jumpForwardToModule(req, res, cui, uimClass,
							inputForward, inputBack);									
			}
			else
			{
				// blank is handled before the checks, so it needs no selected contact or
				// organisation.
				if (operation.equals("blank")) {
					return cui.forwardToPanel(section, SM_4_blank);
				}
			String coContactMasterLink = cui.getString("coContactMasterLink");
			String rmOrganisationLink = cui.getString("rmOrganisationLink");
			// A null contact link or an empty organisation link stops the request with a
			// DinaaException.
			if(coContactMasterLink == null)
			{
				throw new DinaaException("Expected value 'coContactMasterLink' in AjaxUIM");
			}
			if(rmOrganisationLink.equals(""))
			{
				throw new DinaaException("Expected value 'rmOrganisationLink' in AjaxUIM");
			}
			
			String filter = "";
			filter = filter + "<whereClause>\n";
			filter = filter + "	 <expr op='or'>\n";
			filter = filter + "		<expr op='isnull'>\n";
			filter = filter + "			<operand>ttPseudoDelete</operand>\n";
			filter = filter + "		</expr>\n";
			filter = filter + "		<expr op='eq' returnType='char'>\n";
			filter = filter + "			<operand>ttPseudoDelete</operand>\n";
			filter = filter + "			<operand type='literal'>N</operand>\n";
			filter = filter + "		</expr>\n";
			filter = filter + "  </expr>\n";
			filter = filter + "</whereClause>\n";
			
			Xpc xpc = cui.getXpc();
			xpc.start(XPC_phinza_V_OrgContactMaster, "select");
			xpc.attrib("userType", "O");
			xpc.attrib("ownerStringLink", rmOrganisationLink);
			xpc.input(filter);
			// Lists this organisation's contacts that are not pseudo-deleted. companyNo is
			// replaced by the value in the reply and put on the request together with both links
			// for the contact panel.
			XData output = xpc.run(cui, "select;notfound", CONTACT_DATA_NAME);
			companyNo = output.getText("/*/companyNo");
			req.setAttribute("rmOrganisationLink", rmOrganisationLink);
			req.setAttribute("coContactMasterLink", coContactMasterLink);
			req.setAttribute("companyNo", companyNo);
			return cui.forwardToPanel(section, SM_4_contact);
			}
		}
		// Reached after the jumps in sections 3 and 4, and for any section number other than 0 to
		// 4.
		return null;
	}

	/**
	 * Format a value for use inside a single or double quoted Javascript string literal.
	 */
	private static String jsStringContent(String value)
	{
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-' || c == '.' || c == ',' || c == ':') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	public void saveOrg(UimHelper uh) throws DinaaException,
			ServletException, IOException {
		// Updates the organisation from the edit panel's fields, like the update step of saveEdit
		// but without reloading the record or forwarding to a panel.
		XData def = uh.getSectionDefinition("section0", SM_0_edit);
		DDEntity entity = uh.findEntity(phinza_table_rmOrganisation);
		
		Xpc xpc = uh.getXpc();
		
		xpc.start(phinza_table_rmOrganisation, "update");				
		xpc.input(uh.xmlUpdateFromReply(entity, def));
		xpc.run(uh, "done;notfound", null);
	}

	/**
	 * Show the page on first entry.
	 */
	public UimResult firstTimeHandler(UimHelper uh)
			throws ServletException, IOException, DinaaException {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		// Forwards straight to the page without loading any data. The start-up function built in
		// init then chooses the first panel.
		return forwardToPage(req, res);
}

}
