/*
 * Tests group maintenance through section 0 (add, select, save and searchMode) and section 1
 * (search, sort, delete, user list and blank). A new session's company is the empty string, so
 * groups seeded with company_no '' belong to the test's session and those with 'other' do not.
 * Each test opens the module with a plain get before its section requests. Codes carry per-test
 * prefixes because the in-memory database is shared for the run.
 */
package ralvoNex.groupmaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dinaa.data.XData;

import org.junit.Test;

import ralvoNex.HostClient;

public class GroupMasterMaintUIMTest
{
	private static final String MODULE = "ralvoNex.groupmaint.GroupMasterMaintUIM";
	/**
	 * Path to the group rows of the search list.
	 */
	private static final String GROUPS = HostClient.data("groupList_data") + "/select/sysUserGroup";
	/**
	 * Path to the user rows of a group's user list.
	 */
	private static final String USERS = HostClient.data("userList_data") + "/select/sysGroupMap";
	private final HostClient client = new HostClient();

	/** The page, which searches on load. */
	@Test
	public void startShowsThePageThatSearchesOnLoad() throws Exception
	{
		XData r = client.get(MODULE);
		assertEquals("search", r.getText("/response/page/multiPartScreen/section[1]/initialMode"));
		// The start page searches as soon as it loads.
		assertEquals(true, r.getText("//initFunction/javascript").contains("searchButtonPressed();"));
	}

	private static void group(String groupCode, String companyNo, String name) throws Exception
	{
		HostClient.sql("INSERT INTO sys_user_group (group_code, company_no, name) VALUES (?, ?, ?)", groupCode, companyNo, name);
	}

	/**
	 * Returns COUNT(*), read as text by one, as an int. Callers pass only literal table names.
	 */
	private static int count(String table, String groupCode) throws Exception
	{
		return Integer.parseInt(HostClient.one("SELECT COUNT(*) FROM " + table + " WHERE group_code = ?", groupCode));
	}

	/** The company's groups matching the fields, sorted by groupCode; sortByColumn; searchResult; noData. */
	@Test
	public void searchListsTheCompanysMatchingGroupsSorted() throws Exception
	{
		group("G2B", "", "first");
		group("G2A", "", "second");
		// G2C belongs to another company and must not appear among the G2% results.
		group("G2C", "other", "third");
		client.get(MODULE);
		// The % in G2% lets one code match both of the session's groups.
		XData r = client.get(MODULE, "section", "1", "op", "search", "groupCode", "G2%", "name", "");
		assertEquals("list", r.getText("/response/panel/@panel"));
		assertEquals(2, r.getNodeList(GROUPS).getLength());
		// G2A comes first because the list is sorted by code, although it was inserted after G2B.
		assertEquals("G2A", r.getText(GROUPS + "[1]/groupCode"));
		// Names run opposite to codes ('first' is on G2B), so a sort that is not by code can bring
		// G2B first.
		r = client.get(MODULE, "section", "1", "op", "sortByColumn", "columnNo", "2");
		assertEquals("G2B", r.getText(GROUPS + "[1]/groupCode"));
		assertEquals("list", client.get(MODULE, "section", "1", "op", "searchResult").getText("/response/panel/@panel"));
		// The exact code matches only the other company's group, which gives noData.
		r = client.get(MODULE, "section", "1", "op", "search", "groupCode", "G2C", "name", "");
		assertEquals("noData", r.getText("/response/panel/@panel"));
	}

	/** Add, then save puts the group with the company and shows it for edit. */
	@Test
	public void addAndSavePutsTheGroupWithTheCompany() throws Exception
	{
		client.get(MODULE);
		XData r = client.get(MODULE, "section", "0", "op", "add");
		assertEquals("add", r.getText("/response/panel/@panel"));
		// newRecord is T in add mode and becomes F once the save below has stored the group.
		assertEquals("T", HostClient.value(r, "newRecord"));
		// No company is sent; the group is placed with the session's company and then shown for
		// edit.
		r = client.get(MODULE, "section", "0", "op", "save", "groupCode", "G3A", "name", "G3 group", "description", "made by G3");
		assertEquals("edit", r.getText("/response/panel/@panel"));
		assertEquals("F", HostClient.value(r, "newRecord"));
		String row = HostClient.data("usergroup_data") + "/select/sysUserGroup";
		assertEquals("G3 group", r.getText(row + "/name"));
		assertEquals("made by G3", r.getText(row + "/description"));
	}

	/** Select shows the group for edit; searchMode shows the search panel. */
	@Test
	public void selectShowsTheGroupForEdit() throws Exception
	{
		group("G4A", "", "G4 group");
		client.get(MODULE);
		XData r = client.get(MODULE, "section", "0", "op", "select", "groupCode", "G4A");
		assertEquals("edit", r.getText("/response/panel/@panel"));
		assertEquals("G4 group", r.getText(HostClient.data("usergroup_data") + "/select/sysUserGroup/name"));
		// searchMode in section 0 switches to the search panel.
		assertEquals("search", client.get(MODULE, "section", "0", "op", "searchMode").getText("/response/panel/@panel"));
	}

	/** A select without groupCode and unknown operations fail with their messages. */
	@Test
	public void selectWithoutGroupCodeAndUnknownOperationsFail() throws Exception
	{
		client.get(MODULE);
		// A select without groupCode reports the missing parameter; an unknown op is reported in
		// both sections.
		assertTrue(client.get(MODULE, "section", "0", "op", "select").getText("/error").contains("Expected parameter 'groupCode'"));
		assertTrue(client.get(MODULE, "section", "0", "op", "bogus").getText("/error").contains("Unknown operation 'bogus'"));
		assertTrue(client.get(MODULE, "section", "1", "op", "bogus").getText("/error").contains("Unknown operation 'bogus'"));
	}

	/** Delete removes the group's roles, user map and the group, not another company's group of that code; the list again. */
	@Test
	public void deleteRemovesTheGroupWithItsRolesAndUsers() throws Exception
	{
		group("G5A", "", "G5 group");
		group("G5B", "", "G5 kept");
		// The same code G5A also exists for another company, and that row must survive the delete.
		group("G5A", "other", "G5 theirs");
		HostClient.sql("INSERT INTO sys_group_roles (group_code, role_code) VALUES ('G5A', 'G5role')");
		HostClient.sql("INSERT INTO sys_group_map (group_code, user_code) VALUES ('G5A', 'G5user')");
		client.get(MODULE);
		// The search fields travel with groupCodeDelete, so after deleting, the list is rebuilt
		// for G5% and only G5B is left.
		XData r = client.get(MODULE, "section", "1", "op", "delete", "groupCodeDelete", "G5A", "groupCode", "G5%", "name", "");
		assertEquals("list", r.getText("/response/panel/@panel"));
		assertEquals("G5B", r.getText(GROUPS + "/groupCode"));
		// The role and user map rows for G5A are both gone.
		assertEquals(0, count("sys_group_roles", "G5A") + count("sys_group_map", "G5A"));
		// LISTAGG of the remaining G5A rows is just 'other', so only the session's company's row
		// was deleted.
		assertEquals("other", HostClient.one("SELECT LISTAGG(company_no) FROM sys_user_group WHERE group_code = 'G5A'"));
	}

	/** A delete of another company's group, or of none, removes nothing and lists again. */
	@Test
	public void deleteOfAnotherCompanysGroupOrNoneRemovesNothing() throws Exception
	{
		group("D1X", "other", "theirs");
		HostClient.sql("INSERT INTO sys_group_map (group_code, user_code) VALUES ('D1X', 'D1user')");
		client.get(MODULE);
		// D1X belongs to another company, so nothing is deleted, and the session's D1% list is
		// empty, which gives noData.
		XData r = client.get(MODULE, "section", "1", "op", "delete", "groupCodeDelete", "D1X", "groupCode", "D1%", "name", "");
		assertEquals("noData", r.getText("/response/panel/@panel"));
		// Without groupCodeDelete nothing is deleted either, and the list is rebuilt.
		r = client.get(MODULE, "section", "1", "op", "delete", "groupCode", "D1%", "name", "");
		assertEquals("noData", r.getText("/response/panel/@panel"));
		// 2 is the group row plus its map row, both still present.
		assertEquals(2, count("sys_user_group", "D1X") + count("sys_group_map", "D1X"));
	}

	/** The group's users sorted by userCode, the group list kept; sortByColumnUser; blank. */
	@Test
	public void userListShowsTheGroupsUsersSorted() throws Exception
	{
		group("G6A", "", "G6 group");
		// Users are inserted as u2 then u1, so a u1 first row shows the list is sorted by user
		// code.
		HostClient.sql("INSERT INTO sys_group_map (group_code, user_code) VALUES ('G6A', 'G6u2'), ('G6A', 'G6u1')");
		client.get(MODULE);
		client.get(MODULE, "section", "1", "op", "search", "groupCode", "G6A", "name", "");
		// The search just before fills the group list that this user list keeps alongside.
		XData r = client.get(MODULE, "section", "1", "op", "userList", "groupCode", "G6A");
		assertEquals("userList", r.getText("/response/panel/@panel"));
		assertEquals("G6u1", r.getText(USERS + "[1]/userCode"));
		assertEquals("G6u2", r.getText(USERS + "[2]/userCode"));
		assertEquals("G6A", r.getText(GROUPS + "/groupCode"));
		r = client.get(MODULE, "section", "1", "op", "sortByColumnUser", "columnNo", "0");
		assertEquals("userList", r.getText("/response/panel/@panel"));
		// blank in section 1 answers the view panel.
		assertEquals("view", client.get(MODULE, "section", "1", "op", "blank").getText("/response/panel/@panel"));
	}

	/** A group without users gives noData. */
	@Test
	public void userListOfAGroupWithoutUsersGivesNoData() throws Exception
	{
		group("U1A", "", "empty");
		client.get(MODULE);
		// A group with no map rows lists no users, which gives noData.
		assertEquals("noData", client.get(MODULE, "section", "1", "op", "userList", "groupCode", "U1A").getText("/response/panel/@panel"));
	}
}
