/*
 * Defines how the phinza.V.AddressTypeMap entity is selected for the select framework it extends.
 * It reads a single Address level from co_address_master and joins it to rp_address_type so each
 * address carries its category description. getContext supplies the database context, and
 * initialize registers the entity, level, tables, columns and join in that order. Every column
 * here is given the same camelCase name for both of its mapped names.
 */
package ralvoNex.xpc;

import com.dinaa.data.XData;
import com.dinaa.sql.DatabaseContext;
import com.dinaa.sql.SelectPluggin;
import com.dinaa.xpc.XpcException;
import com.dinaa.xpc.XpcSecurity;

import tooltwist.misc.MiscInternal;

 public class AddressTypeMapSelectPlugin extends SelectPluggin
 {
	/**
	 * Delegates entirely to MiscInternal, so the database used depends only on the security
	 * details passed in.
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
		mapEntity("phinza.V.AddressTypeMap");

		addLevel("Address");
		mapTable("co_address_master", "coAddressMaster", null);
		mapColumn("co_address_master_link", "coAddressMasterLink", "coAddressMasterLink", true, true);
		mapColumn("address_cat", "addressCat", "addressCat", false, true);
		mapColumn("address_type", "addressType", "addressType", false, true);
		mapColumn("description", "description", "description", false, true);
		// The location columns from country through post_code pass false as the last mapColumn
		// flag, where every other column in this mapping passes true.
		mapColumn("country", "country", "country", false, false);
		mapColumn("primary_subdivision", "primarySubdivision", "primarySubdivision", false, false);
		mapColumn("secondary_subdivision", "secondarySubdivision", "secondarySubdivision", false, false);
		mapColumn("city", "city", "city", false, false);
		mapColumn("street_address", "streetAddress", "streetAddress", false, false);
		mapColumn("area_code", "areaCode", "areaCode", false, false);
		mapColumn("post_code", "postCode", "postCode", false, false);
		mapColumn("telephone1", "telephone1", "telephone1", false, true);
		mapColumn("telephone2", "telephone2", "telephone2", false, true);
		mapColumn("fax1", "fax1", "fax1", false, true);
		mapColumn("fax2", "fax2", "fax2", false, true);
		mapColumn("owner_string_link", "ownerStringLink", "ownerStringLink", false, true);

		mapTable("rp_address_type", "rpAddressType", null);
		mapColumn("address_cat_link", "addressCatLink", "addressCatLink", true, true);
		mapColumn("address_cat_desc", "addressCatDesc", "addressCatDesc", false, true);

		// Matches coAddressMaster.addressCat to rpAddressType.addressCatLink using the table and
		// column names registered above, so renaming either mapping means changing this call too.
		addJoin("coAddressMaster", "addressCat", "rpAddressType", "addressCatLink");
	}
}
