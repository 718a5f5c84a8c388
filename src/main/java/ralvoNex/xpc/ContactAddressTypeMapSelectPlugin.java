/*
 * Defines how phinza.V.ContactAddressTypeMap is selected. It is a slimmer Address level that reads
 * only the link, category, type, description, first telephone and owner link columns from
 * co_address_master. These are joined to rp_address_type for the category description, with the
 * database context taken from the caller's security details.
 */
package ralvoNex.xpc;

import com.dinaa.data.XData;
import com.dinaa.sql.DatabaseContext;
import com.dinaa.sql.SelectPluggin;
import com.dinaa.xpc.XpcException;
import com.dinaa.xpc.XpcSecurity;

import tooltwist.misc.MiscInternal;

 public class ContactAddressTypeMapSelectPlugin extends SelectPluggin
 {
	/**
	 * The database context comes straight from the caller's security details via MiscInternal.
	 */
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
		mapEntity("phinza.V.ContactAddressTypeMap");

		addLevel("Address");
		mapTable("co_address_master", "coAddressMaster", null);
		mapColumn("co_address_master_link", "coAddressMasterLink", "coAddressMasterLink", true, true);
		mapColumn("address_cat", "addressCat", "addressCat", false, true);
		mapColumn("address_type", "addressType", "addressType", false, true);
		mapColumn("description", "description", "description", false, true);
		mapColumn("telephone1", "telephone1", "telephone1", false, true);
		mapColumn("owner_string_link", "ownerStringLink", "ownerStringLink", false, true);

		mapTable("rp_address_type", "rpAddressType", null);
		mapColumn("address_cat_link", "addressCatLink", "addressCatLink", true, true);
		mapColumn("address_cat_desc", "addressCatDesc", "addressCatDesc", false, true);

		// Pairs each address's addressCat with rpAddressType.addressCatLink; both sides use the
		// names given to mapTable and mapColumn above.
		addJoin("coAddressMaster", "addressCat", "rpAddressType", "addressCatLink");
	}
}
