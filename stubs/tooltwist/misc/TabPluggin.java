// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.misc;

import com.dinaa.DinaaException;
import com.dinaa.ui.UimHelper;
import com.dinaa.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;

/** A tab of a module, named with its class in the module's tab settings. */
public abstract class TabPluggin
{
	public abstract void init(UimHelper uh, XmlSectionDefinition fd) throws ServletException, DinaaException, IOException;

	public abstract UimResult loadDataForSection(UimHelper uh, int sectionNo, boolean loadingInitialData, String tabName)
		throws ServletException, DinaaException, IOException;

	public abstract void saveDataForSection(UimHelper uh, int sectionNo, String tabName) throws ServletException, IOException, DinaaException;

	public abstract void saveAndExit(UimHelper uh, String tabName) throws ServletException, IOException, DinaaException;

	public abstract void cancel(UimHelper uh, String tabName) throws ServletException, IOException, DinaaException;
}
