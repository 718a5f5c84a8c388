/*
 * Builds and loads the organisation's address tab. init appends XML to the section definition: a
 * list mode, and a table field whose rows come from each Address element in addressTab_data. The
 * table's label columns take their headings from the coAddressMaster entity, two button columns
 * fire selectAddress and deleteAddress, and hidden key columns carry each row's links.
 * loadDataForSection fills addressTab_data by selecting the organisation's addresses, puts values
 * on the request for the JSP and forwards to it. The save and cancel hooks do nothing, so this tab
 * writes no data of its own.
 */
package ralvoNex.orgmaint;

import com.dinaa.DinaaException;
import com.dinaa.data.XData;
import com.dinaa.ui.UimHelper;
import com.dinaa.ui.UimResult;
import com.dinaa.xpc.Xpc;

import java.io.IOException;

import javax.servlet.ServletException;

import tooltwist.misc.AjaxUIM;
import tooltwist.misc.TabHelper;
import tooltwist.misc.TabPluggin;
import tooltwist.misc.XmlSectionDefinition;
import tooltwist.repository.DDEntity;

/*
 * 	Address tab: lists the organisation's addresses, with buttons
 *  to view/edit or delete an existing record.
 */
public class OrgMaintTab_address extends TabPluggin {


	/**
	 * Reads both links from the helper and rejects the call if either is missing. It then selects
	 * the addresses into addressTab_data, publishes request attributes and forwards to the address
	 * JSP.
	 */
	@Override
	public UimResult loadDataForSection(UimHelper uh, int sectionNo, boolean loadingInitialData, String tabName)
		throws ServletException, DinaaException, IOException {
		
		/*
		 * Get the existing data
		 */
		String rmOrganisationLink = uh.getString("rmOrganisationLink");
		String coAddressMasterLink = uh.getString("coAddressMasterLink");	
		// coAddressMasterLink and the organisation's rmOrganisationLink are required here. Without
		// them the load stops before any query runs or any request attribute is set.
		if (coAddressMasterLink == null) {
			throw new DinaaException("Expected value 'coAddressMasterLink' in AjaxUIM");
		}
		if (rmOrganisationLink.equals("")) {
			throw new DinaaException("Expected value 'rmOrganisationLink' in AjaxUIM");
		}
		Xpc xpc = uh.getXpc();
		// The select uses the organisation link as the owner and OWNER_TYPE_ORG as the address
		// type. Its rows are stored under addressTab_data, the same name init gives as the table's
		// tableData, so the two strings must be changed together.
		xpc.start(OrgMaintUIM.XPC_phinza_V_AddressTypeMap, "select");			
		 	xpc.attrib("ownerStringLink", rmOrganisationLink);
		 	xpc.attrib("addressType", OrgMaintUIM.OWNER_TYPE_ORG);					// Look for Organisation address
		xpc.run(uh, "select;notfound", "addressTab_data");
		uh.setValue("currentMode", "address");
		
		uh.getRequest().setAttribute("rmOrganisationLink", rmOrganisationLink);
		uh.getRequest().setAttribute("coAddressMasterLink", coAddressMasterLink);
		// The JSP receives both links, plus an editRecord flag that is set to F on every load of
		// this tab.
		uh.getRequest().setAttribute("editRecord", "F");


		// Forwards using section number 1 and the SM_1_address section name, unlike the general
		// tab, which uses 0.
		return TabHelper.forwardToTabJsp(uh, 1, OrgMaintUIM.SM_1_address, "orgmaint/orgMaint-address.jsp");
	}

	/**
	 * This tab has nothing to cancel or save, so this hook and the two below are empty.
	 */
	@Override
	public void cancel(UimHelper uh, String tabName) throws ServletException, IOException, DinaaException {
	}

	@Override
	public void saveAndExit(UimHelper uh, String tabName)throws ServletException, IOException, DinaaException {
	}

	@Override
	public void saveDataForSection(UimHelper uh, int sectionNo, String tabName)
			throws ServletException, IOException, DinaaException {
	}

	/**
	 * Appends two XML fragments to the definition, the list mode and then the address table, and
	 * calls fd.saveAs() only after both are in place.
	 */
	@Override
	public void init(UimHelper uh, XmlSectionDefinition fd)
	throws ServletException, DinaaException, IOException {

		// Figure out module
		AjaxUIM module = uh.getUim();
		
		// Add a mode to display a list of addresses
		String addToDefn = "<mode>\n";
		addToDefn += "<name>addressListMode</name>\n";
		addToDefn += "<description>Display list of records</description>\n";
		addToDefn += "</mode>\n";
		fd.appendSectionXml(addToDefn);
		
		// Database entity, used for the column headings
		DDEntity entity = module.findEntity(OrgMaintUIM.phinza_table_coAddressMaster);
		
		// Add the section with a table of address records
		addToDefn = "";
		addToDefn += "<field>\n";
		addToDefn += "	<type>table</type>\n";
		addToDefn += "	<name>row</name>\n";
		addToDefn += "	<name>attribute</name>\n";
		addToDefn += "	<tableData>addressTab_data</tableData>\n";
		addToDefn += "	<rowDescription>Attribute</rowDescription>\n";
		// Each Address element under the root of addressTab_data becomes one table row, and each
		// column's value names an element inside that row.
		addToDefn += "	<rowData>/*/Address</rowData>\n";

		addToDefn += "	<column>\n";
		addToDefn += "		<name>addressCatDesc</name>\n";
		// The heading text comes from the entity's column definition and is escaped with
		// XData.xmlFmt before it is embedded, so special characters in a heading do not break the
		// XML being built.
		addToDefn += "		<heading>" + XData.xmlFmt(uh.getEntityColumnHeading(entity, "addressCat")) + "</heading>\n";
		addToDefn += "		<type>label</type>\n";
		addToDefn += "		<value>addressCatDesc</value>\n";
		addToDefn += "	</column>\n";

		addToDefn += "	<column>\n";
		addToDefn += "		<name>description</name>\n";
		addToDefn += "		<heading>" + XData.xmlFmt(uh.getEntityColumnHeading(entity, "description")) + "</heading>\n";
		addToDefn += "		<type>label</type>\n";
		addToDefn += "		<value>description</value>\n";
		addToDefn += "	</column>\n";

		addToDefn += "	<column>\n";
		addToDefn += "	    <name>telephone1</name>\n";
		addToDefn += "		<heading>" + XData.xmlFmt(uh.getEntityColumnHeading(entity, "telephone1")) + "</heading>\n";
		addToDefn += "	    <type>label</type>\n";
		addToDefn += "	    <value>telephone1</value>\n";
		addToDefn += "	</column>\n";

		// The Edit button  
		addToDefn += " <column>\n";
	    addToDefn += " 	<name>selectButton</name>\n";
	    addToDefn += " 	<heading>View/Edit</heading>\n";
	    addToDefn += " 	<type>button</type>\n";
	    addToDefn += " 	<label>selectButton</label>\n";
	    addToDefn += " 	<callback>selectAddress</callback>\n";
	    addToDefn += " </column>\n";		
	
		// The Delete button  
		addToDefn += " <column>\n";
	    addToDefn += " 	<name>deleteButton</name>\n";
	    addToDefn += " 	<heading>Delete</heading>\n";
	    addToDefn += " 	<type>button</type>\n";
	    addToDefn += " 	<label>deleteButton</label>\n";
	    addToDefn += " 	<callback>deleteAddress</callback>\n";
	    addToDefn += " </column>\n";		
	
		// These hiddenKey columns hold each row's coAddressMasterLink and ownerStringLink without
		// showing them as visible columns.
		addToDefn += "	<column>\n";
		addToDefn += "	        <name>hiddenKey_coAddressMasterLink</name>\n";
		addToDefn += "	        <type>hiddenKey</type>\n";
		addToDefn += "	        <value>coAddressMasterLink</value>\n";
		addToDefn += "	</column>\n";

		addToDefn += "	<column>\n";
		addToDefn += "	        <name>hiddenKey_ownerStringLink</name>\n";
		addToDefn += "	        <type>hiddenKey</type>\n";
		addToDefn += "	        <value>ownerStringLink</value>\n";
		addToDefn += "	</column>\n";



		addToDefn += "</field>\n";
		fd.appendSectionXml(addToDefn);


		// Save the definition 
		fd.saveAs();
	}

}
