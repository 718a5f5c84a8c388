/*
 * Hosts the tab plug-ins listed in a configuration file as section 0 of an Ajax module. init reads
 * the tab definitions into the tabs field and registers every tab for section 0. handler passes
 * each section request, together with that file's tab nodes, to TabHelper. init must therefore run
 * before handler, which reads the field that init fills.
 */
package ralvoNex.contact_maintenance.example;

import com.dinaa.DinaaException;
import com.dinaa.data.XData;
import com.dinaa.ui.UimHelper;
import com.dinaa.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;

import tooltwist.misc.AjaxUIM;
import tooltwist.misc.TabHelper;
import tooltwist.misc.TtConfig;

/**
 * Example: hosts the contact tab plug-ins (conf/contactTabs.conf) as section 0, the way a module
 * does. Start it, then ask section=0&op=general|contact|address|picture.
 */
public class ContactTabsExampleUIM extends AjaxUIM
{
	private XData tabs;

	public boolean init(UimHelper uh) throws DinaaException, ServletException, IOException
	{
		tabs = new XData(TtConfig.cfgFilename("conf", "contactTabs.conf"));
		TabHelper.initForAllTabs(this, uh, 0, tabs);
		return true;
	}

	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData) throws ServletException, IOException, DinaaException
	{
		// The section number is passed through as received, but init registered tabs for section 0
		// only.
		return TabHelper.loadDataForTabSection(uh.getRequest(), uh.getResponse(), uh, sectionNo, loadingInitialData, this, tabs.getNodes("./tab"));
	}
}
