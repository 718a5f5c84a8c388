/*
 * Checks the tab example in two ways. Over HTTP, each op answers a jsp element whose panel is the
 * tab name and whose JSP is contactTab-<tab>.jsp, with currentMode set to the tab except for
 * general, where it is empty. Then init is called directly on a helper, and the field definition
 * that init stores for each tab is read back.
 */
package ralvoNex.contact_maintenance.example;

import static org.junit.Assert.assertEquals;

import com.dinaa.data.XData;
import com.dinaa.ui.UimHelper;

import org.junit.Test;

import ralvoNex.HostClient;

public class ContactTabsExampleUIMTest
{
	private static final String MODULE = "ralvoNex.contact_maintenance.example.ContactTabsExampleUIM";

	/** Each contact tab adds its definition; loading it forwards to its JSP with currentMode (general leaves it). */
	@Test
	public void exampleHostsTheFourContactTabs() throws Exception
	{
		HostClient client = new HostClient();
		client.get(MODULE);
		for (String tab : new String[] { "general", "contact", "address", "picture" }) {
			XData r = client.get(MODULE, "section", "0", "op", tab);
			assertEquals(tab, r.getText("/response/jsp/@panel"));
			assertEquals("contact_maintenance/contactTab-" + tab + ".jsp", r.getText("/response/jsp/@jsp"));
			// general leaves currentMode empty; the other three tabs set it to their own name.
			assertEquals(tab.equals("general") ? "" : tab, HostClient.value(r, "currentMode"));
		}

		ContactTabsExampleUIM uim = new ContactTabsExampleUIM();
		// A module and helper built outside the host with empty input, so init's stored
		// definitions can be read straight from the helper under section0_<tab>_fieldDefinition.
		UimHelper uh = new UimHelper(uim, new XData("<inputData/>"));
		uim.init(uh);
		// The general tab's definition has no child elements; the other three are checked by a
		// hidden key column, a rowData path and four saveAs nodes.
		assertEquals(0, uh.getXml("section0_general_fieldDefinition", 0).getNodeList("/definition/*").getLength());
		assertEquals("coContactMasterLink", uh.getXml("section0_contact_fieldDefinition", 0).getText("//column[type='hiddenKey']/value"));
		assertEquals("/*/*/EmployeeAddress", uh.getXml("section0_address_fieldDefinition", 0).getText("//rowData"));
		assertEquals(4, uh.getXml("section0_picture_fieldDefinition", 0).getNodeList("//saveAs").getLength());
	}
}
