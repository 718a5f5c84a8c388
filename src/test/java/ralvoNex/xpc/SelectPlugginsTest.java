/*
 * Asks the select plug-ins for contactMaster and contactDisplay directly through Xpc, the way a
 * module asks them, against rows seeded once for the whole class. The rows form one organisation
 * V1, a manager contact VBOSS, a contact VK under it, and an address VA1 of VK with a country and
 * a city, so each join has exactly one row to find.
 */
package ralvoNex.xpc;

import static org.junit.Assert.assertEquals;

import com.dinaa.data.XData;
import com.dinaa.xpc.Xpc;

import org.junit.BeforeClass;
import org.junit.Test;

import ralvoNex.HostClient;
import ralvoNex.basic.PublicSecurityPluggin;

/** The V entities, each asked as a module asks it. */
public class SelectPlugginsTest
{
	/**
	 * Runs once before all tests, so the rows are shared and the tests only read them.
	 */
	@BeforeClass
	public static void rows() throws Exception
	{
		HostClient.sql("INSERT INTO rm_organisation (rm_organisation_link, org_name) VALUES ('V1', 'Vortex')");
		HostClient.sql("INSERT INTO rp_owner_type VALUES ('VO', 'Vendor Org')");
		HostClient.sql("INSERT INTO rp_notify_method VALUES ('VM', 'By mail')");
		HostClient.sql("INSERT INTO co_country_master VALUES ('VZ', 'Vanuatu')");
		HostClient.sql("INSERT INTO co_city (co_city_link, description) VALUES ('VC1', 'Port Vila')");
		HostClient.sql("INSERT INTO co_contact_master (co_contact_master_link, contact_type, owner_string_link, display_name, notify_by)"
				+ " VALUES ('VBOSS', 'VO', 'V1', 'Boss', 'VM')");
		HostClient.sql("INSERT INTO co_contact_master (co_contact_master_link, contact_type, owner_string_link, display_name, notify_by, manager, company_no)"
				+ " VALUES ('VK', 'VO', 'V1', 'Kim', 'VM', 'VBOSS', '1')");
		HostClient.sql("INSERT INTO co_address_master (co_address_master_link, address_type, owner_string_link, street_address, country, city)"
				+ " VALUES ('VA1', 'CT', 'VK', '1 Sea Rd', 'VZ', 'VC1')");
	}

	/**
	 * Logs in a PublicSecurityPluggin with empty credentials and sends one xpc request whose
	 * element is the entity, with the method attribute and the given children.
	 */
	private static XData ask(String entity, String method, String children) throws Exception
	{
		PublicSecurityPluggin login = new PublicSecurityPluggin();
		login.login("", "", "", null);
		return new Xpc(login).op(new XData("<xpc><" + entity + " method='" + method + "'>" + children + "</" + entity + "></xpc>"));
	}

	@Test
	public void contactMasterJoinsTheOrganisationNameOnlyForSelect() throws Exception
	{
		// select joins orgName Vortex through owner V1, while list on the same key returns Kim
		// with no orgName at all.
		XData r = ask("phinza.V.contactMaster", "select", "<coContactMasterLink>VK</coContactMasterLink>");
		assertEquals("Vortex", r.getText("/select/coContactMaster/orgName"));
		r = ask("phinza.V.contactMaster", "list", "<coContactMasterLink>VK</coContactMasterLink>");
		assertEquals("Kim", r.getText("/select/coContactMaster/displayName"));
		assertEquals(0, r.getNodeList("//orgName").getLength());
	}

	@Test
	public void contactDisplayJoinsOwnerTypeNotifyManagerAddressAndNestedContactAddresses() throws Exception
	{
		// One row for VK with its owner type, notify method and manager names plus VA1's street
		// and country name, but no nested ContactAddress unless asked.
		XData r = ask("ralvoNex.V.contactDisplay", "select", "<coContactMasterLink>VK</coContactMasterLink>");
		assertEquals(1, r.getNodeList("/select/contactDisplay").getLength());
		assertEquals("Vendor Org", r.getText("/select/contactDisplay/ownerName01"));
		assertEquals("By mail", r.getText("/select/contactDisplay/notifyDescription"));
		assertEquals("Boss", r.getText("/select/contactDisplay/mgrDisplayName"));
		assertEquals("1 Sea Rd", r.getText("/select/contactDisplay/streetAddress"));
		assertEquals("Vanuatu", r.getText("/select/contactDisplay/countryName"));
		assertEquals(0, r.getNodeList("//ContactAddress").getLength());

		// Naming coAdressMaster01 as linkedEntity nests VK's address with its country and city
		// descriptions.
		r = ask("ralvoNex.V.contactDisplay", "select", "<coContactMasterLink>VK</coContactMasterLink><linkedEntity>coAdressMaster01</linkedEntity>");
		assertEquals(1, r.getNodeList("/select/contactDisplay/ContactAddress").getLength());
		assertEquals("Vanuatu", r.getText("/select/contactDisplay/ContactAddress/empCountryName"));
		assertEquals("Port Vila", r.getText("/select/contactDisplay/ContactAddress/cityDesc"));
	}
}
