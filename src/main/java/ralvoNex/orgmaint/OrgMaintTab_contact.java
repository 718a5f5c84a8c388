/*
 * Builds and loads the organisation's contact tab. loadDataForSection builds an XPC select by hand
 * against phinza.V.orgContactMaster, keyed by the organisation link as owner. It stores the result
 * as contactTab_data, reads companyNo from it and forwards to the contact JSP with request
 * attributes. init appends a list mode and a table field that reads Contact rows from the same
 * DATA_NAME. Its column headings are translated through AltLang, an Edit button fires
 * selectContact, and hidden key columns hold each row's links and company number. The save and
 * cancel hooks are empty.
 */
package ralvoNex.orgmaint;

import com.dinaa.DinaaException;
import com.dinaa.data.XData;
import com.dinaa.misc.AltLang;
import com.dinaa.ui.UimHelper;
import com.dinaa.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import tooltwist.misc.AjaxUIM;
import tooltwist.misc.TabHelper;
import tooltwist.misc.TabPluggin;
import tooltwist.misc.XmlSectionDefinition;
import tooltwist.repository.DDEntity;
import tooltwist.repository.EntityType;
import tooltwist.repository.ToolTwist;

/*
 * 	ORGANISATION MODULE -- CONTACT TAB
 * 
 *	The JSP is orgmaint/orgMaintTab-contact.jsp
 */
public class OrgMaintTab_contact extends TabPluggin {

	/**
	 * Both loadDataForSection, as the name the XPC result is stored under, and init, as the
	 * table's tableData, use this name, which keeps the loaded data and the table pointing at the
	 * same block.
	 */
	final public String DATA_NAME = "contactTab_data";
	
	// Initial loading of the data for the section
	@Override
	public UimResult loadDataForSection(UimHelper uh, int sectionNo, boolean loadingInitialData, String tabName)
		throws ServletException, DinaaException, IOException {
		
		// Get the data for the block
		HttpServletRequest req = uh.getRequest();

		// Get some values from the request
		String coContactMasterLink = uh.getString("coContactMasterLink");
		String rmOrganisationLink = uh.getString("rmOrganisationLink");
		String companyNo = uh.getString("companyNo");					// Not actually used
		// coContactMasterLink and the organisation's rmOrganisationLink are required. companyNo
		// may be empty at this point.
		if (coContactMasterLink == null) {
			throw new DinaaException("Expected value 'coContactMasterLink' in AjaxUIM");
		}
		if (rmOrganisationLink.equals("")) {
			throw new DinaaException("Expected value 'rmOrganisationLink' in AjaxUIM");
		}
		
		/*
		 * Get the existing data
		 */
		String name = "phinza.V.orgContactMaster";
		// The request XML is built by string concatenation, and the organisation link is escaped
		// with XData.xmlFmt before it is embedded.
		String xml = "";
		xml += "<xpc>\n";
		xml += "  <" + name + " method=\"select\">\n";
		xml += "    <ownerStringLink>" + XData.xmlFmt(rmOrganisationLink) + "</ownerStringLink>\n";
		xml += "  </" + name + ">\n";
		xml += "</xpc>";
		// uh.xpc runs the request, stores the result under DATA_NAME for the table, and returns
		// the same data, which is read on the next line.
		XData out = uh.xpc(new XData(xml), "select;notfound", DATA_NAME);
		// The company number given to the JSP is taken from the companyNo element directly under
		// the result's root, not from the request value read earlier.
		companyNo = out.getText("/*/companyNo");
		
		req.setAttribute("rmOrganisationLink", rmOrganisationLink);
		req.setAttribute("coContactMasterLink", coContactMasterLink);
		req.setAttribute("companyNo", companyNo);

		// Forwards using section number 1 and the literal section name "contact".
		return TabHelper.forwardToTabJsp(uh, 1, "contact", "orgmaint/orgMaintTab-contact.jsp");
	}

	@Override
	public void cancel(UimHelper uh, String tabName) throws ServletException, IOException, DinaaException {
	}

	@Override
	public void saveAndExit(UimHelper uh, String tabName) throws ServletException, IOException, DinaaException {
	}

	@Override
	public void saveDataForSection(UimHelper uh, int sectionNo, String tabName)
			throws ServletException, IOException, DinaaException {
	}


	/**
	 * Unlike the address tab, this init appends the mode and the table but makes no fd.saveAs()
	 * call.
	 */
	@Override
	public void init(UimHelper uh, XmlSectionDefinition fd)
	throws ServletException, DinaaException, IOException {
		
		// The module and the language are used together: module.getEntityColumnHeading(lang, ...)
		// returns each heading in the user's language.
		AjaxUIM module = uh.getUim(); 			
		AltLang lang = uh.getLang();				

		// Get the database entity, used for the column headings
		DDEntity entity = ToolTwist.findEntity("phinza", EntityType.TABLE, "coContactMaster");
		
		// Add a mode to display a list of contacts
		String addToDefn = "<mode>\n";
		addToDefn += "<name>Organization Contacts</name>\n";
		addToDefn += "<description>Display list of records</description>\n";
		addToDefn += "</mode>\n";
		fd.appendSectionXml(addToDefn);
		
		// Add the section with a table of contact records
		addToDefn = "";
		addToDefn += "<field>\n";
		addToDefn += "	<type>table</type>\n";
		addToDefn += "	<name>row</name>\n";
		addToDefn += "	<name>attribute</name>\n";
		addToDefn += "	<tableData>" + DATA_NAME + "</tableData>\n";
		addToDefn += "	<rowDescription>Attribute</rowDescription>\n";
		// Each Contact element under the root of contactTab_data becomes one row, and each label
		// column shows the element named by its value.
		addToDefn += "	<rowData>/*/Contact</rowData>\n";

		addToDefn += "	<column>\n";
		addToDefn += "		<name>firstName</name>\n";
		addToDefn += "		<heading>" + XData.xmlFmt(module.getEntityColumnHeading(lang, entity, "firstName")) + "</heading>\n";
		addToDefn += "		<type>label</type>\n";
		addToDefn += "		<value>firstName</value>\n";
		addToDefn += "	</column>\n";

		addToDefn += "	<column>\n";
		addToDefn += "		<name>middleName</name>\n";
		addToDefn += "		<heading>" + XData.xmlFmt(module.getEntityColumnHeading(lang, entity, "middleName")) + "</heading>\n";
		addToDefn += "		<type>label</type>\n";
		addToDefn += "		<value>middleName</value>\n";
		addToDefn += "	</column>\n";

		addToDefn += "	<column>\n";
		addToDefn += "		<name>lastName</name>\n";
		addToDefn += "		<heading>" + XData.xmlFmt(module.getEntityColumnHeading(lang, entity, "lastName")) + "</heading>\n";
		addToDefn += "		<type>label</type>\n";
		addToDefn += "		<value>lastName</value>\n";
		addToDefn += "	</column>\n";

		addToDefn += "	<column>\n";
		addToDefn += "		<name>jobTitle</name>\n";
		addToDefn += "		<heading>" + XData.xmlFmt(module.getEntityColumnHeading(lang, entity, "jobTitle")) + "</heading>\n";
		addToDefn += "		<type>label</type>\n";
		addToDefn += "		<value>jobTitle</value>\n";
		addToDefn += "	</column>\n";

		addToDefn += "	<column>\n";
		addToDefn += "		<name>workPhone</name>\n";
		addToDefn += "		<heading>" + XData.xmlFmt(module.getEntityColumnHeading(lang, entity, "workPhone")) + "</heading>\n";
		addToDefn += "		<type>label</type>\n";
		addToDefn += "		<value>workPhone</value>\n";
		addToDefn += "	</column>\n";

		addToDefn += " <column>\n";
		addToDefn += "     <name>selectButton</name>\n";
		// The button heading comes from the "Edit" string in the OrgMaintUIM language resources,
		// so it is translated like the other headings, and clicking it invokes selectContact.
		addToDefn += "     <heading>" + XData.xmlFmt(lang.getString("Edit", null, "OrgMaintUIM")) + "</heading>\n";
		addToDefn += "     <type>button</type>\n";
		addToDefn += "     <label>selectButton</label>\n";
		addToDefn += "     <callback>selectContact</callback>\n";
		addToDefn += " </column>\n";		
	
		// Each row carries three hidden keys that are not displayed: coContactMasterLink,
		// ownerStringLink and companyNo.
		addToDefn += "	<column>\n";
		addToDefn += "	        <name>hiddenKey_coContactMasterLink</name>\n";
		addToDefn += "	        <type>hiddenKey</type>\n";
		addToDefn += "	        <value>coContactMasterLink</value>\n";
		addToDefn += "	</column>\n";

		addToDefn += "	<column>\n";
		addToDefn += "	        <name>hiddenKey_ownerStringLink</name>\n";
		addToDefn += "	        <type>hiddenKey</type>\n";
		addToDefn += "	        <value>ownerStringLink</value>\n";
		addToDefn += "	</column>\n";

		addToDefn += "	<column>\n";
		addToDefn += "	        <name>hiddenKey_companyNo</name>\n";
		addToDefn += "	        <type>hiddenKey</type>\n";
		addToDefn += "	        <value>companyNo</value>\n";
		addToDefn += "	</column>\n";





		addToDefn += "</field>\n";
		fd.appendSectionXml(addToDefn);
	}

}
