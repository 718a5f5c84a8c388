package ralvoNex.role_maintenance;

import static org.junit.Assert.assertEquals;

import com.dinaa.data.XData;

import org.junit.Test;

import ralvoNex.HostClient;

public class RoleMaintenanceUIMTest
{
	private static final String MODULE = "ralvoNex.role_maintenance.RoleMaintenanceUIM";
	private final HostClient client = new HostClient();

	/** R1: the configured tabs become modes of section 0; a roleCode input selects it on load, escaped. */
	@Test
	public void startMakesTabsModesAndSelectsAGivenRole() throws Exception
	{
		XData r = client.get(MODULE);
		assertEquals("general", r.getText("/response/page/multiPartScreen/section[1]/mode[4]"));
		assertEquals("showFieldSecurity", r.getText("/response/page/multiPartScreen/section[1]/mode[5]"));
		assertEquals(true, r.getText("//initFunction/javascript").contains(" initialSearch();"));

		r = client.get(MODULE, "roleCode", "O'Neil<");
		assertEquals(true, r.getText("//initFunction/javascript").contains(" selectRoleOnLoad('O\\'Neil\\x3C');"));
	}
}
