/*
 * Exercises the role maintenance module: start, search and sort in section 1, add and select in
 * section 0, tab saves that write the role data, deleting a role with its link rows, and the
 * business service entry. Database effects are checked with COUNT queries through count, and
 * screen effects through the panel or jsp element and named data blocks. printEntitySelectBox is
 * called directly, with no request.
 */
package ralvoNex.role_maintenance;

import static org.junit.Assert.assertEquals;

import com.dinaa.data.XData;

import org.junit.Test;

import ralvoNex.HostClient;

public class RoleMaintenanceUIMTest
{
	private static final String MODULE = "ralvoNex.role_maintenance.RoleMaintenanceUIM";
	private final HostClient client = new HostClient();

	/** The configured tabs become modes of section 0; a roleCode input selects it on load, escaped. */
	@Test
	public void startMakesTabsModesAndSelectsAGivenRole() throws Exception
	{
		XData r = client.get(MODULE);
		// section[1] is the first section, numbered 0 in requests, since XPath counts from 1; its
		// fourth and fifth modes are the tabs general and showFieldSecurity.
		assertEquals("general", r.getText("/response/page/multiPartScreen/section[1]/mode[4]"));
		assertEquals("showFieldSecurity", r.getText("/response/page/multiPartScreen/section[1]/mode[5]"));
		assertEquals(true, r.getText("//initFunction/javascript").contains(" initialSearch();"));

		// O'Neil< checks escaping inside a single-quoted script string: the quote becomes \' and <
		// becomes \x3C.
		r = client.get(MODULE, "roleCode", "O'Neil<");
		assertEquals(true, r.getText("//initFunction/javascript").contains(" selectRoleOnLoad('O\\'Neil\\x3C');"));
	}

	/** Search lists the matching roles sorted by roleCode; sortByColumn, searchResult, blank. */
	@Test
	public void searchListsRolesSortedAndSortsByColumn() throws Exception
	{
		// R2-B goes in first, yet the search lists R2-A first; sorting by column 1 then puts R2-B
		// first.
		HostClient.sql("INSERT INTO sys_roles (role_code, name) VALUES ('R2-B', 'first'), ('R2-A', 'second')");
		client.get(MODULE);
		XData r = client.get(MODULE, "section", "1", "op", "search", "roleCode", "R2-");
		String rows = HostClient.data("sysRoles_data") + "/select/sysRoles";
		assertEquals("list", r.getText("/response/panel/@panel"));
		assertEquals(2, r.getNodeList(rows).getLength());
		assertEquals("R2-A", r.getText(rows + "[1]/roleCode"));
		r = client.get(MODULE, "section", "1", "op", "sortByColumn", "columnNo", "1");
		assertEquals("R2-B", r.getText(rows + "[1]/roleCode"));
		assertEquals("list", client.get(MODULE, "section", "1", "op", "searchResult").getText("/response/panel/@panel"));
		assertEquals("blank1", client.get(MODULE, "section", "1", "op", "blank").getText("/response/panel/@panel"));
	}

	/** Add, then save puts the role; without roleCode the save fails. */
	@Test
	public void addSavesTheRoleAndNeedsARoleCode() throws Exception
	{
		client.get(MODULE);
		assertEquals("add", client.get(MODULE, "section", "0", "op", "add").getText("/response/panel/@panel"));
		XData r = client.get(MODULE, "section", "0", "op", "save", "roleCode", "R3-A", "name", "Role 3", "description", "made");
		assertEquals("blank0", r.getText("/response/panel/@panel"));
		// The row must exist with all three posted values, and save answers with blank0.
		assertEquals(1, count("SELECT COUNT(*) FROM sys_roles WHERE role_code = ? AND name = ? AND description = ?", "R3-A", "Role 3", "made"));

		// Without roleCode the save ends in an error naming the parameter, and no row with that
		// name is written.
		r = client.get(MODULE, "section", "0", "op", "save", "name", "R3 no code");
		assertEquals(true, r.getText("/error").contains("Missing parameter: roleCode"));
		assertEquals(0, count("SELECT COUNT(*) FROM sys_roles WHERE name = ?", "R3 no code"));
	}

	/** Select, then the general tab shows the role and its save updates it through saveRole. */
	@Test
	public void selectThenGeneralTabLoadsAndSaves() throws Exception
	{
		HostClient.sql("INSERT INTO sys_roles (role_code, name) VALUES ('R4-A', 'old')");
		client.get(MODULE);
		assertEquals("blank0", client.get(MODULE, "section", "0", "op", "select", "roleCode", "R4-A").getText("/response/panel/@panel"));
		// general with tabOp save answers with a jsp panel, shows the new name and sets
		// currentMode to general.
		XData r = client.get(MODULE, "section", "0", "op", "general", "tabOp", "save", "roleCode", "R4-A", "name", "new");
		assertEquals("general", r.getText("/response/jsp/@panel"));
		assertEquals("new", r.getText(HostClient.data("generalTab_data") + "/select/sysRoles/name"));
		assertEquals("general", HostClient.value(r, "currentMode"));
	}

	/** The field security tab shows the same role data and its save also writes through saveRole. */
	@Test
	public void fieldSecurityTabSavesThroughSaveRole() throws Exception
	{
		HostClient.sql("INSERT INTO sys_roles (role_code, name) VALUES ('R4-F', 'fs')");
		client.get(MODULE);
		client.get(MODULE, "section", "0", "op", "select", "roleCode", "R4-F");
		// Only fieldSecurity is posted; name fs is still there afterwards, so this save keeps
		// columns that were not sent.
		XData r = client.get(MODULE, "section", "0", "op", "showFieldSecurity", "tabOp", "save", "roleCode", "R4-F", "fieldSecurity", "Y");
		assertEquals("showFieldSecurity", r.getText("/response/jsp/@panel"));
		assertEquals("Y", r.getText(HostClient.data("generalTab_data") + "/select/sysRoles/fieldSecurity"));
		assertEquals("fs", r.getText(HostClient.data("generalTab_data") + "/select/sysRoles/name"));
	}

	/** One OPTION per entity in alphabetic order, only the asked one SELECTED. */
	@Test
	public void entitySelectBoxMarksOnlyTheAskedEntity()
	{
		// split with limit -1 keeps trailing empty pieces, so pieces minus one is the exact count
		// of SELECTED, even at the end of the text.
		String options = RoleMaintTab_showFieldSecurity.printEntitySelectBox("sysRoles");
		assertEquals(1, options.split("SELECTED", -1).length - 1);
		assertEquals(true, options.contains("<OPTION value='sysRoles' SELECTED >Sys Roles (sysRoles)"));
		// The four values must appear in alphabetic order: sysGroupRoles, sysRoleMenus, sysRoles,
		// sysUserRoles.
		int group = options.indexOf("'sysGroupRoles'"), menus = options.indexOf("'sysRoleMenus'"), user = options.indexOf("'sysUserRoles'");
		assertEquals(true, group >= 0 && group < menus && menus < options.indexOf("'sysRoles'") && options.indexOf("'sysRoles'") < user);
	}

	/** Delete removes the role with its group roles, user roles and menus; other roles keep theirs. */
	@Test
	public void deleteRemovesTheRoleAndItsLinks() throws Exception
	{
		HostClient.sql("INSERT INTO sys_roles (role_code) VALUES ('R5-A'), ('R5-B')");
		// R5-A gets a group role, a user role and the menu R5-M; R5-B shares R5-M and must keep
		// its row.
		HostClient.sql("INSERT INTO sys_group_roles VALUES ('R5-G', 'R5-A')");
		HostClient.sql("INSERT INTO sys_user_roles VALUES ('R5-U', 'R5-A')");
		HostClient.sql("INSERT INTO sys_role_menus VALUES ('R5-A', 'R5-M'), ('R5-B', 'R5-M')");
		client.get(MODULE);
		XData r = client.get(MODULE, "section", "1", "op", "delete", "roleCodeDelete", "R5-A");
		assertEquals("list", r.getText("/response/panel/@panel"));
		// The numbered placeholder ?1 lets the single argument R5-A fill all four subqueries; the
		// sum is 0 only if every table lost its R5-A rows.
		assertEquals(0, count("SELECT (SELECT COUNT(*) FROM sys_roles WHERE role_code = ?1) + (SELECT COUNT(*) FROM sys_group_roles WHERE role_code = ?1)"
				+ " + (SELECT COUNT(*) FROM sys_user_roles WHERE role_code = ?1) + (SELECT COUNT(*) FROM sys_role_menus WHERE role_code = ?1)", "R5-A"));
		assertEquals(1, count("SELECT COUNT(*) FROM sys_role_menus WHERE role_code = ?", "R5-B"));
	}

	/** The business service entry saves an smBSRole row for the selected role. */
	@Test
	public void businessServiceIsSavedForTheSelectedRole() throws Exception
	{
		HostClient.sql("INSERT INTO sys_roles (role_code) VALUES ('R6-A')");
		client.get(MODULE);
		client.get(MODULE, "section", "0", "op", "select", "roleCode", "R6-A");
		assertEquals("bsEntry", client.get(MODULE, "section", "1", "op", "bsEntry").getText("/response/panel/@panel"));
		// Only the service link is posted; the role comes from the earlier select, as
		// sys_roles_link R6-A in the row shows.
		XData r = client.get(MODULE, "section", "1", "op", "saveBusinessService", "skExBusinessServiceLink", "R6-BS");
		assertEquals("bsEntry", r.getText("/response/panel/@panel"));
		assertEquals(1, count("SELECT COUNT(*) FROM sm_bs_role WHERE sys_roles_link = ? AND sk_ex_business_service_link = ?", "R6-A", "R6-BS"));
	}

	/**
	 * The text HostClient.one gives for the query is parsed as an int, so each query passed here
	 * must yield one count.
	 */
	private static int count(String sql, Object... params) throws Exception
	{
		return Integer.parseInt(HostClient.one(sql, params));
	}
}
