/*
 * Defines the "general" tab for contact maintenance. It adds no fields of its own, and loading the
 * tab simply hands rendering to its JSP. Save, save-and-exit and cancel do nothing.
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

public class ContactTab_general extends TabPluggin
{
	public final String		DATA_NAME		= "contactTab_data";
	
	/**
	 * Intentionally adds nothing to the section definition, so every field on this tab must come
	 * from its JSP.
	 */
	@Override
	public void init(UimHelper uh, XmlSectionDefinition fd) throws ServletException, DinaaException, IOException {
	}
	
	
	/**
	 * Unlike the other contact tabs, this one does not set currentMode before forwarding.
	 */
	@Override
	public UimResult loadDataForSection(UimHelper uh, int sectionNo,
			boolean loadingInitialData, String dataDescriptor)
			throws ServletException, DinaaException, IOException {
		return TabHelper.forwardToTabJsp(uh, sectionNo, dataDescriptor, "contact_maintenance/contactTab-general.jsp");
	}

	
	/**
	 * Saving does nothing; data entered on this tab is not stored by this class.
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
