/*
 * Drives the organisation maintenance module with section and op parameters and checks the XML
 * response of each request. Tests seed rows with HostClient.sql, start the module, then usually
 * select an organisation in section 0, because later tab operations rely on the organisation kept
 * between requests. The address and contact tests show that skipping the select makes those tabs
 * answer with a missing rmOrganisationLink error. In the calls below, section 0 holds the record,
 * section 1 the search list and tabs, section 2 address editing, section 3 user accounts and
 * section 4 contacts.
 */
package ralvoNex.orgmaint;

import static org.junit.Assert.assertEquals;

import com.dinaa.data.XData;

import org.junit.Test;

import ralvoNex.HostClient;

public class OrgMaintUIMTest
{
	private static final String MODULE = "ralvoNex.orgmaint.OrgMaintUIM";
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own client, and
	 * anything the module keeps between requests, such as the selected organisation, lasts only
	 * within that test.
	 */
	private final HostClient client = new HostClient();

	/** No input searches; a rmOrganisationLink selects it on load with the initial tab; an unknown tab fails. */
	@Test
	public void startSearchesOrSelectsTheGivenOrganisation() throws Exception
	{
		// With no start parameters the init script must call initialSearch(); the leading space in
		// the expected fragment means a name that merely ends in initialSearch would not match.
		XData r = client.get(MODULE);
		assertEquals(true, r.getText("//initFunction/javascript").contains(" initialSearch();"));

		// rmOrganisationLink 42 with initialTab contact must produce selectOrgOnLoad with both
		// values quoted, and the tab is echoed back as the initialTab value.
		r = client.get(MODULE, "rmOrganisationLink", "42", "initialTab", "contact");
		assertEquals(true, r.getText("//initFunction/javascript").contains(" selectOrgOnLoad('42', 'contact');"));
		assertEquals("contact", HostClient.value(r, "initialTab"));

		// A tab name the module does not know gives an /error element that names the bad value in
		// parentheses, instead of a page.
		r = client.get(MODULE, "initialTab", "nowhere");
		assertEquals(true, r.getText("/error").contains("refers to an unknown tab (nowhere)"));
	}

	/**
	 * XPath prefix for the organisation list rows: HostClient.data names the orgList_data block,
	 * and the trailing slash leaves only a field to append, as in LIST + "orgName".
	 */
	private static final String LIST = HostClient.data("orgList_data") + "/select/rmOrganisation/";

	/** An organisation of the login's company (""), with its link as key. */
	private static void org(String link, String name) throws Exception
	{
		// The link fills both rm_organisation_link and org_id, so org("O4", ...) gives a row that
		// select and saveEdit can address with the same value O4.
		HostClient.sql("INSERT INTO rm_organisation (rm_organisation_link, company_no, org_id, org_name) VALUES (?, '', ?, ?)", link, link, name);
	}

	/**
	 * Joins the name of the first element under /response with its section and panel attributes by
	 * single spaces, e.g. "panel 1 list" for the search list, or "jsp 1 address" when a tab
	 * answers with a jsp element.
	 */
	private static String shown(XData r)
	{
		return r.getText("name(/response/*[1])") + " " + r.getText("/response/*[1]/@section") + " " + r.getText("/response/*[1]/@panel");
	}

	/** Search lists the login company's organisations, sorted by a column. */
	@Test
	public void searchListsTheCompanysOrganisations() throws Exception
	{
		org("O2b", "O2 Beta");
		org("O2a", "O2 Alpha");
		// This company 9 row also starts with O2, so the count of two below shows the search keeps
		// to the login's company.
		HostClient.sql("INSERT INTO rm_organisation (company_no, org_id, org_name) VALUES ('9', 'O2c', 'O2 Other company')");
		client.get(MODULE);
		// The filter is an empty orgId and orgName "O2 " with its trailing space, which both
		// login-company names start with.
		XData r = client.get(MODULE, "section", "1", "op", "search", "orgId", "", "orgName", "O2 ");
		assertEquals("panel 1 list", shown(r));
		assertEquals(2, r.getNodeList(LIST + "orgName").getLength());
		// Sorting by column 1 puts O2 Alpha first, although O2 Beta was inserted first, so the
		// first orgName row is checked.
		r = client.get(MODULE, "section", "1", "op", "sortByColumn", "columnNo", "1");
		assertEquals("O2 Alpha", r.getText(LIST + "orgName"));
		// searchResult shows the list panel again without new search input, and blank shows the
		// blank1 panel of section 1.
		assertEquals("panel 1 list", shown(client.get(MODULE, "section", "1", "op", "searchResult")));
		assertEquals("panel 1 blank1", shown(client.get(MODULE, "section", "1", "op", "blank")));
	}

	/** Add, then save a new organisation: its link is kept and it is shown for editing. */
	@Test
	public void addSavesANewOrganisation() throws Exception
	{
		client.get(MODULE);
		assertEquals("panel 0 add", shown(client.get(MODULE, "section", "0", "op", "add")));
		// Empty rmOrganisationLink and companyNo mark a new record; the response returns the link
		// the save gave it, which is read next.
		XData r = client.get(MODULE, "section", "0", "op", "save", "rmOrganisationLink", "", "companyNo", "", "orgName", "O3 New", "orgId", "O3");
		assertEquals("panel 0 edit0", shown(r));
		String link = HostClient.value(r, "rmOrganisationLink");
		// The echoed link must match the one in general_data, showing that the saved row is the
		// one shown for editing.
		assertEquals(link, r.getText(HostClient.data("general_data") + "/select/rmOrganisation/rmOrganisationLink"));
		assertEquals("O3 New", r.getText(HostClient.data("general_data") + "/select/rmOrganisation/orgName"));
	}

	/** Select, then each saveEdit saves, for two organisations in one session; other operations show the record, the search or nothing. */
	@Test
	public void selectAndSaveEdit() throws Exception
	{
		org("O4", "O4 Old");
		client.get(MODULE);
		// Select only answers with the blank0 panel; the record itself appears after saveEdit or
		// edit.
		assertEquals("panel 0 blank0", shown(client.get(MODULE, "section", "0", "op", "select", "rmOrganisationLink", "O4")));
		// saveEdit posts the whole record, including link, companyNo and orgId, and answers with
		// edit0 showing the new name.
		XData r = client.get(MODULE, "section", "0", "op", "saveEdit", "rmOrganisationLink", "O4", "orgName", "O4 New", "orgRating", "A",
				"companyNo", "", "orgId", "O4");
		assertEquals("panel 0 edit0", shown(r));
		assertEquals("O4 New", r.getText(HostClient.data("general_data") + "/select/rmOrganisation/orgName"));
		// edit without parameters reloads the organisation selected earlier in this client, so the
		// rating A saved above is read back.
		r = client.get(MODULE, "section", "0", "op", "edit");
		assertEquals("panel 0 edit0", shown(r));
		assertEquals("A", r.getText(HostClient.data("general_data") + "/select/rmOrganisation/orgRating"));
		// A second organisation in the same client: after selecting O4b, saveEdit must show O4b
		// New rather than anything from O4.
		org("O4b", "O4b Old");
		client.get(MODULE, "section", "0", "op", "select", "rmOrganisationLink", "O4b");
		r = client.get(MODULE, "section", "0", "op", "saveEdit", "rmOrganisationLink", "O4b", "orgName", "O4b New", "companyNo", "", "orgId", "O4b");
		assertEquals("O4b New", r.getText(HostClient.data("general_data") + "/select/rmOrganisation/orgName"));
		// searchMode switches section 0 to its search panel, and blank brings back blank0.
		assertEquals("panel 0 search", shown(client.get(MODULE, "section", "0", "op", "searchMode")));
		assertEquals("panel 0 blank0", shown(client.get(MODULE, "section", "0", "op", "blank")));
	}

	/** The general tab shows the organisation; its save changes the record. */
	@Test
	public void generalTabShowsAndSaves() throws Exception
	{
		org("O5", "O5 Old");
		client.get(MODULE);
		client.get(MODULE, "section", "0", "op", "select", "rmOrganisationLink", "O5");
		// The general op of section 1 loads the selected O5 into generalTab_data.
		XData r = client.get(MODULE, "section", "1", "op", "general");
		assertEquals("O5 Old", r.getText(HostClient.data("generalTab_data") + "/select/rmOrganisation/orgName"));
		// The same op with tabOp save writes the posted fields and shows the tab again with the
		// saved name.
		r = client.get(MODULE, "section", "1", "op", "general", "tabOp", "save", "orgId", "O5", "rmOrganisationLink", "O5", "companyNo", "",
				"orgName", "O5 Saved");
		assertEquals("O5 Saved", r.getText(HostClient.data("generalTab_data") + "/select/rmOrganisation/orgName"));
	}

	/** The address tab lists the organisation's OR addresses with their category, once one is selected; subOp=delete removes one. */
	@Test
	public void addressTabListsAndDeletes() throws Exception
	{
		// Owner O6 gets three addresses: O6A1 of type OR with category O6CAT, O6A2 of type OR
		// without a category, and O6A3 of type CT, which the tab must leave out.
		HostClient.sql("INSERT INTO rp_address_type VALUES ('O6CAT', 'O6 Head office')");
		HostClient.sql("INSERT INTO co_address_master (co_address_master_link, address_type, address_cat, owner_string_link) VALUES ('O6A1', 'OR', 'O6CAT', 'O6')");
		HostClient.sql("INSERT INTO co_address_master (co_address_master_link, address_type, owner_string_link) VALUES ('O6A2', 'OR', 'O6')");
		HostClient.sql("INSERT INTO co_address_master (co_address_master_link, address_type, owner_string_link) VALUES ('O6A3', 'CT', 'O6')");
		org("O6", "O6 Org");
		// A start with rmOrganisationLink only schedules selectOrgOnLoad in the page script, so
		// the address tab asked next still reports the link as missing; the select that follows
		// lets the tab find it.
		client.get(MODULE, "rmOrganisationLink", "O6");
		assertEquals(true, client.get(MODULE, "section", "1", "op", "address").getText("/error").contains("Expected value 'rmOrganisationLink'"));
		client.get(MODULE, "section", "0", "op", "select", "rmOrganisationLink", "O6");
		String rows = HostClient.data("addressTab_data") + "/select/Address";
		XData r = client.get(MODULE, "section", "1", "op", "address");
		// The address tab answers with a jsp element rather than a panel, hence "jsp 1 address".
		assertEquals("jsp 1 address", shown(r));
		// Two rows: the CT address is left out, while O6A2 is listed although it has no category.
		assertEquals(2, r.getNodeList(rows).getLength());
		// The category code O6CAT of O6A1 is shown through its rp_address_type description.
		assertEquals("O6 Head office", r.getText(rows + "[coAddressMasterLink='O6A1']/addressCatDesc"));
		// subOp delete names the address and its owner; only O6A2 is left in the list returned
		// afterwards.
		r = client.get(MODULE, "section", "1", "op", "address", "subOp", "delete", "coAddressMasterLink", "O6A1", "ownerStringLink", "O6");
		assertEquals("O6A2", r.getText(rows + "/coAddressMasterLink"));
		assertEquals(1, r.getNodeList(rows).getLength());
	}

	/**
	 * Posts a saveAddress for owner O7 with country NZ and fixed subdivision, post code and phone
	 * texts; city and cityTxt are separate so a caller can send either a city code or free text,
	 * an empty link adds an address and a given one edits it.
	 */
	private XData saveAddress(String link, String street, String city, String cityTxt, String priority) throws Exception
	{
		return client.get(MODULE, "section", "2", "op", "saveAddress", "country", "NZ", "primarySubdivision", "", "primarySubdivisionTxt", "O7 Prov",
				"secondarySubdivision", "", "secondarySubdivisionTxt", "(none)", "city", city, "cityTxt", cityTxt, "streetAddress", street,
				"postCode", "", "postCodeTxt", "7001", "areaCode", "", "areaCodeTxt", "(none)", "telephone1", "07", "addressCat", "",
				"coAddressMasterLink", link, "ownerStringLink", "O7", "priority", priority);
	}

	/**
	 * A new address takes the *Txt texts for an empty city and subdivisions, into its columns and description;
	 * selected, it is edited; saved with priority Y it clears the other addresses' flag.
	 */
	@Test
	public void addressesAreAddedAndEdited() throws Exception
	{
		// The city code O7.CT is what the second save sends as city, with an empty cityTxt.
		HostClient.sql("INSERT INTO co_city (description, hasc) VALUES ('O7 City', 'O7.CT')");
		// An existing address of O7 flagged priority Y, which the later save with priority Y must
		// reset to N.
		HostClient.sql("INSERT INTO co_address_master (co_address_master_link, address_type, owner_string_link, priority) VALUES ('O7P', 'OR', 'O7', 'Y')");
		org("O7", "O7 Org");
		client.get(MODULE);
		client.get(MODULE, "section", "0", "op", "select", "rmOrganisationLink", "O7");
		assertEquals("panel 2 addAddress", shown(client.get(MODULE, "section", "2", "op", "addAddress")));
		// New address: empty link, empty city code and free text O7 Town; the module stays on
		// addAddress after saving.
		assertEquals("panel 2 addAddress", shown(saveAddress("", "7 Main St", "", "O7 Town", "")));
		// The new row is found by its built description: street, town text, primary subdivision
		// text and country, joined by comma and space.
		String link = client.get(MODULE, "section", "1", "op", "address").getText(HostClient.data("addressTab_data")
				+ "/select/Address[description='7 Main St, O7 Town, O7 Prov, NZ']/coAddressMasterLink");
		String row = HostClient.data("addressTab_data") + "/select/coAddressMaster/";
		XData r = client.get(MODULE, "section", "2", "op", "selectAddress", "coAddressMasterLink", link);
		assertEquals("panel 2 editAddress", shown(r));
		// The texts fill the columns of the empty city and primary subdivision, postCodeTxt 7001
		// fills postCode, the "(none)" secondary text leaves that column empty, and type OR is set
		// without being posted.
		assertEquals("O7 Town|O7 Prov||7001|OR|O7", r.getText(row + "city") + "|" + r.getText(row + "primarySubdivision") + "|"
				+ r.getText(row + "secondarySubdivision") + "|" + r.getText(row + "postCode") + "|" + r.getText(row + "addressType") + "|"
				+ r.getText(row + "ownerStringLink"));
		// Saved again with city O7.CT and no cityTxt, the description takes the co_city
		// description O7 City, and the ampersand in the street is kept.
		saveAddress(link, "8 Main & Park St", "O7.CT", "", "Y");
		r = client.get(MODULE, "section", "2", "op", "selectAddress", "coAddressMasterLink", link);
		assertEquals("8 Main & Park St, O7 City, O7 Prov, NZ|Y", r.getText(row + "description") + "|" + r.getText(row + "priority"));
		// O7P loses its priority flag once the other address is saved with Y.
		r = client.get(MODULE, "section", "2", "op", "selectAddress", "coAddressMasterLink", "O7P");
		assertEquals("N", r.getText(row + "priority"));
	}

	/** The contact tab and section 4 list the organisation's contacts, once one is selected; edit and add jump to contact maintenance with it, and back. */
	@Test
	public void contactsListAndJumpToContactMaintenance() throws Exception
	{
		org("O8", "O8 Org");
		HostClient.sql("INSERT INTO co_contact_master (co_contact_master_link, owner_string_link, first_name) VALUES ('O8C', 'O8', 'O8 Ann')");
		// ownerType O8T given at start must still be in the input data when addContact jumps near
		// the end.
		client.get(MODULE, "ownerType", "O8T");
		String missing = "Expected value 'rmOrganisationLink'";
		// Before any select, both the contact tab and the section 4 list report the missing
		// rmOrganisationLink.
		assertEquals(true, client.get(MODULE, "section", "1", "op", "contact").getText("/error").contains(missing)
				&& client.get(MODULE, "section", "4", "op", "list").getText("/error").contains(missing));
		client.get(MODULE, "section", "0", "op", "select", "rmOrganisationLink", "O8");
		String name = HostClient.data("contactTab_data") + "/select/Contact/firstName";
		XData r = client.get(MODULE, "section", "1", "op", "contact");
		// The contact tab answers as a jsp and section 4 as a panel, both listing O8 Ann from
		// contactTab_data.
		assertEquals("jsp 1 contact|O8 Ann", shown(r) + "|" + r.getText(name));
		r = client.get(MODULE, "section", "4", "op", "list");
		assertEquals("panel 4 contact|O8 Ann", shown(r) + "|" + r.getText(name));
		// selectContact jumps to contact maintenance: the response flags jumped, names that
		// module, carries the organisation link, and its script opens contact O8C.
		r = client.get(MODULE, "section", "4", "op", "selectContact", "rmOrganisationLink", "O8", "coContactMasterLink", "O8C");
		assertEquals("true|ralvoNex.contact_maintenance.ContactMaintenanceUIM|O8", r.getText("/response/@jumped") + "|"
				+ r.getText("/response/@module") + "|" + HostClient.value(r, "rmOrganisationLink"));
		assertEquals(true, r.getText("//initFunction/javascript").contains("editContact('','O8C');"));
		// back returns here, and the script selects O8 again on the address tab, not on the
		// contact tab it left from.
		r = client.get("back");
		assertEquals(true, r.getText("//initFunction/javascript").contains(" selectOrgOnLoad('O8', 'address');"));
		// Another client starts with ownerType O8X; the addContact below must still report O8T, so
		// start values are kept per client.
		new HostClient().get(MODULE, "ownerType", "O8X");
		r = client.get(MODULE, "section", "4", "op", "addContact", "rmOrganisationLink", "O8");
		assertEquals(true, r.getText("//initFunction/javascript").contains(" addOrgContact();"));
		assertEquals("O8|O8T", HostClient.value(r, "rmOrganisationLink") + "|" + r.getText("/response/inputData/ownerType"));
	}

	/** The organisation's user accounts (type O, not deleted); add and select jump to user maintenance, and back. */
	@Test
	public void userAccountsListAndJumpToUserMaintenance() throws Exception
	{
		// Three users link to O9: an active type O, a pseudo-deleted type O and a type E; only
		// O9U1 may be listed.
		HostClient.sql("INSERT INTO sys_user_master (user_code, user_type, user_link) VALUES ('O9U1', 'O', 'O9')");
		HostClient.sql("INSERT INTO sys_user_master (user_code, user_type, user_link, fsa_pseudo_delete) VALUES ('O9U2', 'O', 'O9', 'Y')");
		HostClient.sql("INSERT INTO sys_user_master (user_code, user_type, user_link) VALUES ('O9U3', 'E', 'O9')");
		client.get(MODULE);
		// showUserAccount takes the organisation link directly, with no select before it.
		XData r = client.get(MODULE, "section", "3", "op", "showUserAccount", "rmOrganisationLink", "O9");
		assertEquals("panel 3 user|O9U1|1", shown(r) + "|" + r.getText(HostClient.data("user_data") + "/select/sysUserMaster/userCode") + "|"
				+ r.getNodeList(HostClient.data("user_data") + "/select/sysUserMaster").getLength());
		// addUserAccount jumps to user maintenance with defaultType O and defaultUserLink O9, and
		// its script calls addButtonPressed.
		r = client.get(MODULE, "section", "3", "op", "addUserAccount", "rmOrganisationLink", "O9");
		assertEquals("ralvoNex.security.UserMaintUIM|O|O9", r.getText("/response/@module") + "|" + HostClient.value(r, "defaultType") + "|"
				+ HostClient.value(r, "defaultUserLink"));
		assertEquals(true, r.getText("//initFunction/javascript").contains(" addButtonPressed();"));
		// back returns to this module, which selects O9 again on the address tab.
		r = client.get("back");
		assertEquals(true, r.getText("//initFunction/javascript").contains(" selectOrgOnLoad('O9', 'address');"));
		r = client.get(MODULE, "section", "3", "op", "selectUserAccount", "rmOrganisationLink", "O9", "userCode", "O9U1");
		assertEquals(true, r.getText("//initFunction/javascript").contains(" selectUserOnLoad('O9U1');"));
		// A user code with a space and an ampersand reaches inputData unchanged.
		r = client.get(MODULE, "section", "3", "op", "selectUserAccount", "rmOrganisationLink", "O9", "userCode", "O9 R&D");
		assertEquals("O9 R&D", r.getText("/response/inputData/userCode"));
	}
}
