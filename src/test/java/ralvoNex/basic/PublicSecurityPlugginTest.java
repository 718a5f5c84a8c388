/*
 * Checks that a fresh session is logged in by the security plug-in with temporary login values,
 * and that a module then scopes its data to that session's company, which is the empty string.
 */
package ralvoNex.basic;

import static org.junit.Assert.assertEquals;

import com.dinaa.data.XData;

import org.junit.Test;

import ralvoNex.HostClient;

public class PublicSecurityPlugginTest
{
	/** A new session is logged in through the plug-in, and modules read companyNo from it. */
	@Test
	public void newSessionIsLoggedInAndModulesReadItsCompany() throws Exception
	{
		// This group has the session's company '' and must be listed.
		HostClient.sql("INSERT INTO sys_user_group (group_code, company_no, name) VALUES ('L1OWN', '', 'Own')");
		// This group has company '9'. It shares the L1 prefix, so only the company filter can keep
		// it out of the L1% search.
		HostClient.sql("INSERT INTO sys_user_group (group_code, company_no, name) VALUES ('L1OTHER', '9', 'Other')");
		// A new HostClient has its own cookie store, so this is a new session, and its first
		// request is the one that logs in.
		HostClient client = new HostClient();
		XData r = client.get("ralvoNex.groupmaint.GroupMasterMaintUIM");
		assertEquals("Temporary Login", r.getText("/response/login/value[@name='userName']"));
		assertEquals("", r.getText("/response/login/value[@name='companyNo']"));
		assertEquals("Temporary User", r.getText("/response/login/value[@name='fullName']"));
		assertEquals("phinza", r.getText("/response/login/value[@name='userType']"));
		assertEquals("temporaryMenu", r.getText("/response/login/value[@name='userMenu']"));
		assertEquals("EN", r.getText("/response/login/preference[@name='language']"));
		assertEquals("L", r.getText("/response/login/preference[@name='lineSpeed']"));

		r = client.get("ralvoNex.groupmaint.GroupMasterMaintUIM", "section", "1", "op", "search", "groupCode", "L1%");
		assertEquals("L1OWN", r.getText(HostClient.data("groupList_data") + "/select/sysUserGroup/groupCode"));
		// A count of 1 shows that the company-9 group was filtered out by company and not by code.
		assertEquals(1, r.getNodeList(HostClient.data("groupList_data") + "/select/sysUserGroup").getLength());
	}

}
