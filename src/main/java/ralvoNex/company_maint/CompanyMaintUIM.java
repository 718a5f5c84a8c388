/*
 * Drives a single-screen maintenance page for the company master record in the coCompany table.
 * init builds the page definition and an edit section definition, then handler dispatches section
 * 0 requests on the op parameter. An edit request loads company 1 into co_data. A save request
 * writes the submitted fields and reloads the record. A picture request with subop Upload stores
 * an image, records its path as the company logo, and jumps to ConfirmFileUploadUIM. The save
 * paths read back the section definition that init stored, and every instance shares one static
 * register of entity, attribute and panel names.
 */
package ralvoNex.company_maint;

import com.dinaa.DinaaException;
import com.dinaa.data.XData;
import com.dinaa.ui.UiModuleException;
import com.dinaa.ui.UimHelper;
import com.dinaa.ui.UimResult;
import com.dinaa.xpc.Xpc;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tooltwist.codeStatus.TtClass;
import tooltwist.codeStatus.TtStatus;
import tooltwist.misc.AjaxUIM;
import tooltwist.misc.ConfirmFileUploadUIM;
import tooltwist.misc.ImageUtils;
import tooltwist.misc.RAttrib;
import tooltwist.misc.REntity;
import tooltwist.misc.RPanel;
import tooltwist.misc.UimRegister;
import tooltwist.misc.XmlSectionDefinition;
import tooltwist.repository.DDEntity;
import tooltwist.repository.EntityType;
import tooltwist.repository.ToolTwist;

@TtClass(value = TtStatus.DEVELOPING)
public class CompanyMaintUIM extends AjaxUIM
{
    private static final long serialVersionUID = -9142681899951028582L;
    /**
     * Returned by getSectionJsp for every section number; nothing in this class reassigns it.
     */
    private String nextSectionPage = "multiPartSection.jsp";
    
    public static final String TAB_CONFIG_NAME = "companyTabConfig";
    
	/**
	 * Static initialisers run in source order, so this register exists before the entity,
	 * attribute and panel constants below register themselves with it; the same register is passed
	 * to endPageDefinition in init.
	 */
	private static UimRegister register = new UimRegister();
	
	public  UimRegister getRegisteredItems()
	{
	    return register;
	}
	/**
	 * Identifies the coCompany table; every select, put and update in this class targets it, and
	 * the save branch resolves its entity definition from it.
	 */
	private final static REntity phinza_table_coCompany = register.entity("phinza", EntityType.TABLE, "coCompany");

	private final static RAttrib A_coCompany_companyNo = register.attribute(phinza_table_coCompany, "companyNo");
	private final static RAttrib A_coCompany_logo = register.attribute(phinza_table_coCompany, "logo");
	
	/**
	 * Panel under which init stores the section 0 definition, and to which handler forwards after
	 * edit and save.
	 */
	private final static RPanel P_edit = register.panel("edit");
	
	
    public CompanyMaintUIM() throws UiModuleException
    {
    }
   
    public String getPageJsp(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException, DinaaException
    {
        return "company_maint/coMaint.jsp";
    }

    /**
     * Ignores sectionNo and returns the same JSP for every section.
     */
    public String getSectionJsp(HttpServletRequest req, HttpServletResponse res, int sectionNo)
        throws ServletException, IOException, DinaaException
    {
        return nextSectionPage;
    }


    public boolean init(UimHelper uh)
        throws DinaaException, ServletException, IOException
    {
		// Define the page
    	StringBuffer initFunction = new StringBuffer();
    	// The script is escaped with XData.xmlFmt before it goes inside the javascript element, so
    	// XML-special characters in it cannot break the surrounding page definition.
    	initFunction.append("function initialisePage()\n");
    	initFunction.append("{\n");
    	initFunction.append(" appSetCallbacks(0);\n");
    	initFunction.append(" selectCompOnLoad();\n");
    	initFunction.append("}\n");
    	// Everything appended between startPageDefinition and endPageDefinition forms one page
    	// definition: a single edit-mode section plus initialisePage named as its init function.
    	startPageDefinition();
		appendPageDefinition("<multiPartScreen>\n");
		appendPageDefinition("  <section>\n");
		appendPageDefinition("    <mode>edit</mode>\n");
		appendPageDefinition("  </section>\n");
		appendPageDefinition("  <initFunction>\n");
		appendPageDefinition("    <name>initialisePage</name>\n");
		appendPageDefinition("    <javascript>" + XData.xmlFmt(initFunction.toString()) + "</javascript>\n");
		appendPageDefinition("  </initFunction>\n");
		appendPageDefinition("</multiPartScreen>\n");
        endPageDefinition(uh, register);
        
        // Create the section definition for the panel
		String addToDefn = 
		    "<field>\n" +
		    "<type>section</type>\n" +
		    "<label>Company Master Record</label>\n" +
		    "</field>\n";
		// Section heading first, then one startField/saveAs pair per company column, then the
		// saveGeneral function field; the save paths pass this definition to xmlUpdateFromReply
		// along with the coCompany entity.
		XmlSectionDefinition sectionDef = new XmlSectionDefinition();
		sectionDef.appendSectionXml(addToDefn);
		sectionDef.startField("companyNo", 1);
		sectionDef.saveAs("companyNo");
		sectionDef.startField("name", 1);
		sectionDef.saveAs("name");
		sectionDef.startField("shortName", 1);
		sectionDef.saveAs("shortName");
		sectionDef.startField("dfltLanguage", 5);
		sectionDef.saveAs("dfltLanguage");
		sectionDef.startField("industryType", 5);
		sectionDef.saveAs("industryType");
		sectionDef.startField("baseCurrency", 5);
		sectionDef.saveAs("baseCurrency");
		sectionDef.startField("disclaimer", 1);
		sectionDef.saveAs("disclaimer");
	
		sectionDef.startField("saveGeneral", 1);
		sectionDef.addFunction("saveGeneral", 101, 1, null);
				
		// Save the definition for this panel
        uh.setSectionDefinition(0, P_edit, sectionDef);
 		return true;
   }
   
    public UimResult firstTimeHandler(UimHelper uh)
        throws ServletException, IOException, DinaaException
    {
        HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();
        return forwardToPage(req, res);
    }


    
    public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData)
        throws ServletException, IOException, DinaaException
    {
        // If there are any parameters we are interested in decode them
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
        // Then call the correct handler
        if (sectionNo == 0) {
        	
        	// A missing op parameter becomes an empty string so the equals checks below cannot
        	// throw; an unrecognised op falls through to the null return at the end.
        	String operation = req.getParameter("op") != null ? req.getParameter("op") : "";
        	if (operation.equals("edit")) {
        		// Retrieve the details about the company
                Xpc xpc = uh.getXpc();
                // Always loads company number 1, whatever the request holds; the result is named
                // co_data for the panel.
                xpc.start(phinza_table_coCompany, "select");
                xpc.attrib("companyNo", "1");
                xpc.run(uh, "select;notfound", "co_data");
        		
                // Forward to the panel, and allow the user to change the details
                return uh.forwardToPanel(sectionNo, P_edit);
    		}
        	else if (operation.equals("save"))
        	{
        		// Validate and save the details of the company.
        		DDEntity entity = ToolTwist.findEntity(phinza_table_coCompany);
    			XData def = uh.getSectionDefinition(0, P_edit);
    			// Checked before any write, so an unknown entity aborts the save without touching
    			// the table.
    			if (entity == null) {
    				throw new UiModuleException("Unknown entity: coCompany");
    			}

    			// Remember what company we are dealing with for later
    			String key = req.getParameter("companyNo");
    			
       	     	// Update the company master record
       	     	Xpc xpc = uh.getXpc();
       	     	// The put input is built from the submitted reply, using the entity and the
       	     	// section definition fetched above.
       	     	xpc.start(phinza_table_coCompany, "put");
       	     	xpc.input(uh.xmlUpdateFromReply(entity, def));
       	     	xpc.run(uh, "done", null);

       	     	// Reload the company in case something has changed
       	     	xpc = uh.getXpc();
       	     	// Re-selects with the companyNo taken from the request, not the fixed 1 used by
       	     	// edit, so the panel shows what was stored for the submitted key.
       	     	xpc.start(phinza_table_coCompany, "select");
       	     	xpc.attrib("companyNo", key);
       	     	xpc.run(uh, "select;notfound", "co_data");
       	     	
       	     	// Marks the redisplayed form as an existing record.
       	     	uh.setValue("newRecord", "F");
       	     	return uh.forwardToPanel(sectionNo, P_edit);
    		}
        	else if (operation.equals("picture"))
        	{
        		String subop = req.getParameter("subop");
        		// Only subop Upload does any work; a null or different subop drops to the null
        		// return.
        		if (subop != null  &&  subop.equals("Upload")) {
        			
					// Work out the next file name to use, based on a timestamp
					Date today = new Date();
					String timestampFormat = "yyyy-MM-dd-HH-mm";

					// The pattern has minute resolution, so names look like COMP_00001_ followed
					// by yyyy-MM-dd-HH-mm digits.
					SimpleDateFormat dfDate = new SimpleDateFormat(timestampFormat);
					String timeString = dfDate.format(today);
					
					String userType = "COMP";
					String employeeNo = "1";
					
					// Create name for the picture to be used on the system
					int curLen = employeeNo.trim().length();
					StringBuffer newName = new StringBuffer();
					newName.append(userType);
					newName.append("_");
					final int EMP_NUM_LEN = 5;
					// Left-pads the number with zeros to five digits: with employeeNo 1, curLen
					// starts at 1 and the loop appends four zeros (at 1, 2, 3 and 4) before 5 < 5
					// fails, giving COMP_00001.
					while (curLen++ < EMP_NUM_LEN) {
						newName.append("0");
					}
					newName.append(employeeNo.trim());
					newName.append("_" + timeString);
					
					Vector<String> v = ImageUtils.doImageUpload(req, res, "company-logo", newName.toString());
					
					// The upload result is read by position: path, message, file type and size at
					// indexes 0 to 3.
					String relativePath = v.elementAt(0);
					String message = v.elementAt(1);
					String fileType = v.elementAt(2);
					String fileSize = v.elementAt(3);
					
					// An empty path means no file was stored, so the logo update is skipped, but
					// the confirmation module is still reached with the message.
					if (!relativePath.equals("")) {
						// auto save the company logo
		       	     	Xpc xpc = uh.getXpc();
						xpc.start(phinza_table_coCompany, "update");
						// The row updated is the company whose number equals employeeNo, that is
						// 1.
						xpc.attrib(A_coCompany_companyNo, employeeNo);
						xpc.attrib(A_coCompany_logo, relativePath);
						xpc.run(uh, "done;notfound", null);
					}
					
					// inputForward carries the upload outcome to ConfirmFileUploadUIM with each
					// value escaped by xmlFmt; inputBack holds the same companyNo, 1.
					String xml = new StringBuilder()
							.append("  <inputData>\n")
							.append("     <filePath>").append(XData.xmlFmt(relativePath)).append("</filePath>\n")
							.append("     <message>").append(XData.xmlFmt(message)).append("</message>\n")
							.append("\t     <fileType>").append(XData.xmlFmt(fileType)).append("</fileType>\n")
							.append("     <fileSize>").append(XData.xmlFmt(fileSize)).append("</fileSize>\n")
							.append("  </inputData>").toString();
					XData inputForward = new XData(xml);
					xml = new StringBuilder()
							.append("  <inputData>\n")
							.append("     <companyNo>").append(XData.xmlFmt(employeeNo)).append("</companyNo>\n")
							.append("  </inputData>").toString();
					XData inputBack = new XData(xml);
        			return jumpForwardToModule(req, res, uh, ConfirmFileUploadUIM.class.getName(), inputForward, inputBack);
        		}
        	}
        	
        }
        
        // Reached for any section other than 0 and for any op or subop not handled above.
        return null;
	}

    /**
     * Builds the same update XML as the save branch of handler, but runs an update instead of a
     * put and neither reloads nor forwards afterwards.
     */
    public void saveCompany(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
    	throws DinaaException, ServletException, IOException
    {
        // Save the details fields into the database table
    	XData def = uh.getSectionDefinition(0, P_edit);
    	DDEntity entity = ToolTwist.findEntity(phinza_table_coCompany);
    	Xpc xpc = uh.getXpc();
    	xpc.start(phinza_table_coCompany, "update");
    	xpc.input(uh.xmlUpdateFromReply(entity, def));
    	xpc.run(uh, "done;notfound", null);    	
    }
}
