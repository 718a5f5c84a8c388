/*
 * Defines the "picture" tab for contact maintenance. Its init appends a section heading and four
 * fields to the tab's definition; only companyNo has a function attached. Loading the tab sets the
 * current mode to "picture" and forwards to the picture JSP. Save, save-and-exit and cancel do
 * nothing.
 */
package ralvoNex.contact_maintenance;

import com.dinaa.DinaaException;
import com.dinaa.ui.UimHelper;
import com.dinaa.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;

import tooltwist.misc.TabHelper;
import tooltwist.misc.TabPluggin;
import tooltwist.misc.XmlSectionDefinition;

public class ContactTab_picture extends TabPluggin
{
	public final String		DATA_NAME		= "employeeTab_data";
	
	@Override
	public void init(UimHelper uh, XmlSectionDefinition fd) throws ServletException, DinaaException, IOException {
		// Holds the raw section XML, which is appended before the fields so the heading appears
		// above them.
		String addToDefn;
		
		/*
		 * Detail section
		 */
		addToDefn = 
		"<field>\n" +
		"<type>section</type>\n" +
		"<label>Employee Record</label>\n" +
		"</field>\n";
		fd.appendSectionXml(addToDefn);

		// companyNo is the only field here with a function attached (changeCo); the other fields
		// are plain inputs.
		fd.startField("companyNo", 1);
		fd.addFunction("changeCo", 103, 1, null);
		// saveAs ties each field to a stored value of the same name. The save methods below are
		// empty, though, so nothing is written from this tab.
		fd.saveAs("companyNo");

		fd.startField("displayName", 1);
		fd.saveAs("displayName");

		fd.startField("firstName", 1);
		fd.saveAs("firstName");

		fd.startField("lastName", 1);
		fd.saveAs("lastName");
		
		
	}
	
	@Override
	public UimResult loadDataForSection(UimHelper uh, int sectionNo, boolean loadingInitialData, String dataDescriptor) throws ServletException, DinaaException, IOException {
		
		// The mode is set to "picture" before the picture JSP is rendered.
		uh.setValue("currentMode", "picture");
		return TabHelper.forwardToTabJsp(uh, sectionNo, dataDescriptor, "contact_maintenance/contactTab-picture.jsp");
	}

	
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
