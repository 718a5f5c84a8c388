/*
 * Supplies the address tab of the contact maintenance screen. init appends a mode and a read-only
 * table of address rows to the tab's section definition. loadDataForSection sets currentMode to
 * address and forwards to the tab JSP. cancel, saveDataForSection and saveAndExit have empty
 * bodies, so the tab writes no data.
 */
package ralvoNex.contact_maintenance;

import com.dinaa.DinaaException;
import com.dinaa.data.XData;
import com.dinaa.misc.AltLang;
import com.dinaa.ui.UimHelper;
import com.dinaa.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;

import tooltwist.misc.AjaxUIM;
import tooltwist.misc.TabHelper;
import tooltwist.misc.TabPluggin;
import tooltwist.misc.XmlSectionDefinition;
import tooltwist.repository.DDEntity;
import tooltwist.repository.EntityType;
import tooltwist.repository.ToolTwist;

public class ContactTab_address extends TabPluggin
{
	/**
	 * Name of the data the table field reads its rows from, through the tableData element built in
	 * init.
	 */
	public static final String DATA_NAME = "addressTab_data";
	
    public void cancel(UimHelper uh, String tabName)
		throws ServletException, IOException, DinaaException
	{
	}
	

   	public void init(UimHelper uh, XmlSectionDefinition fd)
       	throws ServletException, DinaaException, IOException
	{
		AltLang lang = uh.getLang();
		AjaxUIM module = uh.getUim();
		// Used only to look up localised column headings for the coAddressMaster attributes.
		DDEntity entity = ToolTwist.findEntity("phinza", EntityType.TABLE, "coAddressMaster");

		// Create a descrption for the tabbed list
		String addToDefnAdd =		
			"<mode>\n" +
			"<name>AddressMode</name>\n" +
			"<description>Display list of records</description>\n" +
			"</mode>\n";
		// Appended ahead of the table field, so the section XML lists the AddressMode mode first.
		fd.appendSectionXml(addToDefnAdd);
		
		// Create the definition for the table (which contains all the records to be displayed in the table)
		addToDefnAdd =
			"<field>\n" +
			"	<type>table</type>\n" +
			"	<name>row</name>\n" +
			"	<name>attribute</name>\n" +
			"	<tableData>" + DATA_NAME + "</tableData>\n" +
			"	<rowDescription>Attribute</rowDescription>\n" +
			"	<rowData>/*/*/EmployeeAddress</rowData>\n" +
			
			// Street Address
			"	<column>\n" +
			"		<name>streetAddress</name>\n" +
			"		<heading>" + XData.xmlFmt(module.getEntityColumnHeading(lang, entity, "streetAddress")) + "</heading>\n" +
			"		<type>label</type>\n" +
			"		<value>streetAddress</value>\n" +
			"	</column>\n" +
			
			// Country Name
			"	<column>\n" +
			"		<name>empCountryName</name>\n" +
			"		<heading>" + XData.xmlFmt(module.getEntityColumnHeading(lang, entity, "country")) + "</heading>\n" +
			"		<type>label</type>\n" +
			"		<value>empCountryName</value>\n" +
			"	</column>\n" +
			
			// City
			"	<column>\n" +
			"		<name>city</name>\n" +
			"		<heading>" + XData.xmlFmt(module.getEntityColumnHeading(lang, entity, "city")) + "</heading>\n" +
			"		<type>label</type>\n" +
			"		<value>city</value>\n" +
			"		<linkEntity>coCity</linkEntity>\n" +
			"	</column>\n" +
			
			// Button to edit a row
			" <column>\n" +
			" 	    <name>selectButton</name>\n" +
			" 	    <heading>Edit</heading>\n" +
			" 	    <type>button</type>\n" +
			" 	    <label>selectButton</label>\n" +
			" 	    <callback>selectAddress</callback>\n" +
			" 	</column>\n" +
			
			// Hidden fields
			"	<column>\n" +
			"	        <name>hiddenKey_coAddressMasterLink</name>\n" +
			"	        <type>hiddenKey</type>\n" +
			"	        <value>coAddressMasterLink</value>\n" +
			"	</column>\n" +
			
			"</field>\n";
		
		// Each table row comes from the EmployeeAddress elements two levels under the root of the
		// named data. The table shows three label columns, an Edit button that calls
		// selectAddress, and a hidden key holding coAddressMasterLink. Headings are escaped with
		// xmlFmt; the country heading comes from the country attribute, while the cell shows
		// empCountryName.
		fd.appendSectionXml(addToDefnAdd);
	}

	public UimResult loadDataForSection(UimHelper uh, int sectionNo, boolean loadingInitialData, String tabName)
        throws ServletException, DinaaException, IOException
    {
       	// Records address as the current mode before forwarding to the address tab JSP.
       	uh.setValue("currentMode", "address");
        
       	// Forward to the appropriate jsp page
        return TabHelper.forwardToTabJsp(uh, sectionNo, tabName, "contact_maintenance/contactTab-address.jsp");
    }
    
    /**
     * Empty, so saving the section writes nothing for this tab.
     */
    public void saveDataForSection(UimHelper uh, int sectionNo, String tabName)
    	throws ServletException, IOException, DinaaException
    {
    }

	public void saveAndExit(UimHelper uh, String tabName) throws ServletException, IOException, DinaaException
	{
	}
}
