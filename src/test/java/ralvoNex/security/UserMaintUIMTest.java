/*
 * Tests the user maintenance module: how a start request chooses between search, selecting a user
 * and adding one, including starts from a workflow document; search filters and sorting; select
 * and add filling details by user type; saving with plain or encrypted passwords; pseudo-deletion;
 * and the jump to role mapping. Each test seeds rows with HostClient.sql, starts the module, then
 * sends section and op pairs. USERS and USER are the XPath prefixes of the user list and of the
 * single user record.
 */
package ralvoNex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.dinaa.data.XData;

import org.junit.Test;

import ralvoNex.HostClient;

public class UserMaintUIMTest
{
	private static final String MODULE = "ralvoNex.security.UserMaintUIM";
	private final HostClient client = new HostClient();

	/** Search by default; a userCode selects it on load; contactMode=add adds with the given defaults. */
	@Test
	public void startSearchesSelectsOrAdds() throws Exception
	{
		XData r = client.get(MODULE);
		assertEquals(true, r.getText("//initFunction/javascript").contains(" initialSearch();"));
		// The start page also reports userCodeLength as 20.
		assertEquals("20", HostClient.value(r, "userCodeLength"));

		r = client.get(MODULE, "userCode", "u.1");
		assertEquals(true, r.getText("//initFunction/javascript").contains(" selectUserOnLoad('u.1');"));

		// contactMode add starts in add mode and passes userType and userLink on as defaultType
		// and defaultUserLink.
		r = client.get(MODULE, "contactMode", "add", "userType", "T", "userLink", "12");
		assertEquals(true, r.getText("//initFunction/javascript").contains(" addButtonPressed();"));
		assertEquals("T", HostClient.value(r, "defaultType"));
		assertEquals("12", HostClient.value(r, "defaultUserLink"));
	}

	private static final String USERS = HostClient.data("userList_data") + "/select/sysUserMaster";
	private static final String USER = HostClient.data("user_data") + "/select/sysUserMaster";

	/**
	 * Builds inputData whose documentLink points at workflow 2 of type userSetup, with parent
	 * workflow 1 of the given type keyed by the given entity; key is the documentLink key, so an
	 * empty key means the document has no user yet.
	 */
	private static String workflowInput(String key, String parentType, String parentEntity, String parentKey)
	{
		return "<inputData><documentLink><entity>sysUserMaster</entity><key>" + key + "</key><workflowId>2</workflowId></documentLink>"
				+ "<workflow><id>2</id><parent>1</parent><type>userSetup</type></workflow>"
				+ "<workflow><id>1</id><type>" + parentType + "</type><key entity='" + parentEntity + "'>" + parentKey + "</key></workflow></inputData>";
	}

	/**
	 * The table name is joined into the SQL while the user code is bound; only the fixed names
	 * sys_group_map and sys_user_roles are passed in.
	 */
	private static int count(String table, String userCode) throws Exception
	{
		return Integer.parseInt(HostClient.one("SELECT COUNT(*) FROM " + table + " WHERE user_code = ?", userCode));
	}

	/** From a workflow document: no key adds for the parent's customer; a key edits that user. */
	@Test
	public void workflowStartAddsForTheParentOrEditsTheKey() throws Exception
	{
		// A customerSignup parent keyed by coCustomerMaster UMW1C gives defaultType C and
		// defaultUserLink UMW1C, with fromWorkFlow Y.
		XData r = client.get(MODULE, "inputData", workflowInput("", "customerSignup", "coCustomerMaster", "UMW1C"));
		assertEquals(true, r.getText("//initFunction/javascript").contains(" addButtonPressed();"));
		assertEquals("C", HostClient.value(r, "defaultType"));
		assertEquals("UMW1C", HostClient.value(r, "defaultUserLink"));
		assertEquals("Y", HostClient.value(r, "fromWorkFlow"));

		// With key umw1 the same document selects that user instead of adding one.
		r = client.get(MODULE, "inputData", workflowInput("umw1", "customerSignup", "coCustomerMaster", "UMW1C"));
		assertEquals(true, r.getText("//initFunction/javascript").contains(" selectUserOnLoad('umw1');"));
		assertEquals("Y", HostClient.value(r, "fromWorkFlow"));
	}

	/** Search through phinza.V.userMaster, sorted by userCode; employee status, for employees only; sort, result, blank, noData. */
	@Test
	public void searchListsUsersSortedOrNoData() throws Exception
	{
		// um2b links to the ACTIVE employee UM2E and um2a has no link; Amy goes with um2b and Zed
		// with um2a.
		HostClient.sql("INSERT INTO co_employee (co_employee_link, employee_status) VALUES ('UM2E', 'ACTIVE')");
		HostClient.sql("INSERT INTO sys_user_master (user_code, fullname, user_type, user_link) VALUES ('um2b', 'Amy', 'E', 'UM2E')");
		HostClient.sql("INSERT INTO sys_user_master (user_code, fullname, user_type) VALUES ('um2a', 'Zed', 'E')");
		client.get(MODULE);
		XData r = client.get(MODULE, "section", "1", "op", "search", "userCode", "um2");
		assertEquals("list", r.getText("//panel/@panel"));
		// The default order is by userCode, so um2a comes first, and only the linked um2b carries
		// an employee status.
		assertEquals("um2a,um2b", r.getText(USERS + "[1]/userCode") + "," + r.getText(USERS + "[2]/userCode"));
		assertEquals("ACTIVE", r.getText(USERS + "[2]/employeeStatus"));

		// Sorting by column 2 puts um2b first.
		r = client.get(MODULE, "section", "1", "op", "sortByColumn", "columnNo", "2");
		assertEquals("um2b", r.getText(USERS + "[1]/userCode"));
		assertEquals("list", client.get(MODULE, "section", "1", "op", "searchResult").getText("//panel/@panel"));
		assertEquals("blank", client.get(MODULE, "section", "1", "op", "blank").getText("//panel/@panel"));

		// With userType E, employeeStatus ACTIVE keeps only um2b; with userType empty, the status
		// R&D filters nothing and both rows stay.
		r = client.get(MODULE, "section", "1", "op", "search", "userCode", "um2", "userType", "E", "employeeStatus", "ACTIVE");
		assertEquals(1, r.getNodeList(USERS).getLength());
		r = client.get(MODULE, "section", "1", "op", "search", "userCode", "um2", "userType", "", "employeeStatus", "R&D");
		assertEquals(2, r.getNodeList(USERS).getLength());
		// A fullname that matches nothing gives the noData panel instead of the list.
		r = client.get(MODULE, "section", "1", "op", "search", "fullname", "um2-nobody");
		assertEquals("noData", r.getText("//panel/@panel"));
	}

	/** Select shows the user, the details of its type and its (plain) password. */
	@Test
	public void selectShowsTheUserWithItsDetails() throws Exception
	{
		// um3 is type O linked to UM3O, so select adds that organisation as userDetailsData and
		// returns the stored password as oldPwd.
		HostClient.sql("INSERT INTO rm_organisation (rm_organisation_link, org_id, org_name) VALUES ('UM3O', 'O3', 'Orbit')");
		HostClient.sql("INSERT INTO sys_user_master (user_code, user_type, user_link, password) VALUES ('um3', 'O', 'UM3O', 'pw3')");
		client.get(MODULE);
		XData r = client.get(MODULE, "section", "0", "op", "select", "userCode", "um3");
		assertEquals("edit", r.getText("//panel/@panel"));
		assertEquals("UM3O", r.getText(USER + "/userLink"));
		assertEquals("Orbit", r.getText(HostClient.data("userDetailsData") + "/select/rmOrganisation/orgName"));
		assertEquals("pw3", HostClient.value(r, "oldPwd"));
	}

	/** Add fills the user from the default type's record, or starts empty. */
	@Test
	public void addFillsTheDefaultsOfEachType() throws Exception
	{
		HostClient.sql("INSERT INTO co_employee (co_employee_link, display_name) VALUES ('UM4E', 'Eve')");
		HostClient.sql("INSERT INTO co_customer_master (co_customer_master_link, customer_no, customer_name) VALUES ('UM4C', 'C4', 'Cat')");
		HostClient.sql("INSERT INTO co_supplier_master (co_supplier_master_link, supplier_no, supplier_name) VALUES ('UM4S', 'S4', 'Sam')");
		HostClient.sql("INSERT INTO co_contact_master (co_contact_master_link, display_name) VALUES ('UM4T', 'Tia')");
		HostClient.sql("INSERT INTO rm_organisation (rm_organisation_link, org_id, org_name) VALUES ('UM4O', 'O4', 'Oak')");
		// Each case is a user type, the name its linked record gives as fullname, and the expected
		// customerNo; for C the concatenation is CUM4CCat and customerNo is C4, for O it is O4.
		String[][] cases = { { "E", "Eve", "" }, { "C", "Cat", "C4" }, { "S", "Sam", "" }, { "T", "Tia", "" }, { "O", "Oak", "O4" } };
		for (String[] c : cases) {
			// Each pass starts again with that type's defaults before asking for add.
			client.get(MODULE, "contactMode", "add", "userType", c[0], "userLink", "UM4" + c[0]);
			XData r = client.get(MODULE, "section", "0", "op", "add");
			assertEquals("add", r.getText("//panel/@panel"));
			assertEquals(c[0] + "UM4" + c[0] + c[1], r.getText(USER + "/userType") + r.getText(USER + "/userLink") + r.getText(USER + "/fullname"));
			assertEquals(c[2], r.getText(USER + "/customerNo"));
		}
		// A plain start sets no defaults, and add then returns no user record at all.
		client.get(MODULE);
		assertEquals(0, client.get(MODULE, "section", "0", "op", "add").getNodeList(USER).getLength());
	}

	/** From a workflow start for an employee: add, save (plain password), reselected, linked to the document; edit saves. */
	@Test
	public void saveFromAWorkflowPutsTheUserAndLinksTheDocument() throws Exception
	{
		HostClient.sql("INSERT INTO co_employee (co_employee_link, display_name) VALUES ('UM5E', 'Ed')");
		// An employeeHire parent keyed by coEmployee UM5E gives type E, and add fills fullname Ed
		// from that employee.
		XData r = client.get(MODULE, "inputData", workflowInput("", "employeeHire", "coEmployee", "UM5E"));
		assertEquals("E", HostClient.value(r, "defaultType"));
		assertEquals("Ed", client.get(MODULE, "section", "0", "op", "add").getText(USER + "/fullname"));

		// currentMode add with pwd1 creates um5; the reply shows edit with the password as given,
		// ttPseudoDelete N, and the workflow document's key set to um5.
		r = client.get(MODULE, "section", "0", "op", "save", "currentMode", "add", "userCode", "um5", "fullname", "Ed",
				"userType", "E", "userLink", "UM5E", "pwd1", "pw5");
		assertEquals("edit", r.getText("//panel/@panel"));
		assertEquals("Ed,pw5,N", r.getText(USER + "/fullname") + "," + r.getText(USER + "/password") + "," + r.getText(USER + "/ttPseudoDelete"));
		assertEquals("um5", r.getText("/response/inputData/documentLink/key"));

		// In edit mode the password is taken from password, not pwd1.
		r = client.get(MODULE, "section", "0", "op", "save", "currentMode", "edit", "userCode", "um5", "fullname", "Eddie", "password", "pw5b");
		assertEquals("Eddie,pw5b", r.getText(USER + "/fullname") + "," + r.getText(USER + "/password"));
	}

	/** With encryptPasswords on: stored encrypted, shown decrypted. */
	@Test
	public void passwordIsEncryptedWhenTheSettingIsOn() throws Exception
	{
		// The setting is a system property, cleared in finally so later tests in the same JVM save
		// plain passwords even if an assertion fails.
		System.setProperty("encryptPasswords", "true");
		try {
			client.get(MODULE);
			XData r = client.get(MODULE, "section", "0", "op", "save", "currentMode", "add", "userCode", "um5e", "pwd1", "secret");
			// The stored value differs from the plain text, while select gives it back as secret
			// in oldPwd.
			assertNotEquals("secret", r.getText(USER + "/password"));
			r = client.get(MODULE, "section", "0", "op", "select", "userCode", "um5e");
			assertEquals("secret", HostClient.value(r, "oldPwd"));
		} finally {
			System.clearProperty("encryptPasswords");
		}
	}

	/** Delete marks the user deleted, removes its group map and roles; later searches leave it out unless ttPseudoDelete=Y. */
	@Test
	public void deleteMarksTheUserAndRemovesItsGroupsAndRoles() throws Exception
	{
		HostClient.sql("INSERT INTO sys_user_master (user_code, fullname) VALUES ('um6', 'Di')");
		HostClient.sql("INSERT INTO sys_group_map VALUES ('UM6G', 'um6')");
		HostClient.sql("INSERT INTO sys_user_roles VALUES ('um6', 'UM6R')");
		client.get(MODULE);
		// delete names the user as both userCodeDelete and userCode, and answers with the noData
		// panel.
		XData r = client.get(MODULE, "section", "1", "op", "delete", "userCodeDelete", "um6", "userCode", "um6");
		assertEquals("noData", r.getText("//panel/@panel"));
		assertEquals(0, count("sys_group_map", "um6") + count("sys_user_roles", "um6"));
		// With ttPseudoDelete Y the search finds um6 marked Y, so the user row is kept and
		// flagged, not removed.
		r = client.get(MODULE, "section", "1", "op", "search", "userCode", "um6", "ttPseudoDelete", "Y");
		assertEquals("Y", r.getText(USERS + "[userCode='um6']/ttPseudoDelete"));
	}

	/** AssignRole jumps to the user's role maintenance; back returns to edit the user. */
	@Test
	public void assignRoleJumpsToRoleMaintenance() throws Exception
	{
		client.get(MODULE);
		// assignRole jumps to the user role map module with the user code in inputData; back
		// selects um7 again.
		XData r = client.get(MODULE, "section", "0", "op", "assignRole", "userCode", "um7");
		assertEquals("tooltwist.security.UserRoleMapMaintUIM", r.getText("/response/@module"));
		assertEquals("true", r.getText("/response/@jumped"));
		assertEquals("um7", r.getText("/response/inputData/userCode"));
		r = client.get("back");
		assertEquals(true, r.getText("//initFunction/javascript").contains(" selectUserOnLoad('um7');"));
	}
}
