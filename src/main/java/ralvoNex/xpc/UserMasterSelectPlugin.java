/*
 * Maps one selectable entity onto the user master table, joined to the employee table so that each
 * user row also carries the linked employee's status. getContext takes the database context from
 * the caller's security details. initialize builds the mapping in steps: the entity name, a level,
 * the user table with its columns, then the employee table with its columns, and finally the join
 * between the two tables.
 */
package ralvoNex.xpc;

import com.dinaa.data.XData;
import com.dinaa.sql.DatabaseContext;
import com.dinaa.sql.SelectPluggin;
import com.dinaa.xpc.XpcException;
import com.dinaa.xpc.XpcSecurity;

import tooltwist.misc.MiscInternal;

 public class UserMasterSelectPlugin extends SelectPluggin
 {
	public DatabaseContext getContext(XpcSecurity securityDetails)
			throws XpcException
	{
		return MiscInternal.getContextFromSecurity(securityDetails);
	}

	public void initialize( XpcSecurity securityDetails, XData inputData ) throws XpcException
	{
		// --------------------------------------------------------
		// fullDetails: the users, with the status of the employee a user is linked to
		// --------------------------------------------------------
		mapEntity("phinza.V.userMaster");

		addLevel("sysUserMaster");
		mapTable("sys_user_master", "sysUserMaster", null);
		mapColumn("user_code", "userCode", "userCode", true, true);
		mapColumn("company_no", "companyNo", "companyNo", false, true);
		mapColumn("fullname", "fullname", "fullname", false, true);
		mapColumn("user_type", "userType", "userType", false, true);
		mapColumn("user_link", "userLink", "userLink", false, true);
		mapColumn("password", "password", "password", false, true);
		mapColumn("notes", "notes", "notes", false, true);
		mapColumn("administrator", "administrator", "administrator", false, true);
		mapColumn("system", "system", "system", false, true);
		mapColumn("language", "language", "language", false, true);
		mapColumn("appearance", "appearance", "appearance", false, true);
		mapColumn("initial_menu", "initialMenu", "initialMenu", false, true);
		// The table column fsa_pseudo_delete is exposed under the different name ttPseudoDelete.
		mapColumn("fsa_pseudo_delete", "ttPseudoDelete", "ttPseudoDelete", false, true);

		// Joined table for the employee the user is linked to
		mapTable("co_employee", "coEmployee", null);
		// Unlike the other columns, the link column passes null as its second name and false as
		// its last flag; it is the target that addJoin names below.
		mapColumn("co_employee_link", null, "coEmployeeLink", true, false);
		mapColumn("employee_status", "employeeStatus", "employeeStatus", false, true);
		// The join uses the mapped names, not the table columns: the userLink of sysUserMaster is
		// matched against the coEmployeeLink of coEmployee.
		addJoin("sysUserMaster", "userLink", "coEmployee", "coEmployeeLink");
	}
}
