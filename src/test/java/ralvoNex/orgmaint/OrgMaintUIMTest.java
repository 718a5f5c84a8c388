package ralvoNex.orgmaint;

import static org.junit.Assert.assertEquals;

import com.dinaa.data.XData;

import org.junit.Test;

import ralvoNex.HostClient;

public class OrgMaintUIMTest
{
	private static final String MODULE = "ralvoNex.orgmaint.OrgMaintUIM";
	private final HostClient client = new HostClient();

	/** O1: no input searches; a rmOrganisationLink selects it on load with the initial tab; an unknown tab fails. */
	@Test
	public void startSearchesOrSelectsTheGivenOrganisation() throws Exception
	{
		XData r = client.get(MODULE);
		assertEquals(true, r.getText("//initFunction/javascript").contains(" initialSearch();"));

		r = client.get(MODULE, "rmOrganisationLink", "42", "initialTab", "contact");
		assertEquals(true, r.getText("//initFunction/javascript").contains(" selectOrgOnLoad('42', 'contact');"));
		assertEquals("contact", HostClient.value(r, "initialTab"));

		r = client.get(MODULE, "initialTab", "nowhere");
		assertEquals(true, r.getText("/error").contains("refers to an unknown tab (nowhere)"));
	}
}
