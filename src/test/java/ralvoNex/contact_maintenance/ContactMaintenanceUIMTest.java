package ralvoNex.contact_maintenance;

import static org.junit.Assert.assertEquals;

import com.dinaa.data.XData;

import org.junit.Test;

import ralvoNex.HostClient;

public class ContactMaintenanceUIMTest
{
	private static final String MODULE = "ralvoNex.contact_maintenance.ContactMaintenanceUIM";
	private final HostClient client = new HostClient();

	/** C1: search by default; add for an organisation; edit a given contact. */
	@Test
	public void startSearchesAddsOrEdits() throws Exception
	{
		XData r = client.get(MODULE);
		assertEquals(true, r.getText("//initFunction/javascript").contains(" initialSearch();"));

		r = client.get(MODULE, "initialPageMode", "add", "rmOrganisationLink", "7");
		assertEquals(true, r.getText("//initFunction/javascript").contains(" addOrgContact();"));
		assertEquals("7", HostClient.value(r, "rmOrganisationLink"));
		assertEquals("O", HostClient.value(r, "contactType"));

		r = client.get(MODULE, "initialPageMode", "edit", "contactId", "C-1", "coContactMasterLink", "8");
		assertEquals(true, r.getText("//initFunction/javascript").contains(" editContact('C-1','8');"));
	}
}
