/*
 * Runs an AJAX contact maintenance screen. init builds a page of four sections and the XML
 * definition of every panel in them. handler then answers each later request by its section number
 * and its "op" request parameter, and forwards to the panel that section should show. Section 0
 * searches, adds, edits and saves contacts; section 1 lists contacts and addresses and deletes
 * them; section 2 adds or edits one address; section 3 lists a contact's user accounts or jumps to
 * UserMaintUIM. Xpc select, insert, update and delete calls on the registered entities move the
 * data, and values stored in the UimHelper (saveMode, coContactMasterLink, search criteria) carry
 * state from one request to the next.
 */
package ralvoNex.contact_maintenance;

import com.dinaa.DinaaException;
import com.dinaa.data.XData;
import com.dinaa.misc.AltLang;
import com.dinaa.ui.UiModuleException;
import com.dinaa.ui.UimHelper;
import com.dinaa.ui.UimResult;
import com.dinaa.xpc.Xpc;

import java.io.IOException;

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
import tooltwist.misc.TooltwistUtils;
import tooltwist.misc.UimRegister;
import tooltwist.misc.XmlSectionDefinition;
import tooltwist.repository.DDEntity;
import tooltwist.repository.EntityType;

import ralvoNex.security.UserMaintUIM;

/**
 * Tags the class with the DEVELOPING code status.
 */
@TtClass(TtStatus.DEVELOPING)

public class ContactMaintenanceUIM extends AjaxUIM {
	
	
	private static final long serialVersionUID = 3625223244518382395L;
	
		   
	/**
	 * Section indexes passed to setSectionDefinition and compared against handler's sectionNo.
	 * Sections 2 and 3 are written as literal numbers throughout the class.
	 */
	public final static int SECTION_0 = 0;
	public final static int SECTION_1 = 1;
	/**
	 * Name of the value that init fills with the translated page heading.
	 */
	public final static String VARIABLE_HEADING = "heading";
 
	public final static String STREET_ADDR	= "streetAddr";
	public final static String LAST_LINE	= "lastLine";
	public final static String COUNTY_NAME	= "countyName";
	public final static String CITY_NAME	= "cityName";
	public final static String ERROR_MSGS	= "errMsg";
	public final static String ZIP_CODE		= "zipCode";
	
	/**
	 * Stored as addressType on every coAddressMaster row this module selects, clears or writes, so
	 * the address queries only see addresses owned by contacts.
	 */
	public static final String OWNER_TYPE_CONTACT 				  = "CT";
	/**
	 * Static, so each call to init overwrites these from the //ownerType and //fromOrg inputs, and
	 * every instance of the module sees the latest value.
	 */
	public static String OWNER_TYPE								  = "";
	public static String FROM_ORG								  = "N";
	
	/**
	 * Passed to AltLang as the text to look up for the heading.
	 */
	private final String HEADING = "Contact Manager";
	
  
	/** Registered items. */
	private static UimRegister register = new UimRegister();
	/**
	 * Returns the one static register that holds every panel, entity and XPC object registered in
	 * the fields below, so all instances share it.
	 */
	public UimRegister getRegisteredItems() {
		return register;
	}
	
	// Create references to all those cool objects registered with the UI-Module
	
	private static final RPanel P_search            		= register.panel("search");
	/**
	 * Each panel name matches a mode listed in init's page definition, and handler picks which one
	 * a section shows through forwardToPanel.
	 */
	private static final RPanel P_edit            		    = register.panel("edit");
	private static final RPanel P_add            		    = register.panel("add");
	private static final RPanel P_list            			= register.panel("list");
	private static final RPanel P_address					= register.panel("address");
	private static final RPanel P_blank1					= register.panel("blank1");
	private static final RPanel P_noData					= register.panel("noData");
	private static final RPanel P_addAddress				= register.panel("addAddress");
	private static final RPanel P_editAddress				= register.panel("editAddress");
	private static final RPanel P_blank2					= register.panel("blank2");
	private static final RPanel P_user						= register.panel("user");
	private static final RPanel P_blank3					= register.panel("blank3");
	
	/* Naming the database table */
	private static final REntity phinza_table_coContactMaster = register.entity("phinza", EntityType.TABLE, "coContactMaster");
	/**
	 * All of these are tables in the phinza repository. coCity and coSubdivisionMaster are only
	 * read while saving an address, to turn the selected codes into names.
	 */
	private static final REntity phinza_table_coAddressMaster = register.entity("phinza", EntityType.TABLE, "coAddressMaster");
	private static final REntity phinza_table_sysUserMaster	  = register.entity("phinza", EntityType.TABLE, "sysUserMaster");
	private static final REntity phinza_table_coCity 		= register.entity("phinza", EntityType.TABLE, "coCity");
	private static final REntity phinza_table_coSubdivisionMaster = register.entity("phinza", EntityType.TABLE, "coSubdivisionMaster");	
	
	/**
	 * The ContactAddressTypeMap object lists a contact's addresses in section 1. The contactMaster
	 * object runs the contact search in searchContactRecord.
	 */
	private static final RXpc XPC_phinza_V_ContactAddressTypeMap = register.xpcObject("phinza.V.ContactAddressTypeMap");
	private static final RXpc XPC_phinza_V_ContactMaster = register.xpcObject("phinza.V.contactMaster");
	
	/**
	 * Names of the values that Xpc results are stored under. The table definitions in init read
	 * address_data and user_data by these same literal names, so the two must stay equal.
	 */
	public final static String VARIABLE_CONTACT_MASTER_DATA = "contactMaster_data";
	public final static String VARIABLE_ADDRESS_LIST			= "address_data";
	public final static String VARIABLE_ADDRESS_DETAILS		= "address_details";
	/**
	 * Filled by the showUserAccount operation and read by the user table in section 3.
	 */
	private static final String VARIABLE_USER_DATA				= "user_data";

	/**
	 * Used only to log an exception at debug level when saving an edited contact.
	 */
	static Logger logger = LoggerFactory.getLogger(ContactMaintenanceUIM.class);
	
	
	/**
	 * Start of Constructor
	 *
	 */
	public ContactMaintenanceUIM() throws UiModuleException {
	}

	/**
	 * Reads the module's input data, sets the translated heading, writes the JavaScript for
	 * initialisePage, and then defines the page and every section panel. It returns true after all
	 * definitions are registered.
	 */
	public boolean init(UimHelper uh) throws DinaaException, ServletException, IOException {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		// Set the page heading
		AltLang lang = new AltLang(req, res, "phinza");
		// The result is stored under VARIABLE_HEADING for the page to show.
		String heading = lang.getString(HEADING, null, this.getClass().getName() );
		uh.setValue(VARIABLE_HEADING, heading);	
		
		// The inputBack data built in handler's section 3 supplies initialPageMode,
		// coContactMasterLink and contactId under these same names, so a return from UserMaintUIM
		// lands here in edit mode on the same contact.
		String initialPageMode = uh.getInput("//initialPageMode");
		String rmOrganisationLink = uh.getInput("//rmOrganisationLink");
		String coContactMasterLink = uh.getInput("//coContactMasterLink");
		String contactId = uh.getInput("//contactId");
		// Company number is fixed at "1". The add operation and selectUserAccount in handler use
		// the same literal.
		String companyNo = "1";
		// Overwrites the shared static fields on every initialisation.
		OWNER_TYPE = uh.getInput("//ownerType");
		FROM_ORG	= uh.getInput("//fromOrg");
		
		/*
		 * Initialise the page by setting the callback for the first mode
		 * displayed on the screen.
		 */
		StringBuffer initFunction = new StringBuffer();
		// The generated function decides which mode the first section opens in. For example,
		// initialPageMode "edit" with contactId "C1" and link "L1" produces
		// editContact('C1','L1').
		initFunction.append("function initialisePage()\n");
		initFunction.append("{\n");
		// Add mode also presets companyNo, contactType "O" and rmOrganisationLink. handler's add
		// operation later reads these back with getString.
		if (initialPageMode.equals("add"))
		{
			 initFunction.append(" addOrgContact();\n");
			 uh.setValue("companyNo", companyNo);
			 uh.setValue("contactType", "O");
			 uh.setValue("rmOrganisationLink", rmOrganisationLink);
		}
		else if (initialPageMode.equals("edit"))
		{
			uh.setValue("rmOrganisationLink", rmOrganisationLink);
			 initFunction.append(" editContact('"+ jsStringContent(contactId) +"','"+ jsStringContent(coContactMasterLink) +"');\n");
		}
		else
		{
			 // Any mode other than add or edit, including an empty one, starts with the search.
			 initFunction.append(" initialSearch();\n");
		}
		 // Appended after the branch so the callbacks are set in every mode.
		 initFunction.append(" appSetCallbacks(0);\n");	
		 initFunction.append("}\n");
		 
		 /*
		  * Define the overall structure of the page.
		  */
		startPageDefinition();
		// The sections are listed in the order of the numbers used below and in handler:
		// search/add/edit are section 0, the lists are section 1, the address forms are section 2
		// and the user list is section 3. The first section starts in search mode.
		appendPageDefinition("<multiPartScreen>\n");
			appendPageDefinition("  <section>\n");
				appendPageDefinition("      <mode>search</mode>");
				appendPageDefinition("      <mode>add</mode>");
				appendPageDefinition("      <mode>edit</mode>");
				appendPageDefinition("      <initialMode>search</initialMode>");
			appendPageDefinition("  </section>\n");
			appendPageDefinition("  <section>\n");
				appendPageDefinition("      <mode>blank1</mode>\n");
				appendPageDefinition("      <mode>list</mode>\n");
				appendPageDefinition("      <mode>address</mode>\n");
				appendPageDefinition("      <mode>noData</mode>\n");
			appendPageDefinition("  </section>\n");
			appendPageDefinition("  <section>\n");
			appendPageDefinition("      <mode>blank2</mode>\n");
				appendPageDefinition("      <mode>addAddress</mode>\n");
				appendPageDefinition("      <mode>editAddress</mode>\n");
			appendPageDefinition("  </section>\n");
			appendPageDefinition("  <section>\n");
			appendPageDefinition("    <mode>user</mode>\n");
			appendPageDefinition("    <mode>blank3</mode>\n");
			appendPageDefinition("  </section>\n");
			appendPageDefinition("  <initFunction>\n");
				appendPageDefinition("    <name>initialisePage</name>\n");
				// The script is passed through XData.xmlFmt before being embedded as element text,
				// so characters such as < and & in it do not break the page XML.
				appendPageDefinition("    <javascript>" + XData.xmlFmt(initFunction.toString()) + "</javascript>\n");
			appendPageDefinition("  </initFunction>\n");
		appendPageDefinition("</multiPartScreen>\n");
		// Closes the definition started by startPageDefinition. The appendPageDefinition calls are
		// only meaningful between these two calls.
		endPageDefinition(uh, register);
		
		XmlSectionDefinition sectionDef;
		StringBuffer addToDefn;
		/*
		 * The following code defines the details displayed for each of the posible
		 * screen modes for this module.
		 * Field display types and function codes are the numeric codes of XmlSectionDefinition.
		 */
		sectionDef = new XmlSectionDefinition();
		// Search panel: only the search button gets a function (searchForContact). This definition
		// is registered under the name "section0", while the other panels use the numeric
		// SECTION_0.
		sectionDef.startField("contactId", 3);
		sectionDef.startField("displayName", 3);
		sectionDef.startField("contactType", 5);
		sectionDef.startField("ownerStringLink", 5);
		sectionDef.startField("searchButton", 1);
			sectionDef.addFunction("searchForContact", 101, 1, null);
		sectionDef.endField();
       	uh.setSectionDefinition("section0", P_search, sectionDef);
       	
		sectionDef = new XmlSectionDefinition();
			// Add form. Every field is saved under its own name so that xmlUpdateFromReply in
			// handler can build the insert from the reply. Unlike the edit form, it has no
			// rmOrganisationLink or priority field.
			sectionDef.startField("coContactMasterLink", 1);
			    sectionDef.saveAs("coContactMasterLink");
			sectionDef.startField("companyNo", 1);
			    sectionDef.saveAs("companyNo");
			    
			sectionDef.startField("contactType", 5);
				// Changing contactType calls changeOwnerCode.
				sectionDef.addFunction("changeOwnerCode", 103, 1, null);
			    sectionDef.saveAs("contactType");
			sectionDef.startField("ownerStringLink", 1);
			    sectionDef.saveAs("ownerStringLink");
			sectionDef.startField("contactId", 1);
			    sectionDef.saveAs("contactId");
			sectionDef.startField("firstName", 1);
			    sectionDef.saveAs("firstName");
			sectionDef.startField("lastName", 1);
			    sectionDef.saveAs("lastName");
			sectionDef.startField("middleName", 1);
			    sectionDef.saveAs("middleName");
			sectionDef.startField("displayName", 1);
			    sectionDef.saveAs("displayName");
			sectionDef.startField("jobTitle", 1);
			    sectionDef.saveAs("jobTitle");
			sectionDef.startField("manager", 1);
			    sectionDef.saveAs("manager");
			sectionDef.startField("notifyBy", 1);
			    sectionDef.saveAs("notifyBy");
			sectionDef.startField("mobilePhone", 1);
			    sectionDef.saveAs("mobilePhone");
			sectionDef.startField("workMobile", 1);
			    sectionDef.saveAs("workMobile");
			sectionDef.startField("homePhone", 1);
			    sectionDef.saveAs("homePhone");
			sectionDef.startField("workPhone", 1);
			    sectionDef.saveAs("workPhone");
			sectionDef.startField("homeFax", 1);
			    sectionDef.saveAs("homeFax");
			sectionDef.startField("workFax", 1);
			    sectionDef.saveAs("workFax");
			sectionDef.startField("homeEmail", 1);
			    sectionDef.saveAs("homeEmail");
			sectionDef.startField("workEmail", 1);
			    sectionDef.saveAs("workEmail");
			sectionDef.startField("comments", 4);
			    sectionDef.saveAs("comments");
			sectionDef.startField("salutation", 1);
				sectionDef.saveAs("salutation");
			sectionDef.startField("nameSuffix", 1);
				sectionDef.saveAs("nameSuffix");
		sectionDef.endField();
		// Adds a ttValidateNotEmpty validation entry to the section XML after the fields.
		addToDefn = new StringBuffer();
		addToDefn.append("\n");
		addToDefn.append("<validationFunction>");
		addToDefn.append("  <name>ttValidateNotEmpty</name>");
		addToDefn.append("  <type>S</type>");
		addToDefn.append("  <useUrl>N</useUrl>");
		addToDefn.append("</validationFunction>");
		addToDefn.append("\n");
		sectionDef.appendSectionXml(addToDefn.toString());
		// The save operation in handler reads this definition back with
		// getSectionDefinition(sectionNo, P_add) when it inserts a new contact.
		uh.setSectionDefinition(SECTION_0, P_add, sectionDef);
		
		// Edit form: the add fields plus rmOrganisationLink and priority. Saving in edit mode
		// reads the priority value out of the reply built from this definition.
		sectionDef = new XmlSectionDefinition();
		sectionDef.startField("coContactMasterLink", 1);
		    sectionDef.saveAs("coContactMasterLink");
		sectionDef.startField("companyNo", 1);
		    sectionDef.saveAs("companyNo");
		    
		sectionDef.startField("contactType", 5);
			sectionDef.addFunction("changeOwnerCode", 103, 1, null);
		    sectionDef.saveAs("contactType");

		sectionDef.startField("rmOrganisationLink", 1);
			sectionDef.saveAs("rmOrganisationLink");	
		    
		sectionDef.startField("ownerStringLink", 1);
		    sectionDef.saveAs("ownerStringLink");
		sectionDef.startField("contactId", 1);
		    sectionDef.saveAs("contactId");
		sectionDef.startField("firstName", 1);
		    sectionDef.saveAs("firstName");
		sectionDef.startField("lastName", 1);
		    sectionDef.saveAs("lastName");
		sectionDef.startField("middleName", 1);
		    sectionDef.saveAs("middleName");
		sectionDef.startField("displayName", 1);
		    sectionDef.saveAs("displayName");
		sectionDef.startField("jobTitle", 1);
		    sectionDef.saveAs("jobTitle");
		sectionDef.startField("manager", 1);
		    sectionDef.saveAs("manager");
		sectionDef.startField("notifyBy", 1);
		    sectionDef.saveAs("notifyBy");
		sectionDef.startField("mobilePhone", 1);
		    sectionDef.saveAs("mobilePhone");
		sectionDef.startField("workMobile", 1);
		    sectionDef.saveAs("workMobile");
		sectionDef.startField("homePhone", 1);
		    sectionDef.saveAs("homePhone");
		sectionDef.startField("workPhone", 1);
		    sectionDef.saveAs("workPhone");
		sectionDef.startField("homeFax", 1);
		    sectionDef.saveAs("homeFax");
		sectionDef.startField("workFax", 1);
		    sectionDef.saveAs("workFax");
		sectionDef.startField("homeEmail", 1);
		    sectionDef.saveAs("homeEmail");
		sectionDef.startField("workEmail", 1);
		    sectionDef.saveAs("workEmail");
		sectionDef.startField("comments", 4);
		    sectionDef.saveAs("comments");
		sectionDef.startField("salutation", 1);
			sectionDef.saveAs("salutation");
		sectionDef.startField("nameSuffix", 1);
			sectionDef.saveAs("nameSuffix");
		sectionDef.startField("priority", 6);
			sectionDef.saveAs("priority");
		sectionDef.endField();
		// The same validation entry as the add form, appended one piece at a time.
		sectionDef.appendSectionXml( "\n" );
		sectionDef.appendSectionXml( "<validationFunction>" );
		sectionDef.appendSectionXml( "  <name>ttValidateNotEmpty</name>" );
		sectionDef.appendSectionXml( "  <type>S</type>" );
		sectionDef.appendSectionXml( "  <useUrl>N</useUrl>" );
		sectionDef.appendSectionXml( "</validationFunction>" );
		sectionDef.appendSectionXml( "\n" );
		// Read back by the save operation in edit mode through getSectionDefinition(SECTION_0,
		// P_edit).
		uh.setSectionDefinition(SECTION_0, P_edit, sectionDef);
		
		// The entity is only used here to take column headings from the repository through
		// getEntityColumnHeading.
		DDEntity entity = uh.findEntity(phinza_table_coContactMaster); // Get the entity description from the repository
		sectionDef = new XmlSectionDefinition();
		addToDefn = new StringBuffer();
		// Contact list table. Its rows are the //coContactMaster elements of
		// contactMasterList_data, which searchContactRecord stores with setXml.
		addToDefn.append("<mode>\n");
		addToDefn.append("    <name>Contact Mode</name>\n");
		addToDefn.append("    <description>Display list of records</description>\n");			
		addToDefn.append("</mode>\n");
		sectionDef.appendSectionXml(addToDefn.toString());
		addToDefn = new StringBuffer();
		addToDefn.append("<field>\n");
		addToDefn.append("<type>table</type>\n");
		addToDefn.append("<name>row</name>\n");
		addToDefn.append("	<name>attribute</name>\n");
		addToDefn.append("	<sortableColumns>Y</sortableColumns>\n");
		addToDefn.append("	<tableData>contactMasterList_data</tableData>\n");
		addToDefn.append("	<rowDescription>Attribute</rowDescription>\n");	
		addToDefn.append("	<rowData>//coContactMaster</rowData>\n");
		addToDefn.append("	<column>\n");
		addToDefn.append("		<name>contactId</name>\n");
		addToDefn.append("		<heading>" + XData.xmlFmt(getEntityColumnHeading(lang, entity, "contactId")) + "</heading>\n");
		addToDefn.append("		<type>label</type>\n");
		addToDefn.append("		<value>contactId</value>\n");
		addToDefn.append("	</column>\n");
		addToDefn.append("	<column>\n");
		addToDefn.append("		<name>displayName</name>\n");
		addToDefn.append("		<heading>" + XData.xmlFmt(getEntityColumnHeading(lang, entity, "displayName")) + "</heading>\n");				
		addToDefn.append("		<type>label</type>\n");
		addToDefn.append("		<value>displayName</value>\n");
		addToDefn.append("	</column>\n");
		addToDefn.append("	<column>\n");
		addToDefn.append("		<name>ownerName</name>\n");
		// Unlike the other columns, this heading is a fixed literal rather than a repository
		// heading, and the column shows orgName.
		addToDefn.append("		<heading> Organization </heading>\n");				
		addToDefn.append("		<type>label</type>\n");
		addToDefn.append("		<value>orgName</value>\n");
		addToDefn.append("	</column>\n");
		// The Select and Delete buttons call the selectContact and deleteContact callbacks.
		addToDefn.append(" <column>\n");
		addToDefn.append("     <name>activeButton</name>\n");
		addToDefn.append("     <heading>" + XData.xmlFmt("Select") + "</heading>\n");
		addToDefn.append("     <type>button</type>\n");
		addToDefn.append("	    <label>activeButton</label>\n");
		addToDefn.append("	    <callback>selectContact</callback>\n");
		addToDefn.append("	</column>\n");
		addToDefn.append(" <column>\n");
		addToDefn.append("     <name>deleteButton</name>\n");
		addToDefn.append("     <heading>" + XData.xmlFmt("Delete") + "</heading>\n");
		addToDefn.append("     <type>button</type>\n");
		addToDefn.append("	   <label>deleteButton</label>\n");
		addToDefn.append("	   <callback>deleteContact</callback>\n");
		addToDefn.append("	</column>\n");
		addToDefn.append("	<column>\n");
		// The hidden key columns carry each row's contactId, companyNo, coContactMasterLink and
		// ttPseudoDelete with the row.
		addToDefn.append("	        <name>hiddenKey_contactId</name>\n");
		addToDefn.append("	        <type>hiddenKey</type>\n");
		addToDefn.append("	        <value>contactId</value>\n");
		addToDefn.append("	</column>\n");
		addToDefn.append("	<column>\n");
		addToDefn.append("	        <name>hiddenKey_companyNo</name>\n");
		addToDefn.append("	        <type>hiddenKey</type>\n");
		addToDefn.append("	        <value>companyNo</value>\n");
		addToDefn.append("	</column>\n");
		addToDefn.append("	<column>\n");
		addToDefn.append("	        <name>hiddenKey_coContactMasterLink</name>\n");
		addToDefn.append("	        <type>hiddenKey</type>\n");
		addToDefn.append("	        <value>coContactMasterLink</value>\n");
		addToDefn.append("	</column>\n");
		addToDefn.append("	<column>\n");
		addToDefn.append("	        <name>hiddenKey_ttPseudoDelete</name>\n");
		addToDefn.append("	        <type>hiddenKey</type>\n");
		addToDefn.append("	        <value>ttPseudoDelete</value>\n");
                addToDefn.append("	</column>\n");
		addToDefn.append("</field>\n");
		sectionDef.appendSectionXml(addToDefn.toString());
		// searchContactRecord sorts this table by contactId through sortXmlTable(SECTION_1,
		// P_list, ...). The sortByColumn operation sorts it by a column number.
		uh.setSectionDefinition(SECTION_1, P_list, sectionDef);
		
		// addToDefn is reset here but first filled at the Add Contact Address header below.
		addToDefn = new StringBuffer();
		sectionDef = new XmlSectionDefinition();
		String addToDefnAdd = "<mode>\n<name>addressListMode</name>\n<description>Display list of records</description>\n</mode>\n";
		sectionDef.appendSectionXml(addToDefnAdd);
		entity = uh.findEntity(phinza_table_coAddressMaster);
		// Visible columns are the address type, description and primary phone, plus View/Edit and
		// Delete buttons that call selectAddress and deleteAddress.
		addToDefnAdd = "<field>\n\t<type>table</type>\n\t<name>row</name>\n\t<name>attribute</name>\n\t<tableData>address_data</tableData>\n\t<rowDescription>Attribute</rowDescription>\n\t<rowData>/*/Address</rowData>\n\t<column>\n\t\t<name>addressCatDesc</name>\n\t\t<heading> Type of Address </heading>\n\t\t<type>label</type>\n\t\t<value>addressCatDesc</value>\n\t</column>\n\t<column>\n\t\t<name>description</name>\n\t\t<heading> Description </heading>\n\t\t<type>label</type>\n\t\t<value>description</value>\n\t</column>\n\t<column>\n\t    <name>telephone1</name>\n\t\t<heading> Primary Phone Number </heading>\n\t    <type>label</type>\n\t    <value>telephone1</value>\n\t</column>\n <column>\n \t<name>selectButton</name>\n \t<heading>View/Edit</heading>\n \t<type>button</type>\n \t<label>selectButton</label>\n \t<callback>selectAddress</callback>\n </column>\n <column>\n \t<name>deleteButton</name>\n \t<heading>Delete</heading>\n \t<type>button</type>\n \t<label>deleteButton</label>\n \t<callback>deleteAddress</callback>\n </column>\n";
		// Hidden key columns carry the remaining address fields, the coAddressMasterLink and the
		// ownerStringLink for each row.
		addToDefnAdd += "	<column>\n		<name>hiddenKey_streetAddress</name>\n		<type>hiddenKey</type>\n		<value>streetAddress</value>\n	</column>\n	<column>\n		<name>hiddenKey_city</name>\n		<type>hiddenKey</type>\n		<value>city</value>\n	</column>\n	<column>\n		<name>hiddenKey_secondarySubdivision</name>\n		<type>hiddenKey</type>\n		<value>secondarySubdivision</value>\n	</column>\n	<column>\n		<name>hiddenKey_primarySubdivision</name>\n		<type>hiddenKey</type>\n		<value>primarySubdivision</value>\n	</column>\n	<column>\n		<name>hiddenKey_country</name>\n		<type>hiddenKey</type>\n		<value>country</value>\n	</column>\n";
		addToDefnAdd += "	<column>\n	        <name>hiddenKey_postCode</name>\n	        <type>hiddenKey</type>\n	        <value>postCode</value>\n	</column>\n	<column>\n	        <name>hiddenKey_areaCode</name>\n	        <type>hiddenKey</type>\n	        <value>areaCode</value>\n	</column>\n	<column>\n	        <name>hiddenKey_telephone2</name>\n	        <type>hiddenKey</type>\n	        <value>telephone2</value>\n	</column>\n	<column>\n	        <name>hiddenKey_fax1</name>\n	        <type>hiddenKey</type>\n	        <value>fax1</value>\n	</column>\n	<column>\n	        <name>hiddenKey_fax2</name>\n	        <type>hiddenKey</type>\n	        <value>fax2</value>\n	</column>\n	<column>\n	        <name>hiddenKey_url</name>\n	        <type>hiddenKey</type>\n	        <value>url</value>\n	</column>\n	<column>\n	        <name>hiddenKey_coAddressMasterLink</name>\n	        <type>hiddenKey</type>\n	        <value>coAddressMasterLink</value>\n	</column>\n	<column>\n	        <name>hiddenKey_ownerStringLink</name>\n	        <type>hiddenKey</type>\n	        <value>ownerStringLink</value>\n	</column>\n";
		addToDefnAdd += "</field>\n";
		sectionDef.appendSectionXml(addToDefnAdd);
		sectionDef.saveAs();
		// Registered as section 1 alongside the contact list, so one section shows either contacts
		// or the addresses of one contact.
		uh.setSectionDefinition(SECTION_1, P_address, sectionDef);
		
		
		/*
		 * Add Contact Address
		 */
		entity = uh.findEntity(phinza_table_coAddressMaster);
		sectionDef = new XmlSectionDefinition();
		// A section-type field gives the add address form its heading.
		addToDefn.append("<field>\n");
		addToDefn.append("    <type>section</type>\n");
		addToDefn.append("    <label>Add Contact Address</label>\n");
		addToDefn.append("</field>\n");
		sectionDef.appendSectionXml(addToDefn.toString());
		addToDefn = new StringBuffer();
		
			// Each country, subdivision, city, postCode and areaCode field gets a change function.
			// The saveAddress operation later reads the values of these fields back as codes.
			sectionDef.startField("addressCat", 3);
				sectionDef.saveAs("addressCat");
			sectionDef.startField("country", 5);
				sectionDef.addFunction("countryChange", 103, 1, null);
				sectionDef.saveAs("country");
			sectionDef.startField("primarySubdivision", 5);
				sectionDef.addFunction("primarySubdChange", 103, 1, null);
				sectionDef.saveAs("primarySubdivision");
			sectionDef.startField("secondarySubdivision", 5);
				sectionDef.addFunction("secondarySubdChange", 103, 1, null);
				sectionDef.saveAs("secondarySubdivision");
			sectionDef.startField("city", 5);
				sectionDef.addFunction("cityChange", 103, 1, null);
				sectionDef.saveAs("city");
			sectionDef.startField("streetAddress", 3);
				sectionDef.saveAs("streetAddress");
			sectionDef.startField("postCode", 5);
				sectionDef.addFunction("postCodeChange", 103, 1, null);
				sectionDef.saveAs("postCode");
			sectionDef.startField("areaCode", 5);
				sectionDef.addFunction("areaCodeChange", 103, 1, null);
				sectionDef.saveAs("areaCode");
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
			sectionDef.startField("priority", 6);
				sectionDef.saveAs("priority");
			sectionDef.startField("coAddressMasterLink", 1);
				sectionDef.saveAs("coAddressMasterLink");
			sectionDef.startField("ownerStringLink", 1);
				sectionDef.saveAs("ownerStringLink");
		// Only countryChange and primarySubdChange are declared as changeFunction entries in the
		// section XML.
		addToDefn.append("<changeFunction>\n");
		addToDefn.append("    <name>countryChange</name>\n");	
		addToDefn.append("    <type>S</type>\n");	
		addToDefn.append("    <useUrl>N</useUrl>\n");
		addToDefn.append("</changeFunction>\n");
		addToDefn.append("<changeFunction>\n");
		addToDefn.append("    <name>primarySubdChange</name>\n");	
		addToDefn.append("    <type>S</type>\n");	
		addToDefn.append("    <useUrl>N</useUrl>\n");
		addToDefn.append("</changeFunction>\n");
		sectionDef.appendSectionXml(addToDefn.toString());
		// Section 2 is written as a literal here and in handler. The saveAddress operation reads
		// this add definition back even when it is updating an existing address.
		uh.setSectionDefinition(2, P_addAddress, sectionDef);
		
				
		/*
		 * Address Details for Edit
		 */
		sectionDef = new XmlSectionDefinition();
		addToDefn = new StringBuffer();
		addToDefn.append("<field>\n");
		addToDefn.append("    <type>section</type>\n");
		addToDefn.append("    <label>Contact Address Details</label>\n");
		addToDefn.append("</field>\n");
		sectionDef.appendSectionXml(addToDefn.toString());
			sectionDef.startField("country", 5);
				sectionDef.addFunction("countryChange", 103, 1, null);
				sectionDef.saveAs("country");
			sectionDef.startField("primarySubdivision", 5);
				sectionDef.addFunction("primarySubdChange", 103, 1, null);
				sectionDef.saveAs("primarySubdivision");
			sectionDef.startField("secondarySubdivision", 5);
				sectionDef.addFunction("secondarySubdChange", 103, 1, null);
				sectionDef.saveAs("secondarySubdivision");
			sectionDef.startField("city", 5);
				sectionDef.addFunction("cityChange", 103, 1, null);
				sectionDef.saveAs("city");
			sectionDef.startField("streetAddress", 3);
				sectionDef.saveAs("streetAddress");
			sectionDef.startField("postCode", 5);
				sectionDef.addFunction("postCodeChange", 103, 1, null);
				sectionDef.saveAs("postCode");
			sectionDef.startField("areaCode", 5);
				sectionDef.addFunction("areaCodeChange", 103, 1, null);
				sectionDef.saveAs("areaCode");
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
			sectionDef.startField("priority", 6);
				sectionDef.saveAs("priority");
			sectionDef.startField("coAddressMasterLink", 1);
				sectionDef.saveAs("coAddressMasterLink");
			sectionDef.startField("ownerStringLink", 1);
				sectionDef.saveAs("ownerStringLink");
			sectionDef.startField("currentMode", 1);
				sectionDef.saveAs("currentMode");
		// The editAddress operation fills VARIABLE_ADDRESS_DETAILS before it forwards to this
		// panel.
		uh.setSectionDefinition(2, P_editAddress, sectionDef);
		
		addToDefn = new StringBuffer();
		sectionDef = new XmlSectionDefinition();
		String addToDefnAddUser = "<mode>\n<name>userAccountListMode</name>\n<description>Display list of records</description>\n</mode>\n";
		sectionDef.appendSectionXml(addToDefnAddUser);
		entity = uh.findEntity(phinza_table_sysUserMaster);
		addToDefnAddUser = "<field>\n\t<type>table</type>\n\t<name>row</name>\n\t<name>attribute</name>\n\t<tableData>user_data</tableData>\n\t<rowDescription>Attribute</rowDescription>\n\t<rowData>/*/sysUserMaster</rowData>\n\t<column>\n\t\t<name>userCode</name>\n\t\t<heading>User ID</heading>\n\t\t<type>label</type>\n\t\t<value>userCode</value>\n\t</column>\n";
		addToDefnAddUser += "\t<column>\n	    <name>hiddenKey_userType</name>\n	    <type>hiddenKey</type>\n	    <value>userType</value>\n	</column>\n	" +
		"<column>\n	    <name>hiddenKey_userCode</name>\n	    <type>hiddenKey</type>\n	    <value>userCode</value>\n	</column>\n <column>\n ";
		addToDefnAddUser += "	<name>selectButton</name>\n 	<heading>View/Edit</heading>\n 	<type>button</type>\n 	<label>selectButton</label>\n 	<callback>selectUser</callback>\n </column>\n</field>\n";
		sectionDef.appendSectionXml(addToDefnAddUser);
		sectionDef.saveAs();
		// Filled by the showUserAccount operation in section 3.
		uh.setSectionDefinition(3, P_user, sectionDef);
		return true; 
	}
	

	/**
	 * Dispatches on sectionNo and then on the op request parameter, and returns the panel to show
	 * for that section. Stored values such as saveMode and coContactMasterLink link one request to
	 * the next, so a save depends on an earlier add or edit request in the same session of the
	 * module.
	 */
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData) throws ServletException, IOException, DinaaException{
		HttpServletRequest req = uh.getRequest();

		HttpServletResponse res = uh.getResponse();
		
		// The section name is only needed by sortXmlTable. The contactId read below is only used
		// in the return data built for UserMaintUIM.
		String section = "section" + sectionNo;
		String contactId = TooltwistUtils.nvl(uh.getRequestValue("contactId"));

		// **********************************************
		// * Section 0 Display of Records
		// *******************************************
		
		if (sectionNo == SECTION_0)
		{
			String operation		= req.getParameter("op");			
			
			// Starting an add copies the values init preset into request attributes for the add
			// panel, passing rmOrganisationLink on as ownerStringLink. It then marks saveMode
			// "add" so the next save inserts.
			if (operation.equals("add"))
			{
				String companyNo = "1";
				String contactType = (uh.getString("contactType") != null) ? uh.getString("contactType") : "";
				String rmOrganisationLink = (uh.getString("rmOrganisationLink") != null) ? uh.getString("rmOrganisationLink") : "";
				req.setAttribute("companyNo", companyNo);
				req.setAttribute("contactType", contactType);
				req.setAttribute("ownerStringLink", rmOrganisationLink);
				uh.setValue("saveMode", "add");
				return uh.forwardToPanel(sectionNo, P_add);
			}
			else if (operation.equals("search"))
			{
				return uh.forwardToPanel(sectionNo, P_search);
			}
			else if (operation.equals("save"))
			{
				DDEntity entity = uh.findEntity(phinza_table_coContactMaster);
				if (entity == null)
					throw new UiModuleException("Unknown entity: coContactMaster");
				String mode = (String)(uh.getValue("saveMode"));
				if (mode == null)
					mode = "";
				String coContactMasterLink = "";		 
				// Only used to find other priority contacts of the same owner.
				String ownerStringLink = (req.getParameter("ownerStringLink") == null) ? "" : req.getParameter("ownerStringLink");

				if (mode.equals("edit")) {
					XData def = uh.getSectionDefinition(SECTION_0, P_edit);
					// The link comes from the value stored when the record was opened or last
					// saved.
					coContactMasterLink = uh.getValue("coContactMasterLink").toString();
					String xmlUpdate = uh.xmlUpdateFromReply(entity, def);
					XData xmlUpdateRoot = new XData("<root>" + xmlUpdate + "</root>");
					String priority = xmlUpdateRoot.getText("/*/priority");

				// Clears priority on every contact of this owner before the update below writes
				// this contact's own Y. For example, if owner R1 has contact A flagged and B is
				// saved with priority Y, A and B are first set to N and then B is set back to Y.
				// Swapping the two steps would clear the new flag as well.
				if (priority.equals("Y")) {
					String whereClause = "		<whereClause>           <expr op='and'>\n"
							+"               <expr op='eq' returnType='char'>\n"
							+"		             <operand>priority</operand>\n"
							+"		             <operand type='literal'>Y</operand>\n"
							+"               </expr>\n"
							+"               <expr op='eq' returnType='char'>\n"
							+"		             <operand>ownerStringLink</operand>\n"
							+"		             <operand type='literal'>"
									+ XData.xmlFmt(ownerStringLink)
									+ "					 </operand>\n"
									+ "               </expr>\n"
									+ "            </expr>\n" + "		</whereClause>";
							Xpc xpc = uh.getXpc();
							xpc.start(phinza_table_coContactMaster, "update");
							xpc.attrib("priority", "N");
							xpc.input(whereClause);
							xpc.run(uh,
									"done;notfound", null);
						}
						// Updates the record by its link, then selects it again into
						// VARIABLE_CONTACT_MASTER_DATA so that the edit panel shows what was
						// stored.
						try {
							Xpc xpc = uh.getXpc();

							xpc.start(phinza_table_coContactMaster, "update");
							xpc.attrib("coContactMasterLink", coContactMasterLink);
							xpc.input(xmlUpdate);
							xpc.run(uh, "done;notfound", null);
							xpc = uh.getXpc();
							xpc.start(phinza_table_coContactMaster, "select");
							xpc.attrib("coContactMasterLink", coContactMasterLink);
							xpc.run(uh, "select;notfound",
									VARIABLE_CONTACT_MASTER_DATA);

							uh.setValue("saveMode", "edit");
							uh.setValue("coContactMasterLink", coContactMasterLink);
						} catch (Exception e) {
							logger.debug("e:" + e.toString());
							throw e;
						}
					} else {
						
						// Insert path: the reply is built from the add definition, and the new
						// record's key is taken from the insert output.
						XData def = uh.getSectionDefinition(sectionNo, P_add);
						String xmlUpdate = uh.xmlUpdateFromReply(entity, def);
						Xpc xpc = uh.getXpc();
						xpc.start(phinza_table_coContactMaster, "insert");
						xpc.input(xmlUpdate);
						XData output = xpc.run(uh, "done;notfound", null);
						coContactMasterLink = output.getText("//coContactMasterLink");

						// Flag the new record as priority when no priority record exists yet.
					if (hasPriorityFlag(uh, output) == false) {
						xpc = uh.getXpc();
						xpc.start(phinza_table_coContactMaster, "update");
						xpc.attrib("coContactMasterLink", coContactMasterLink);
						xpc.attrib("priority", "Y");
						xpc.run(uh, "done;notfound", null);
					}

					// Reloads the new record and switches saveMode to edit. A second save on the
					// same panel then updates this record instead of inserting another one.
					xpc = uh.getXpc();
					xpc.start(phinza_table_coContactMaster, "select");
					xpc.attrib("coContactMasterLink", coContactMasterLink);
					xpc.run(uh, "select;notfound",
							VARIABLE_CONTACT_MASTER_DATA);

						uh.setValue("saveMode", "edit");
						uh.setValue("coContactMasterLink", coContactMasterLink);
					}
					return uh.forwardToPanel(sectionNo, P_edit);
					
			}else{
				// Any other op, such as edit, opens a contact for editing. The owner comes from
				// the stored rmOrganisationLink if it is non-empty, otherwise from the request
				// parameter, otherwise "". For example, stored "" and request "R1" give "R1".
				String	key						= req.getParameter("coContactMasterLink");
				String rmOrganisationLink 		= TooltwistUtils.nvl(uh.getString("rmOrganisationLink")).equals("") ? 
				   									(req.getParameter("rmOrganisationLink") != null && !req.getParameter("rmOrganisationLink").equals("")) ? req.getParameter("rmOrganisationLink") : "" 
				   									: uh.getString("rmOrganisationLink");
					
				// With a key, the record is loaded, and its own ownerStringLink is used when no
				// owner was found above. saveMode becomes edit so that the next save updates this
				// record.
				if (key != null)
				{
					Xpc xpc = uh.getXpc();
					xpc.start(phinza_table_coContactMaster, "select");					
					xpc.attrib("coContactMasterLink", key);
					XData output = xpc.run(uh, "select;notfound", VARIABLE_CONTACT_MASTER_DATA );
					
					if (rmOrganisationLink.equals(""))
						rmOrganisationLink = output.getText("/*/coContactMaster/ownerStringLink");
						
					uh.setValue("saveMode", "edit");
					uh.setValue("coContactMasterLink", key);
					
				}
				// The attributes are set even when no key was sent, in which case both the key and
				// the owner may be empty.
				req.setAttribute("coContactMasterLink", key);
				req.setAttribute("ownerStringLink", rmOrganisationLink);
				return uh.forwardToPanel(sectionNo, P_edit);	
			}	
		}
		
		// **********************************************
		// * Section 1 Display of list of Records
		// *******************************************
		else if (sectionNo == SECTION_1) 
		{
			String operation = req.getParameter("op");
			
			// Section 1 shows the contact list, the no-data panel or a contact's addresses.
			if (operation.equals("blank"))
			{
				return uh.forwardToPanel(sectionNo, P_blank1);
			}
			else if( operation.equals("delete") ) 
			{
						// Deleting only sets ttPseudoDelete to Y through deleteContact. The search
						// that follows runs with op "delete", so searchContactRecord takes its
						// criteria from the stored values of the last search.
						String coContactMasterLink = req.getParameter("coContactMasterLinkDelete");
						deleteContact(uh, coContactMasterLink);
						return uh.forwardToPanel(sectionNo, searchContactRecord(req, res, uh));
			}
			else if (operation.equals("list"))
			{
				// "list" searches with the criteria in the request. "searchResult" repeats the
				// search with the stored criteria.
				return uh.forwardToPanel(sectionNo, searchContactRecord(req, res, uh));
			}
			else if (operation.equals("searchResult"))
			{
				return uh.forwardToPanel(sectionNo, searchContactRecord(req, res, uh));
			}
			else if( operation.equals("sortByColumn") ) 
			{
				try
				{
					String columnNoStr = uh.getRequestValue("columnNo");		
					// A columnNo that is not a number is ignored, and the list is shown in its
					// current order.
					int columnNo = Integer.parseInt(columnNoStr);
					uh.sortXmlTable(section, P_list, "row",  columnNo);
				}
				catch(NumberFormatException e)
				{
				}
				return uh.forwardToPanel(sectionNo, P_list);
			}
			else {
				// Any other op shows a contact's addresses. The contact link comes from the
				// request when present, otherwise from the stored value.
				String coContactMasterLink = (req.getParameter("coContactMasterLink") != null) ? req.getParameter("coContactMasterLink") : uh.getString("coContactMasterLink");
				String subOp = (req.getParameter("subOp") != null) ? req.getParameter("subOp") : "";
				
				if (subOp.equals("delete"))
				{
					// Deleting an address removes the row, then selects the remaining
					// contact-owned addresses for the owner into the address list.
					String coAddressMasterLink = req.getParameter("coAddressMasterLink");
					String ownerStringLink = req.getParameter("ownerStringLink");
					Xpc xpc = uh.getXpc();
					xpc.start(phinza_table_coAddressMaster, "delete");
					xpc.attrib("coAddressMasterLink", coAddressMasterLink);
					xpc.run(uh, "done;notfound", null );
					xpc = uh.getXpc();
					xpc.start(phinza_table_coAddressMaster, "select");
					xpc.attrib("ownerStringLink", ownerStringLink);
					xpc.attrib("addressType", OWNER_TYPE_CONTACT);	
					xpc.run(uh, "select;notfound",  VARIABLE_ADDRESS_LIST );	
					// The request's op attribute is set to "address" after the delete.
					req.setAttribute("op", "address");
				}
				
				// The view select writes VARIABLE_ADDRESS_LIST again, so when a contact link is
				// known its result is what the address panel shows.
				if (coContactMasterLink != null) 
				{					
					Xpc xpc = uh.getXpc();
					xpc.start(XPC_phinza_V_ContactAddressTypeMap, "select");			
					xpc.attrib("ownerStringLink", coContactMasterLink);	
					xpc.attrib("addressType", OWNER_TYPE_CONTACT);	
					xpc.run(uh, "select;notfound",  VARIABLE_ADDRESS_LIST );
				}
				return uh.forwardToPanel(sectionNo, P_address);
			}
		}
		else if (sectionNo == 2)
		{
			String operation 			= req.getParameter("op");			

			// Section 2 shows the add form, the edit form or blank2.
			if (operation.equals("addAddress"))
			{
				return uh.forwardToPanel(sectionNo, P_addAddress);
			}			
			else if (operation.equals("editAddress"))
			{
				// Loads the address into VARIABLE_ADDRESS_DETAILS. The link and editRecord "T" are
				// kept both as stored values and as request attributes.
				String coAddressMasterLink = req.getParameter("coAddressMasterLink");
				Xpc xpc = uh.getXpc();
				xpc.start(phinza_table_coAddressMaster, "select");	
				xpc.attrib("coAddressMasterLink", coAddressMasterLink);
				xpc.run(uh, "select;notfound", VARIABLE_ADDRESS_DETAILS);
				uh.setValue("coAddressMasterLink", coAddressMasterLink);
				req.setAttribute("coAddressMasterLink", coAddressMasterLink);
				uh.setValue("editRecord",  "T");
				req.setAttribute("editRecord",  "T");
				return uh.forwardToPanel(sectionNo, P_editAddress);
			}
			else if (operation.equals("saveAddress"))
			{
				// Saving an address turns the selected codes into names, builds a description,
				// clears other priority addresses, and sends an update or put request built as raw
				// XPC XML.
				String coContactMasterLink = req.getParameter("coContactMasterLink");
				String coAddressMasterLink = req.getParameter("coAddressMasterLink");
				
				DDEntity entity = uh.findEntity( phinza_table_coAddressMaster );
				XData def = uh.getSectionDefinition(2, P_addAddress);
				String xml = "";
				// The XPC object name is used as the element name of the hand-built request below.
				String name = "phinza.D.coAddressMaster";

					if ( (coAddressMasterLink == null) || coAddressMasterLink.equals("") )
					{
						Xpc xpc = uh.getXpc();
						xpc.start(phinza_table_coAddressMaster, "select");
						xpc.attrib("ownerStringLink", coAddressMasterLink);
						xpc.attrib("addressType", OWNER_TYPE_CONTACT);
						XData output = xpc.run(uh, "select;notfound", null);
						
						coAddressMasterLink = output.getText("/*/coAddressMasterLink");
						req.setAttribute("coAddressMasterLink", coAddressMasterLink);
					}
					
					// The reply is wrapped in a root element so each field can be read by path.
					XData xmlUpdate = new XData("<root>"+uh.xmlUpdateFromReply(entity, def)+"</root>");
					
					String street = xmlUpdate.getText("/*/streetAddress");
					String city	  = xmlUpdate.getText("/*/city");
					// The city code is looked up in coCity by HASC. If no description is found,
					// the typed cityTxt parameter is used instead, with "(none)" treated as empty.
					// For example, an unknown code and a cityTxt of "Springfield" give
					// "Springfield".
					Xpc xpc = uh.getXpc();
					xpc.start(phinza_table_coCity, "select");
					xpc.attrib("HASC", city);				
					XData output = xpc.run(uh, "select;notfound", null);
					String cityDesc = (output.getText("/*/*/description").equals("")) ? ((req.getParameter("cityTxt").equals("(none)")) ? "" : req.getParameter("cityTxt")) : output.getText("/*/*/description");
					String subd1  = xmlUpdate.getText("/*/primarySubdivision");
					xpc = uh.getXpc();
					xpc.start(phinza_table_coSubdivisionMaster, "select");
					xpc.attrib("HASC", subd1);
					output = xpc.run(uh, "select;notfound", null);
					// The same lookup for the primary subdivision name, falling back to
					// primarySubdivisionTxt.
					String primSubd = (output.getText("/*/*/subdivisionName").equals("")) ?
										((req.getParameter("primarySubdivisionTxt").equals("(none)")) ? "" : req.getParameter("primarySubdivisionTxt")): 
											output.getText("/*/*/subdivisionName");
					String subd2  = xmlUpdate.getText("secondarySubdivision");
					xpc = uh.getXpc();
					xpc.start(phinza_table_coSubdivisionMaster, "select");
					xpc.attrib("HASC", subd2);
					output = xpc.run(uh, "select;notfound", null);
					// The same lookup for the secondary subdivision name, falling back to
					// secondarySubdivisionTxt.
					String secSubd = (output.getText("/*/*/subdivisionName").equals("")) ? 
										((req.getParameter("secondarySubdivisionTxt").equals("(none)")) ? "" : req.getParameter("secondarySubdivisionTxt")) : 
										output.getText("/*/*/subdivisionName");
					
					String country	  = xmlUpdate.getText("/*/country");
					
					// Each non-blank part is followed by ", ", in the order street, city,
					// secondary subdivision, primary subdivision, then country. For example, "1
					// Main St", "Springfield", "", "North" and "C1" give "1 Main St, Springfield,
					// North, C1".
					String description = "<description>"+XData.xmlFmt(street+", "+
												((cityDesc.trim().equals("")) ? "" : cityDesc.trim()+", ")+
												((secSubd.trim().equals("")) ? "" : secSubd.trim()+", ")+
												((primSubd.trim().equals("")) ? "" : primSubd.trim()+", ")+
												country.trim())+"</description>";
					
					String postCode = xmlUpdate.getText("/*/postCode");
					String areaCode = xmlUpdate.getText("/*/areaCode");
					String priority = xmlUpdate.getText("/*/priority");
					
					// Clears priority on this contact's other contact-type addresses before the
					// write below stores Y on this one, so the new flag is not cleared with the
					// others.
					if (priority.equals("Y"))
					{
						String whereClause = "		<whereClause>           <expr op='and'>\n"
						+"               <expr op='eq' returnType='char'>\n"
						+"		             <operand>priority</operand>\n"
						+"		             <operand type='literal'>Y</operand>\n"
						+"               </expr>\n"
						+"               <expr op='eq' returnType='char'>\n"
						+"		             <operand>addressType</operand>\n"
						+"		             <operand type='literal'>"+ OWNER_TYPE_CONTACT +"</operand>\n"
						+"               </expr>\n"
						+"               <expr op='eq' returnType='char'>\n"
						+"		             <operand>ownerStringLink</operand>\n"
						+"		             <operand type='literal'>"+ XData.xmlFmt(coContactMasterLink)+ "</operand>\n"
						+"               </expr>\n"
						+"            </expr>\n" 
						+"		</whereClause>";
						xpc = uh.getXpc();
						xpc.start(phinza_table_coAddressMaster, "update");
						xpc.attrib("priority", "N");
						xpc.input(whereClause);
						xpc.run(uh, "done;notfound", null );
					}
					
					String xmlReply = uh.xmlUpdateFromReply(entity, def);
					// A known address link produces an update keyed by that link. Otherwise a put
					// sets addressType to "CT" and the contact as owner. Both carry the form reply
					// and the built description.
					if ( (coAddressMasterLink != null) && !coAddressMasterLink.equals("") )
					{
						xml = "<xpc>\n" + 	"  <" + name + " method=\"update\">\n" + 
						"    <coAddressMasterLink>" + XData.xmlFmt(coAddressMasterLink) + "</coAddressMasterLink>\n" + 
						xmlReply + description +
						"  </" + name + ">\n" + 
						"</xpc>";
					}
					else
					{
						xml = "<xpc>\n" + 	"  <" + name + " method=\"put\">\n" + 
						"    <addressType>" + OWNER_TYPE_CONTACT + "</addressType>\n" + 
						"    <ownerStringLink>" + XData.xmlFmt(coContactMasterLink) + "</ownerStringLink>\n" + 
						xmlReply + description +
						"  </" + name + ">\n" + 
						"</xpc>";
					}		
					// Walks the direct children of the request element. A subdivision, city,
					// postCode or areaCode whose code is empty or "(none)" gets the typed name in
					// its place. For example, an empty postCode with postCodeTxt "12345" is sent
					// as 12345.
					XData xd = new XData(xml);
					NodeList nodeList = xd.getNode("/*/"+ name, 0).getChildNodes();
					for ( int n=0; n<nodeList.getLength(); n++)
					{
						Node node = nodeList.item(n);
						
						if (node.getNodeName().equals("primarySubdivision") && (subd1.equals("") || subd1.equals("(none)")))
							node.setTextContent(primSubd);
						if (node.getNodeName().equals("secondarySubdivision") && (subd2.equals("") || subd2.equals("(none)")))
							node.setTextContent(secSubd);
						if (node.getNodeName().equals("city") && (city.equals("") || city.equals("(none)")))
							node.setTextContent(cityDesc);
						if (node.getNodeName().equals("postCode") && (postCode.equals("") || postCode.equals("(none)")))
							node.setTextContent(((req.getParameter("postCodeTxt").equals("(none)")) ? "" : req.getParameter("postCodeTxt")));
						if (node.getNodeName().equals("areaCode") && (areaCode.equals("") || areaCode.equals("(none)")))
							node.setTextContent(((req.getParameter("areaCodeTxt").equals("(none)")) ? "" : req.getParameter("areaCodeTxt")));
						System.out.println("item["+n+"]="+nodeList.item(n).getNodeName()+":"+nodeList.item(n).getTextContent());
					}
					// Sends the hand-built request through the current Xpc object.
					xpc.op(xd);
				// After a save, and for any unknown op, section 2 goes back to blank2.
				return uh.forwardToPanel(sectionNo, P_blank2);
			}
			return uh.forwardToPanel(sectionNo, P_blank2);
						
		}
		else if (sectionNo == 3)
		{
			String operation = req.getParameter("op");			
			
			// Section 3 either jumps to UserMaintUIM or lists the contact's user accounts.
			if (operation.equals("selectUserAccount"))
			{
				
				String coContactMasterLink 		= (req.getParameter("coContactMasterLink") != null) ? req.getParameter("coContactMasterLink") : "";
				String userCode		  			= (req.getParameter("userCode") != null) ? req.getParameter("userCode") : "";
				String companyNo				= "1";
				// The forward data opens UserMaintUIM in edit mode on the chosen user, with
				// userType "T", fromContact "Y" and companyNo "1". The back data reopens this
				// module in edit mode on the same contact, using the inputs init reads.
				String xml	  = "<inputData>\n" + 
								"    <userType>T</userType>\n" + 
								"    <userLink>" + XData.xmlFmt(coContactMasterLink) + "</userLink>\n"  + 
								"    <userCode>" + XData.xmlFmt(userCode) + "</userCode>\n" +
								"	   <companyNo>" + companyNo + "</companyNo>" +
								"	   <fromContact>" + "Y" + "</fromContact>" +
								"	   <initialPageMode>edit</initialPageMode>\n" +	
								"</inputData>";
				XData inputForward = new XData(xml);
				xml = "<inputData>\n" + 
				"    <coContactMasterLink>" + XData.xmlFmt(coContactMasterLink) + "</coContactMasterLink>\n"  +
				"    <contactId>" + XData.xmlFmt(contactId) + "</contactId>\n" +
				"    <initialPageMode>edit</initialPageMode>\n" +		
				"</inputData>";
				XData inputBack = new XData(xml);
				String uimClass = UserMaintUIM.class.getName();
				// This branch returns no panel, so handler reaches the final return null.
				jumpForwardToModule(req, res, uh, uimClass, inputForward, inputBack);
			}
			else if (operation.equals("addUserAccount"))
			{
				String coContactMasterLink 		= (req.getParameter("coContactMasterLink") != null) ? req.getParameter("coContactMasterLink") : "";
				// Adding a user passes contactMode "add" and the contact as userLink, with the
				// same back data as above.
				String xml	  = "<inputData>\n" + 
								 "    <userType>T</userType>\n" + 
								 "    <userLink>" + XData.xmlFmt(coContactMasterLink) + "</userLink>\n"  + 
								 "    <contactMode>add</contactMode>\n" +				
								 "</inputData>";
				XData inputForward = new XData(xml);
				xml = "<inputData>\n" + 
				"    <coContactMasterLink>" + XData.xmlFmt(coContactMasterLink) + "</coContactMasterLink>\n"  +
				"    <contactId>" + XData.xmlFmt(contactId) + "</contactId>\n" +
				"    <initialPageMode>edit</initialPageMode>\n" +		
				"</inputData>";
				XData inputBack = new XData(xml);
				String uimClass = UserMaintUIM.class.getName();
				jumpForwardToModule(req, res, uh, uimClass, inputForward, inputBack);
			}
			else if (operation.equals("showUserAccount"))
			{
				String coContactMasterLink 		= (req.getParameter("coContactMasterLink") != null) ? req.getParameter("coContactMasterLink") : "";
				
				if ( coContactMasterLink != null )
				{
					// Selects the non-deleted users of type "T" linked to this contact into
					// user_data. The request attribute canAdd is set to "Y" only when none are
					// found.
					Xpc xpc = uh.getXpc();
					xpc.start(phinza_table_sysUserMaster, "select");				
					xpc.attrib("userType", "T");
					xpc.attrib("ttPseudoDelete", "N");
					xpc.attrib("userLink", coContactMasterLink);	
					XData output = xpc.run(uh, "select;notfound", VARIABLE_USER_DATA);					
					if ( output.getRootType().equalsIgnoreCase("notfound") )
					{
						req.setAttribute("canAdd", "Y");
					}
				}
				
				return uh.forwardToPanel(sectionNo, P_user);
			}
			else
				return uh.forwardToPanel(sectionNo, P_blank3);
		}
		// Returned for a sectionNo outside 0 to 3, and after the selectUserAccount and
		// addUserAccount jumps.
		return null;

	}

	
	private static String jsStringContent(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-' || c == '.')
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	/**
	 * Marks the contact as deleted by setting ttPseudoDelete to Y on the row with this link. The
	 * row itself stays in the table.
	 */
	private void deleteContact(UimHelper uh, String coContactMasterLink) throws DinaaException {
				Xpc xpc = uh.getXpc();
				xpc.start( phinza_table_coContactMaster, "update");			
				xpc.attrib("coContactMasterLink", coContactMasterLink);
				xpc.attrib("ttPseudoDelete", "Y");	
				xpc.run(uh, "done;notfound", null);
	}
	

	/**
	 * The first request returns the page through forwardToPage. Later requests go to handler
	 * section by section.
	 */
	public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException, DinaaException 
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();	
		return forwardToPage(req, res);
	}
	
	/**
	 * Returns true when a non-deleted contact of type "O" with priority Y exists for the same
	 * owner as the record just inserted. The owner is read by selecting that record, and it stays
	 * "" if the record is not found. The new record itself matches if it already has priority Y
	 * and type O.
	 */
	private boolean hasPriorityFlag(UimHelper uh, XData output)		 
	throws DinaaException
{
	Xpc xpc;
	StringBuffer xml;
	String coContactMasterLink = output.getText("//coContactMasterLink");

	xpc = uh.getXpc();
	xpc.start( phinza_table_coContactMaster, "select");
	xpc.attrib("coContactMasterLink",  coContactMasterLink);
	XData ownerStringLinkOutput = xpc.run( uh, "select;notfound", null );
	String ownerStringLink = "";
	if( ownerStringLinkOutput.getNodeList("//notfound").getLength() == 0 )
	{
		ownerStringLink = ownerStringLinkOutput.getText("//ownerStringLink");
	}
	// The same Xpc object is started again for the second select.
	xml = new StringBuffer();
	xpc.start( phinza_table_coContactMaster, "select");
	xml.append("       <whereClause>\n");
	xml.append("           <expr op='and'>\n");
	xml.append("               <expr op='eq' returnType='char'>\n");
	xml.append("		             <operand>priority</operand>\n");
	xml.append("		             <operand type='literal'>Y</operand>\n");
	xml.append("               </expr>\n");
	xml.append("               <expr op='eq' returnType='char'>\n");
	xml.append("		             <operand>contactType</operand>\n");
	xml.append("		             <operand type='literal'>O</operand>\n");
	xml.append("               </expr>\n");
	xml.append("               <expr op='eq' returnType='char'>\n");
	xml.append("		             <operand>ownerStringLink</operand>\n");
	xml.append("		             <operand type='literal'>"+ XData.xmlFmt(ownerStringLink) +"</operand>\n");
	xml.append("               </expr>\n");
	// A contact counts as not deleted when ttPseudoDelete is null or "N".
	xml.append("    			 <expr op='or'>\n"); // Or #1
	xml.append("           		  <expr op='isnull'>\n"); 
	xml.append("	             	      <operand>ttPseudoDelete</operand>\n");
	xml.append("           		  </expr>\n");
	xml.append("                    <expr op='eq' returnType='char'>\n");
	xml.append("		                 <operand>ttPseudoDelete</operand>\n");
	xml.append("		                 <operand type='literal'>N</operand>\n");
	xml.append("                   </expr>\n");			
	xml.append("               </expr>\n");
	xml.append("           </expr>\n");
	xml.append("       </whereClause>\n");
	xpc.input(xml.toString());
	output = xpc.run( uh, "select;notfound", null );
	// A notfound element in the output means no priority contact exists, so the method returns
	// false.
	if( output.getNodeList("//notfound").getLength() > 0 )
	{			
		return false;
	}
	else
	{
		return true;
	}
		
}

/**
 * Runs the contact search and returns the panel to show: P_noData when nothing matches, otherwise
 * P_list with the results stored and sorted.
 */
private RPanel searchContactRecord( HttpServletRequest req, HttpServletResponse res, UimHelper uh ) throws DinaaException
{
	String contactId = "";
	String displayName = "";
	String ownerStringLink = "";
	String pseudoDelete = "";
	
	String operation 	= req.getParameter("op");

	// The "list" op reads the criteria from the request. Every other op, such as delete or
	// searchResult, reuses the criteria stored by the last successful search.
	if ( operation.equals("list"))
	{
		contactId = (uh.getRequestValue("contactId")	!= null) ? TooltwistUtils.nvl(uh.getRequestValue("contactId")) : "";
		displayName = (uh.getRequestValue("displayName")	!= null) ? TooltwistUtils.nvl(uh.getRequestValue("displayName")) : "";
		ownerStringLink = (uh.getRequestValue("ownerStringLink") != null) ? TooltwistUtils.nvl(uh.getRequestValue("ownerStringLink")) : "";
		pseudoDelete = (uh.getRequestValue("ttPseudoDelete") != null) ? uh.getRequestValue("ttPseudoDelete") : "";
	}
	else	
	{
		contactId = uh.getString("contactId");
		displayName = uh.getString("displayName");
		ownerStringLink = uh.getString("ownerStringLink");
		pseudoDelete = uh.getString("ttPseudoDelete");
	}

	// Each non-empty criterion becomes a like element wrapped in %. For example, contactId "12"
	// becomes <contactId op='like'>%12%</contactId>. Empty criteria stay "" and add nothing to the
	// input.
	if (!contactId.equals(""))
		contactId = "	   <contactId op='like'>" + XData.xmlFmt("%" + contactId + "%" ) + "</contactId>\n"; 
	if (!displayName.equals(""))
		displayName = "	   <displayName op='like'>" + XData.xmlFmt("%" + displayName + "%" ) + "</displayName>\n"; 
	if (!ownerStringLink.equals(""))
		ownerStringLink = "	   <ownerStringLink op='like'>" + XData.xmlFmt("%" + ownerStringLink + "%" ) + "</ownerStringLink>\n"; 
			
	// Rows match when ttPseudoDelete is null, "N", or equal to the requested ttPseudoDelete value.
	// A value of "Y" therefore also brings back deleted contacts.
	String xml = "  <whereClause>\n" + 
	"      <expr op='or'>\n" + 
	"           <expr op='isnull'>\n" + 
	"	             <operand>ttPseudoDelete</operand>\n" + 
	"           </expr>\n" + 
	"           <expr op='eq' returnType='char'>\n" + 
	"		         <operand>ttPseudoDelete</operand>\n" + 
	"		         <operand type='literal'>" + XData.xmlFmt(pseudoDelete) + "</operand>\n" + 
	"           </expr>\n" + 
	"           <expr op='eq' returnType='char'>\n" +
	"		         <operand>ttPseudoDelete</operand>\n" +
	"		         <operand type='literal'>N</operand>\n" +			
	"           </expr>\n" +
	"      </expr>\n" +
	"  </whereClause>\n";
	
	Xpc xpc = uh.getXpc();
	xpc.start(XPC_phinza_V_ContactMaster, "select");						
	xpc.input(contactId);
	xpc.input(displayName);
	xpc.input(ownerStringLink);
	xpc.input(xml);
	XData output = xpc.run(uh, "select;notfound", null);
	
	// No match selects the noData panel, and currentMode is set to list in both cases.
	if ( output.getRootType().equals("notfound"))
	{
		uh.setValue("currentMode", "list");
		
		return P_noData;
	}
	else
	{				
		// Stores the request's criteria so that delete and searchResult can repeat this search
		// later. The results go into contactMasterList_data, which the list table reads, sorted by
		// contactId.
		uh.setValue("contactId", TooltwistUtils.nvl(uh.getRequestValue("contactId")));
		uh.setValue("displayName", TooltwistUtils.nvl(uh.getRequestValue("displayName")));
		uh.setValue("ownerStringLink", TooltwistUtils.nvl(uh.getRequestValue("ownerStringLink")));
		uh.setValue("ttPseudoDelete", uh.getRequestValue("ttPseudoDelete"));
		uh.setXml("contactMasterList_data", output);
		uh.setValue("currentMode", "list");
		uh.sortXmlTable(SECTION_1, P_list, "row", "contactId");				
		return P_list;
	}
}


}
