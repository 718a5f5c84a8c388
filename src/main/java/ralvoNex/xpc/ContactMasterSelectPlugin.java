/*
 * Defines how the phinza.V.contactMaster entity is selected from co_contact_master, with one level
 * holding the contact's link, type, owner links, phone, email, personal and name columns. Whether
 * organisation data is added depends on the request. initialize reads the method attribute from
 * the input's root element and, only for the exact value select, maps rm_organisation and joins it
 * on the contact's owner string link. getContext gives the database context from the caller's
 * security details.
 */
package ralvoNex.xpc;

import com.dinaa.data.XData;
import com.dinaa.sql.DatabaseContext;
import com.dinaa.sql.SelectPluggin;
import com.dinaa.xpc.XpcException;
import com.dinaa.xpc.XpcSecurity;

import tooltwist.misc.MiscInternal;

 public class ContactMasterSelectPlugin extends SelectPluggin
 {
	public DatabaseContext getContext(XpcSecurity securityDetails)
			throws XpcException
	{
		return MiscInternal.getContextFromSecurity(securityDetails);
	}

	public void initialize( XpcSecurity securityDetails, XData inputData ) throws XpcException
	{
		// Read before any mapping so the decision below can be made; a null result is covered by
		// the null check there.
		String method = inputData.getRootElement().getAttribute("method");

		// --------------------------------------------------------
		// select
		// --------------------------------------------------------
		mapEntity("phinza.V.contactMaster");

		addLevel("coContactMaster");
		mapTable("co_contact_master", "coContactMaster", null);
		mapColumn("co_contact_master_link", "coContactMasterLink", "coContactMasterLink", true, true);
		// contact_type and, further down, department pass true as the first mapColumn flag, as the
		// link column does; every other co_contact_master column passes false.
		mapColumn("contact_type", "contactType", "contactType", true, true);
		mapColumn("owner_long_link", "ownerLongLink", "ownerLongLink", false, true);
		mapColumn("owner_string_link", "ownerStringLink", "ownerStringLink", false, true);
		mapColumn("priority", "priority", "priority", false, true);
		mapColumn("work_mobile", "workMobile", "workMobile", false, true);
		mapColumn("work_phone", "workPhone", "workPhone", false, true);
		mapColumn("work_fax", "workFax", "workFax", false, true);
		mapColumn("work_email", "workEmail", "workEmail", false, true);
		mapColumn("home_email", "homeEmail", "homeEmail", false, true);
		mapColumn("mobile_phone", "mobilePhone", "mobilePhone", false, true);
		mapColumn("home_phone", "homePhone", "homePhone", false, true);
		mapColumn("home_fax", "homeFax", "homeFax", false, true);
		mapColumn("job_title", "jobTitle", "jobTitle", false, true);
		mapColumn("department", "department", "department", true, true);
		mapColumn("manager", "manager", "manager", false, true);
		mapColumn("assistant", "assistant", "assistant", false, true);
		mapColumn("children", "children", "children", false, true);
		mapColumn("spouse", "spouse", "spouse", false, true);
		mapColumn("anniv_date", "annivDate", "annivDate", false, true);
		mapColumn("birth_date", "birthDate", "birthDate", false, true);
		mapColumn("comments", "comments", "comments", false, true);
		mapColumn("notify_by", "notifyBy", "notifyBy", false, true);
		mapColumn("company_no", "companyNo", "companyNo", false, true);
		mapColumn("contact_id", "contactId", "contactId", false, true);
		mapColumn("first_name", "firstName", "firstName", false, true);
		mapColumn("last_name", "lastName", "lastName", false, true);
		mapColumn("middle_name", "middleName", "middleName", false, true);
		mapColumn("display_name", "displayName", "displayName", false, true);
		// The database column fsa_pseudo_delete is exposed under the different name
		// ttPseudoDelete.
		mapColumn("fsa_pseudo_delete", "ttPseudoDelete", "ttPseudoDelete", false, true);

		// String.equals is case-sensitive, so method="select" adds the organisation join, while
		// "SELECT", any other value or a null attribute leaves only the co_contact_master columns.
		if (method != null && method.equals("select")) {
			// Joined table for organisation
			mapTable("rm_organisation", "rmOrganisation", null);
			mapColumn("rm_organisation_link", "rmOrganisationLink", "rmOrganisationLink", true, true);
			mapColumn("org_name", "orgName", "orgName", false, true);
			// Links coContactMaster.ownerStringLink to rmOrganisation.rmOrganisationLink, which is
			// how orgName is matched to a contact.
			addJoin("coContactMaster", "ownerStringLink", "rmOrganisation", "rmOrganisationLink");
		}
	}
}
