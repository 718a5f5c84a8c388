/*
 * Exercises the contact maintenance module across its sections: 0 for add, edit and save; 1 for
 * search, list, delete and addresses; 2 for address add, edit and save; 3 for user accounts. Tests
 * seed rows with SQL, open the module with start or an initialPageMode get, then send section
 * requests through ask. They check the panel named in the XML and the rows read back with one.
 * Each test uses its own code prefix, C2 to C8, because the in-memory database is shared for the
 * run.
 */
package ralvoNex.contact_maintenance;

import static org.junit.Assert.assertEquals;
import static ralvoNex.HostClient.one;

import com.dinaa.data.XData;

import org.junit.Test;

import ralvoNex.HostClient;

public class ContactMaintenanceUIMTest
{
	private static final String MODULE = "ralvoNex.contact_maintenance.ContactMaintenanceUIM";
	private final HostClient client = new HostClient();

	/**
	 * Inserts a contact of company '1' with contact type 'O'. Callers pass null for priority or
	 * the delete flag when the row should have none.
	 */
	private static void contact(String link, String owner, String contactId, String name, String priority, String deleted) throws Exception
	{
		HostClient.sql("INSERT INTO co_contact_master (co_contact_master_link, company_no, contact_type, owner_string_link, contact_id, display_name,"
				+ " priority, fsa_pseudo_delete) VALUES (?, '1', 'O', ?, ?, ?, ?, ?)", link, owner, contactId, name, priority, deleted);
	}

	/**
	 * The name of the panel a response shows.
	 */
	private static String panel(XData r)
	{
		return r.getText("/response/panel/@panel");
	}

	/**
	 * A request without a section, which opens the module in this session.
	 */
	private XData start() throws Exception
	{
		return client.get(MODULE);
	}

	/**
	 * Prepends the section pair to the given name/value pairs. For example, ask("1", "op", "list")
	 * sends section=1&op=list.
	 */
	private XData ask(String section, String... nameValues) throws Exception
	{
		String[] all = new String[nameValues.length + 2];
		all[0] = "section";
		all[1] = section;
		System.arraycopy(nameValues, 0, all, 2, nameValues.length);
		return client.get(MODULE, all);
	}

	/** Search by default; add for an organisation; edit a given contact. */
	@Test
	public void startSearchesAddsOrEdits() throws Exception
	{
		XData r = client.get(MODULE);
		// The default start page searches on load.
		assertEquals(true, r.getText("//initFunction/javascript").contains(" initialSearch();"));

		// Add mode for an organisation calls addOrgContact and sets the organisation link and
		// contact type O as values.
		r = client.get(MODULE, "initialPageMode", "add", "rmOrganisationLink", "7");
		assertEquals(true, r.getText("//initFunction/javascript").contains(" addOrgContact();"));
		assertEquals("7", HostClient.value(r, "rmOrganisationLink"));
		assertEquals("O", HostClient.value(r, "contactType"));

		r = client.get(MODULE, "initialPageMode", "edit", "contactId", "C-1", "coContactMasterLink", "8");
		// Edit mode passes the contact id and the link to editContact in that order.
		assertEquals(true, r.getText("//initFunction/javascript").contains(" editContact('C-1','8');"));
	}

	/** A search that finds nothing, then searchResult lists all; a list of the matching contacts with their organisation, sorted; sortByColumn; searchResult; blank. */
	@Test
	public void searchListsContactsWithTheirOrganisation() throws Exception
	{
		// One organisation owns both contacts. One has the delete flag 'N' and the other NULL, and
		// both are listed, so both count as not deleted.
		HostClient.sql("INSERT INTO rm_organisation (rm_organisation_link, org_name) VALUES ('C2ORG', 'C2 Org')");
		// Ids and names run in opposite orders, C2-B being "C2 Alpha", so sorting by id and
		// sorting by name put different rows first.
		contact("C2B", "C2ORG", "C2-B", "C2 Alpha", null, "N");
		contact("C2A", "C2ORG", "C2-A", "C2 Beta", null, null);
		start();
		// A name that matches nothing gives the noData panel.
		assertEquals("noData", panel(ask("1", "op", "list", "contactId", "", "displayName", "C2 Nobody", "ownerStringLink", "")));
		assertEquals("list", panel(ask("1", "op", "searchResult")));
		XData r = ask("1", "op", "list", "contactId", "C2-", "displayName", "", "ownerStringLink", "");
		assertEquals("list", panel(r));
		String rows = HostClient.data("contactMasterList_data") + "/select/coContactMaster";
		// The list is ordered by contact id, so C2-A comes first. orgName comes from the
		// organisation row that the owner link points to.
		assertEquals("C2-A", r.getText(rows + "[1]/contactId"));
		assertEquals("C2 Org", r.getText(rows + "[1]/orgName"));
		assertEquals(2, r.getNodeList(rows).getLength());

		// sortByColumn sends no new criteria; it reorders the last list, which now puts "C2 Alpha"
		// first.
		r = ask("1", "op", "sortByColumn", "columnNo", "1");
		assertEquals("C2 Alpha", r.getText(rows + "[1]/displayName"));
		assertEquals("list", panel(ask("1", "op", "searchResult")));
		assertEquals("blank1", panel(ask("1", "op", "blank")));
	}

	/** Add for an organisation, then save: the new contact, priority Y as its owner had none, shown to edit. */
	@Test
	public void addSavesANewPriorityContact() throws Exception
	{
		// Opens the module in add mode for the organisation C3ORG, which the add panel then shows
		// as owner.
		client.get(MODULE, "initialPageMode", "add", "rmOrganisationLink", "C3ORG");
		XData r = ask("0", "op", "add");
		assertEquals("add", panel(r));
		assertEquals("C3ORG", r.getText("//attribute[@name='ownerStringLink']"));
		assertEquals("O", r.getText("//attribute[@name='contactType']"));
		assertEquals("1", r.getText("//attribute[@name='companyNo']"));

		// An empty coContactMasterLink makes this save create a contact. No priority is sent, and
		// the result is Y because C3ORG has no other contact with priority.
		r = ask("0", "op", "save", "coContactMasterLink", "", "companyNo", "1", "contactType", "O", "ownerStringLink", "C3ORG",
				"contactId", "C3-A", "displayName", "C3 Ann");
		assertEquals("edit", panel(r));
		String row = HostClient.data("contactMaster_data") + "/select/coContactMaster";
		assertEquals("C3 Ann", r.getText(row + "/displayName"));
		assertEquals("Y", r.getText(row + "/priority"));
		assertEquals("C3ORG", one("SELECT owner_string_link FROM co_contact_master WHERE contact_id = ?", "C3-A"));
	}

	@Test
	public void newContactIsNotPriorityWhenItsOwnerHasOne() throws Exception
	{
		// The owner already has a priority contact, so the new contact saved below gets no
		// priority and its column reads back NULL.
		contact("C3P", "C3OWN", "C3-P", "C3 Prime", "Y", null);
		client.get(MODULE, "initialPageMode", "add", "rmOrganisationLink", "C3OWN");
		ask("0", "op", "add");
		ask("0", "op", "save", "contactType", "O", "ownerStringLink", "C3OWN", "contactId", "C3-Q");
		assertEquals(null, one("SELECT priority FROM co_contact_master WHERE contact_id = ?", "C3-Q"));
	}

	/** From a search start, edit a contact (owner from its record) and save it; a save that fails is an error. */
	@Test
	public void editShowsAndSavesAContact() throws Exception
	{
		contact("C4A", "C4ORG", "C4-A", "C4 Old", null, null);
		start();
		// Only the link is sent; the owner shown comes from the contact's own record.
		XData r = ask("0", "op", "edit", "coContactMasterLink", "C4A");
		assertEquals("edit", panel(r));
		assertEquals("C4ORG", r.getText("//attribute[@name='ownerStringLink']"));
		assertEquals("C4 Old", r.getText(HostClient.data("contactMaster_data") + "/select/coContactMaster/displayName"));

		// This save sends no link, yet row C4A changes, so the module keeps the contact opened by
		// the edit above between requests.
		r = ask("0", "op", "save", "ownerStringLink", "C4ORG", "displayName", "C4 New");
		assertEquals("edit", panel(r));
		assertEquals("C4 New", one("SELECT display_name FROM co_contact_master WHERE co_contact_master_link = ?", "C4A"));
		// "C4 " repeated 40 times is 120 characters, and the save comes back as an /error response
		// instead of a panel.
		r = ask("0", "op", "save", "ownerStringLink", "C4ORG", "displayName", "C4 ".repeat(40));
		assertEquals(true, r.getText("/error").contains("Value too long"));
	}

	@Test
	public void editWithPriorityClearsTheOwnersOtherPriorityContacts() throws Exception
	{
		contact("C4P", "C4OWN", "C4-P", "C4 Prime", "Y", null);
		contact("C4Q", "C4OWN", "C4-Q", "C4 Next", "N", null);
		start();
		ask("0", "op", "edit", "coContactMasterLink", "C4Q");
		// Saving C4Q with priority Y clears C4P, the owner's other priority contact, to N.
		ask("0", "op", "save", "ownerStringLink", "C4OWN", "priority", "Y");
		assertEquals("N", one("SELECT priority FROM co_contact_master WHERE co_contact_master_link = ?", "C4P"));
		assertEquals("Y", one("SELECT priority FROM co_contact_master WHERE co_contact_master_link = ?", "C4Q"));
	}

	/** Delete from the list: flagged deleted, the list again without it. */
	@Test
	public void deleteFlagsTheContactAndListsAgain() throws Exception
	{
		contact("C5A", "C5ORG", "C5-A", "C5 Ann", null, null);
		contact("C5B", "C5ORG", "C5-B", "C5 Bob", null, null);
		start();
		// A list is made first, so the delete has a list to show again.
		ask("1", "op", "list", "contactId", "C5-");
		XData r = ask("1", "op", "delete", "coContactMasterLinkDelete", "C5A");
		assertEquals("list", panel(r));
		// The row is not removed; its fsa_pseudo_delete flag is set to Y.
		assertEquals("Y", one("SELECT fsa_pseudo_delete FROM co_contact_master WHERE co_contact_master_link = ?", "C5A"));
		assertEquals("C5-B", r.getText(HostClient.data("contactMasterList_data") + "/select/coContactMaster/contactId"));
		assertEquals(1, r.getNodeList(HostClient.data("contactMasterList_data") + "/select/coContactMaster").getLength());
	}

	@Test
	public void deletedContactsAreListedOnlyWhenAskedAndNothingFoundIsNoData() throws Exception
	{
		contact("C5D", "C5OWN", "C5-D", "C5 Gone", null, "Y");
		start();
		// A contact flagged Y is left out of a normal search, which therefore gives noData.
		assertEquals("noData", panel(ask("1", "op", "list", "contactId", "C5-D")));
		// ttPseudoDelete=Y asks for deleted contacts too, and the flagged row is found.
		XData r = ask("1", "op", "list", "contactId", "C5-D", "ttPseudoDelete", "Y");
		assertEquals("list", panel(r));
		assertEquals("C5 Gone", r.getText(HostClient.data("contactMasterList_data") + "/select/coContactMaster/displayName"));
	}

	/** The contact's addresses with their category; subOp=delete removes one. */
	@Test
	public void addressesListAndDelete() throws Exception
	{
		// No column list: the values are the code and the description of the address category.
		HostClient.sql("INSERT INTO rp_address_type VALUES ('C6CAT', 'C6 Home')");
		// Two addresses owned by contact C6C in that category.
		for (String link : new String[] { "C6A1", "C6A2" })
			HostClient.sql("INSERT INTO co_address_master (co_address_master_link, address_type, address_cat, owner_string_link)"
					+ " VALUES (?, 'CT', 'C6CAT', 'C6C')", link);
		start();
		XData r = ask("1", "op", "address", "coContactMasterLink", "C6C");
		assertEquals("address", panel(r));
		String rows = HostClient.data("address_data") + "/select/Address";
		assertEquals(2, r.getNodeList(rows).getLength());
		// addressCatDesc is the description of the address's category code.
		assertEquals("C6 Home", r.getText(rows + "[1]/addressCatDesc"));

		// subOp delete removes C6A1 and then lists the contact's remaining addresses.
		r = ask("1", "op", "address", "subOp", "delete", "coAddressMasterLink", "C6A1", "ownerStringLink", "C6C", "coContactMasterLink", "C6C");
		assertEquals("C6A2", r.getText(rows + "/coAddressMasterLink"));
		assertEquals(1, r.getNodeList(rows).getLength());
	}

	/** Add an address (description, priority taken from the others), edit it and save it again. */
	@Test
	public void addressAddEditAndSave() throws Exception
	{
		// The address form sends city=C7H, and the description shows "Seven Town", so the city is
		// found by its hasc code.
		HostClient.sql("INSERT INTO co_city (co_city_link, description, hasc) VALUES ('C7CITY', 'Seven Town', 'C7H')");
		// An existing priority address of the same contact, to check that saving a new priority
		// address clears it.
		HostClient.sql("INSERT INTO co_address_master (co_address_master_link, address_type, owner_string_link, priority) VALUES ('C7OLD', 'CT', 'C7C', 'Y')");
		start();
		assertEquals("addAddress", panel(ask("2", "op", "addAddress")));
		// Name/value pairs: index 5 holds the address link and index 7 the street, which the edit
		// below overwrites.
		String[] address = { "op", "saveAddress", "coContactMasterLink", "C7C", "coAddressMasterLink", "", "streetAddress", "1 C7 St",
				"city", "C7H", "cityTxt", "", "primarySubdivision", "", "primarySubdivisionTxt", "C7 State", "secondarySubdivision", "",
				"secondarySubdivisionTxt", "(none)", "country", "AU", "postCode", "", "postCodeTxt", "7000", "priority", "Y" };
		assertEquals("blank2", panel(ask("2", address)));
		String link = one("SELECT co_address_master_link FROM co_address_master WHERE owner_string_link = ? AND street_address = '1 C7 St'", "C7C");
		// The description joins the street, the city description, the primary subdivision text and
		// the country. The "(none)" secondary subdivision and the post code are left out.
		assertEquals("1 C7 St, Seven Town, C7 State, AU", one("SELECT description FROM co_address_master WHERE co_address_master_link = ?", link));
		// postCode is empty, so the stored post code is the typed postCodeTxt.
		assertEquals("7000", one("SELECT post_code FROM co_address_master WHERE co_address_master_link = ?", link));
		assertEquals("Y", one("SELECT priority FROM co_address_master WHERE co_address_master_link = ?", link));
		// The older address lost its priority when the new priority address was saved.
		assertEquals("N", one("SELECT priority FROM co_address_master WHERE co_address_master_link = ?", "C7OLD"));

		XData r = ask("2", "op", "editAddress", "coAddressMasterLink", link);
		assertEquals("editAddress", panel(r));
		assertEquals("1 C7 St", r.getText(HostClient.data("address_details") + "/select/coAddressMaster/streetAddress"));
		address[5] = link;
		// The & in the street is URL-encoded by HostClient.get and arrives intact.
		address[7] = "2 C7 St & Lane";
		ask("2", address);
		assertEquals("2 C7 St & Lane, Seven Town, C7 State, AU", one("SELECT description FROM co_address_master WHERE co_address_master_link = ?", link));
	}

	/** The contact's user accounts; select or add one jumps to user maintenance, and back returns. */
	@Test
	public void userAccountsShowAndJumpToUserMaintenance() throws Exception
	{
		// A user account linked to contact C8C through user_link and not flagged deleted.
		HostClient.sql("INSERT INTO sys_user_master (user_code, user_type, user_link, fsa_pseudo_delete) VALUES ('C8U', 'T', 'C8C', 'N')");
		start();
		XData r = ask("3", "op", "showUserAccount", "coContactMasterLink", "C8C");
		assertEquals("user", panel(r));
		assertEquals("C8U", r.getText(HostClient.data("user_data") + "/select/sysUserMaster/userCode"));
		// The contact already has an account, so canAdd is empty; the next test shows Y when it
		// has none.
		assertEquals("", r.getText("//attribute[@name='canAdd']"));

		// Selecting an account jumps to user maintenance and passes the userCode as its input.
		r = ask("3", "op", "selectUserAccount", "coContactMasterLink", "C8C", "userCode", "C8U");
		assertEquals("true", r.getText("/response/@jumped"));
		assertEquals("ralvoNex.security.UserMaintUIM", r.getText("/response/@module"));
		assertEquals("C8U", r.getText("/response/inputData/userCode"));
		// back returns to contact maintenance, which reopens the contact through editContact with
		// an empty id and the link C8C.
		r = client.get("back");
		assertEquals(true, r.getText("//initFunction/javascript").contains(" editContact('','C8C');"));

		// addUserAccount jumps to the same module with contactMode=add.
		r = ask("3", "op", "addUserAccount", "coContactMasterLink", "C8C");
		assertEquals("add", r.getText("/response/inputData/contactMode"));
		assertEquals("ralvoNex.security.UserMaintUIM", r.getText("/response/@module"));
	}

	@Test
	public void contactWithoutUserCanAddOne() throws Exception
	{
		start();
		assertEquals("Y", ask("3", "op", "showUserAccount", "coContactMasterLink", "C8NONE").getText("//attribute[@name='canAdd']"));
	}
}
