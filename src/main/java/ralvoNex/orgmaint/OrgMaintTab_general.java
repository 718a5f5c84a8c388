/*
 * Loads, saves and defines the general tab, which holds the organisation master record.
 * loadDataForSection selects the organisation from phinza.D.rmOrganisation into generalTab_data
 * and forwards to the general JSP as section 0. saveDataForSection hands saving to the module's
 * saveOrg. init defines a section heading, the load-and-save fields with their validations, a
 * saveGeneral trigger field and the declarations of the validation functions.
 */
package ralvoNex.orgmaint;

import com.dinaa.DinaaException;
import com.dinaa.data.XData;
import com.dinaa.ui.UimHelper;
import com.dinaa.ui.UimResult;
import com.dinaa.xpc.Xpc;

import java.io.IOException;

import javax.servlet.ServletException;

import tooltwist.misc.TabHelper;
import tooltwist.misc.TabPluggin;
import tooltwist.misc.XmlSectionDefinition;

/*
 *		General tab of the organisation maintenance module
 */
public class OrgMaintTab_general extends TabPluggin {

	public static final String DATA_NAME = "generalTab_data";
	
	@Override
	public UimResult loadDataForSection(UimHelper uh, int sectionNo, boolean loadingInitialData, String tabName)
		throws ServletException, DinaaException, IOException {
		
		/*
		 * Get the existing data
		 */
		String rmOrganisationLink = uh.getString("rmOrganisationLink");
		// The select is fed to the XPC one line at a time through xpc.input, with the organisation
		// link escaped by XData.xmlFmt, and the result is stored under generalTab_data.
		String name = "phinza.D.rmOrganisation";
		Xpc xpc = uh.getXpc();
		xpc.input("<xpc>\n");
		xpc.input("  <" + name + " method=\"select\">\n");
		xpc.input("    <rmOrganisationLink>" + XData.xmlFmt(rmOrganisationLink) + "</rmOrganisationLink>\n");
		xpc.input("  </" + name + ">\n");
		xpc.input("</xpc>");
		xpc.run(uh, "select;notfound", DATA_NAME);
		 
		return TabHelper.forwardToTabJsp(uh, 0, "general", "orgmaint/orgMaintTab-general.jsp");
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
		
		// The cast assumes the tab runs inside an OrgMaintUIM module; under any other module it
		// throws ClassCastException before anything is saved.
		OrgMaintUIM mod = (OrgMaintUIM) uh.getUim();
		mod.saveOrg(uh);
	}


	@Override
	public void init(UimHelper uh, XmlSectionDefinition fd)
	throws ServletException, DinaaException, IOException {

		String addToDefn = "";
		addToDefn += "<field>\n";
		addToDefn += "<type>section</type>\n";
		addToDefn += "<label>Organization Master Record</label>\n";
		addToDefn += "</field>\n";	
		fd.appendSectionXml(addToDefn);
		
		// Add load and save fields
		// Org Id
		fd.startField("orgId", 1);
		// orgId and orgName both get ttValidateNotEmpty, which is one of the functions declared at
		// the end of init.
		fd.addFunction("ttValidateNotEmpty", 100, 1, null);
		fd.saveAs("orgId");
		// RM Org Link
		fd.startField("rmOrganisationLink", 1);
		fd.saveAs("rmOrganisationLink");
		// Company No
		fd.startField("companyNo", 1);
		fd.saveAs("companyNo");
		// Org Name		
		fd.startField("orgName", 3);
		fd.addFunction("ttValidateNotEmpty", 100, 1, null);
		fd.saveAs("orgName");
		// save general field
		fd.startField("saveGeneral", 1);
		// The saveGeneral field carries only the saveGeneral function and no saved value.
		fd.addFunction("saveGeneral", 101, 1, null);
		fd.endField();

		
		// This declares ttValidateNotEmpty and ttValidateDate as validation functions, each with
		// type S and useUrl N, and appends both in one fragment.
		addToDefn = "";
		addToDefn += "\n<validationFunction>" +
				"  <name>ttValidateNotEmpty</name>" +
				"  <type>S</type>" +
				"  <useUrl>N</useUrl>" +
				"</validationFunction>";
		addToDefn += "\n<validationFunction>" +
			"  <name>ttValidateDate</name>" +
			"  <type>S</type>" +
			"  <useUrl>N</useUrl>" +
			"</validationFunction>";

		// Add the validation functions
		fd.appendSectionXml(addToDefn);
		
	}

}
