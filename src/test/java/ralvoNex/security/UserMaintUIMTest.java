package ralvoNex.security;

import static org.junit.Assert.assertEquals;

import com.dinaa.data.XData;

import org.junit.Test;

import ralvoNex.HostClient;

public class UserMaintUIMTest
{
	private static final String MODULE = "ralvoNex.security.UserMaintUIM";
	private final HostClient client = new HostClient();

	/** U1: search by default; a userCode selects it on load; contactMode=add adds with the given defaults. */
	@Test
	public void startSearchesSelectsOrAdds() throws Exception
	{
		XData r = client.get(MODULE);
		assertEquals(true, r.getText("//initFunction/javascript").contains(" initialSearch();"));
		assertEquals("20", HostClient.value(r, "userCodeLength"));

		r = client.get(MODULE, "userCode", "u.1");
		assertEquals(true, r.getText("//initFunction/javascript").contains(" selectUserOnLoad('u.1');"));

		r = client.get(MODULE, "contactMode", "add", "userType", "T", "userLink", "12");
		assertEquals(true, r.getText("//initFunction/javascript").contains(" addButtonPressed();"));
		assertEquals("T", HostClient.value(r, "defaultType"));
		assertEquals("12", HostClient.value(r, "defaultUserLink"));
	}
}
