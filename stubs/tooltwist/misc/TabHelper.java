// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.misc;

import com.dinaa.DinaaException;
import com.dinaa.data.XData;
import com.dinaa.data.XNodes;
import com.dinaa.ui.UimHelper;
import com.dinaa.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Runs the tab plug-ins that a module's tab settings (<tab><name/><pluggin/></tab>) name. */
public class TabHelper
{
	private static TabPluggin create(String className) throws DinaaException
	{
		try {
			return (TabPluggin) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new DinaaException("Cannot create tab plug-in " + className + ": " + e, e);
		}
	}

	/** Lets each tab add to its definition, stored as section sectionNo, panel = the tab's name. */
	public static void initForAllTabs(AjaxUIM uim, UimHelper uh, int sectionNo, XData conf)
		throws ServletException, DinaaException, IOException
	{
		XNodes tabs = conf.getNodes("./tab");
		while (tabs.next()) {
			String name = tabs.getText("name");
			if (name.equals("newline"))
				continue;
			XmlSectionDefinition fd = new XmlSectionDefinition();
			create(tabs.getText("pluggin")).init(uh, fd);
			uh.setSectionDefinition(sectionNo, new RPanel(name), fd);
		}
	}

	/** The plug-in class of the named tab, or null. */
	public static String findTabPluggin(String tabName, XNodes tabs)
	{
		tabs.first();
		while (tabs.next())
			if (tabs.getText("name").equals(tabName))
				return tabs.getText("pluggin");
		return null;
	}

	/**
	 * The tab named by the parameter tab, else by op: a tabOp parameter (save, saveAndExit,
	 * cancel) runs first, then the tab loads its data.
	 */
	public static UimResult loadDataForTabSection(HttpServletRequest req, HttpServletResponse res, UimHelper uh, int sectionNo,
			boolean loadingInitialData, AjaxUIM uim, XNodes tabs) throws ServletException, DinaaException, IOException
	{
		String tabName = req.getParameter("tab") != null ? req.getParameter("tab") : req.getParameter("op");
		String className = findTabPluggin(tabName, tabs);
		if (className == null)
			throw new DinaaException("Unknown tab '" + tabName + "'");
		TabPluggin tab = create(className);
		String tabOp = TooltwistUtils.nvl(req.getParameter("tabOp"));
		if (tabOp.equals("save"))
			tab.saveDataForSection(uh, sectionNo, tabName);
		else if (tabOp.equals("saveAndExit"))
			tab.saveAndExit(uh, tabName);
		else if (tabOp.equals("cancel"))
			tab.cancel(uh, tabName);
		return tab.loadDataForSection(uh, sectionNo, loadingInitialData, tabName);
	}

	public static UimResult forwardToTabJsp(UimHelper uh, int sectionNo, String tabName, String jsp)
	{
		return new UimResult("jsp", sectionNo, tabName, jsp, null);
	}

	public static UimResult forwardToTabJsp(UimHelper uh, int sectionNo, RPanel panel, String jsp)
	{
		return forwardToTabJsp(uh, sectionNo, panel.getName(), jsp);
	}
}
