/*
 * Defines how the phinza.V.orgContactMaster entity is selected. It uses a single Contact level
 * over co_contact_master with name, job title, work phone, priority, owner link and company number
 * columns, and no joins. getContext takes the database context from the caller's security details.
 */
package ralvoNex.xpc;

import com.dinaa.data.XData;
import com.dinaa.sql.DatabaseContext;
import com.dinaa.sql.SelectPluggin;
import com.dinaa.xpc.XpcException;
import com.dinaa.xpc.XpcSecurity;

import tooltwist.misc.MiscInternal;

 public class OrgContactSelectPlugin extends SelectPluggin
 {
	public DatabaseContext getContext(XpcSecurity securityDetails)
			throws XpcException
	{
		return MiscInternal.getContextFromSecurity(securityDetails);
	}

	public void initialize( XpcSecurity securityDetails, XData inputData ) throws XpcException
	{
		// --------------------------------------------------------
		// select
		// --------------------------------------------------------
		mapEntity("phinza.V.orgContactMaster");

		addLevel("Contact");
		mapTable("co_contact_master", "coContactMaster", null);
		mapColumn("co_contact_master_link", "coContactMasterLink", "coContactMasterLink", true, true);
		mapColumn("first_name", "firstName", "firstName", false, true);
		mapColumn("middle_name", "middleName", "middleName", false, true);
		mapColumn("last_name", "lastName", "lastName", false, true);
		mapColumn("job_title", "jobTitle", "jobTitle", false, true);
		mapColumn("work_phone", "workPhone", "workPhone", false, true);
		mapColumn("priority", "priority", "priority", false, true);
		// As in the contact master select, fsa_pseudo_delete is exposed as ttPseudoDelete;
		// co_contact_master_link is the only column here passing true as the first mapColumn flag.
		mapColumn("fsa_pseudo_delete", "ttPseudoDelete", "ttPseudoDelete", false, true);
		mapColumn("owner_string_link", "ownerStringLink", "ownerStringLink", false, true);
		mapColumn("company_no", "companyNo", "companyNo", false, true);
	}
}
