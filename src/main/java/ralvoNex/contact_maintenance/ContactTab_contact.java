/*
 * Defines the "contact" tab for contact maintenance. When the tab is set up, it adds a display
 * mode and a table field to the tab's section definition. The table lists contacts with their
 * name, work email and priority, plus Edit and Delete buttons and a hidden link key. Loading the
 * tab sets the current mode to "contact" and hands rendering to a JSP. Saving, save-and-exit and
 * cancel do nothing.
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

/**
 * A tab plug-in whose only real work happens in init and loadDataForSection; the remaining
 * lifecycle methods are empty overrides.
 */
public class ContactTab_contact extends TabPluggin
{
	/**
	 * The table field below names this as its tableData, so the grid reads its rows from data
	 * stored under this name.
	 */
	public final String		DATA_NAME		= "contactTab_data";
	
	@Override
	public void init(UimHelper uh, XmlSectionDefinition fd) throws ServletException, DinaaException, IOException {
		
		// The user's language is used below to translate the column headings.
		AltLang lang = uh.getLang();

		AjaxUIM module = uh.getUim();
		
		
		// Find the entity definition
		DDEntity entity = ToolTwist.findEntity("phinza", EntityType.TABLE, "coContactMaster");
		
		// The mode is appended before the table field, so the section XML lists openCallsMode
		// ahead of the field that displays the records.
		String addToDefnCon = "<mode>\n"
				+ "<name>openCallsMode</name>\n"
				+ "<description>Display list of records</description>\n"
				+ "</mode>\n";
				fd.appendSectionXml(addToDefnCon);

				// Each data column gets its heading from the coContactMaster entity in the user's
				// language, and XData.xmlFmt escapes it so a heading with characters such as < or
				// & cannot break the generated XML. rowData picks out the EmployeeContact elements
				// two levels below the root, and each one becomes a table row.
				addToDefnCon = "<field>\n"
				+ "	<type>table</type>\n"
				+ "	<name>row</name>\n"
				+ "	<name>attribute</name>\n"
				+ "	<tableData>" + DATA_NAME + "</tableData>\n"
				+ "	<rowDescription>Attribute</rowDescription>\n"
				+ "	<rowData>/*/*/EmployeeContact</rowData>\n"
				+ "	<column>\n"
				+ "		<name>contactName</name>\n"
				+ "		<heading>" + XData.xmlFmt(module.getEntityColumnHeading(lang, entity, "contactName"))
				+ "</heading>\n" + "		<type>label</type>\n" + "		<value>contactName</value>\n" + "	</column>\n"
				+ "	<column>\n" + "		<name>workEmail</name>\n"
				+ "		<heading>" + XData.xmlFmt(module.getEntityColumnHeading(lang, entity, "workEmail")) + "</heading>\n" + "		<type>label</type>\n"
				+ "		<value>workEmail</value>\n" + "	</column>\n" + "	<column>\n" + "		<name>priority</name>\n"
				+ "		<heading>" + XData.xmlFmt(module.getEntityColumnHeading(lang, entity, "priority")) + "</heading>\n"
				+ "		<type>boolean</type>\n" + "		<value>priority</value>\n" + "	</column>\n"
				+ "	<column>\n" + "	    <name>selectButton</name>\n" + "	    <heading>Edit</heading>\n"
				+ "	    <type>button</type>\n" + "	    <label>selectButton</label>\n"
				+ "	    <callback>selectSupplierContact</callback>\n" + "	</column>\n" + "	<column>\n"
				+ "	    <name>deleteButton</name>\n" + "	    <heading>Delete</heading>\n"
				+ "	    <type>button</type>\n" + "	    <label>deleteButton</label>\n"
				+ "	    <callback>deleteEmployeeContact</callback>\n" 
				+ "	</column>\n"
				+ "	<column>\n" + "	        <name>hiddenKey_coContactMasterLink</name>\n"
				+ "	        <type>hiddenKey</type>\n" + "	        <value>coContactMasterLink</value>\n"
				+ "	</column>\n" + "</field>\n";
				// The hidden key column carries coContactMasterLink with every row, so the Edit
				// and Delete callbacks can identify the row without showing the key.
				fd.appendSectionXml(addToDefnCon);
	}
	
	@Override
	public UimResult loadDataForSection(UimHelper uh, int sectionNo, boolean loadingInitialData, String dataDescriptor) throws ServletException, DinaaException, IOException {
		
		// The current mode is recorded as "contact" before control passes to the tab's JSP.
		uh.setValue("currentMode", "contact");
		return TabHelper.forwardToTabJsp(uh, sectionNo, dataDescriptor, "contact_maintenance/contactTab-contact.jsp");
	}
	
	/**
	 * Saving this section does nothing, so any edits made on this tab are not stored here.
	 */
	@Override
	public void saveDataForSection(UimHelper uh, int sectionNo, String dataDescriptor) throws ServletException, IOException, DinaaException {
	}

	@Override
	public void saveAndExit(UimHelper uh, String dataDescriptor) throws ServletException, IOException, DinaaException {
	}
	@Override
	public void cancel(UimHelper uh, String dataDescriptor) throws ServletException, IOException, DinaaException {
	}

}
