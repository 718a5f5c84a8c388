package ralvoNex.contact_maintenance;

import com.dinaa.data.XData;
import com.dinaa.sql.DatabaseContext;
import com.dinaa.sql.SelectPluggin;
import com.dinaa.xpc.XpcException;
import com.dinaa.xpc.XpcSecurity;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tooltwist.misc.MiscInternal;

public class ContactSelectPluggin extends SelectPluggin
{
	
	public boolean checkLinkedEntity(Element elem, String tableEntity) throws XpcException
	{
        NodeList children = elem.getChildNodes();
        for (int k = 0; k < children.getLength(); k++) {
            Node child = children.item(k);
            if (child.getNodeType() == Node.ELEMENT_NODE  &&
            	child.getNodeName().equals("linkedEntity")) {
            	
    			// Concatenate all the children of this node
    			String s = "";
    			NodeList grandChildren = child.getChildNodes();
    			for (int i = 0; i < grandChildren.getLength(); i++) {
    				if (grandChildren.item(i).getNodeType() == Node.TEXT_NODE) {
    					s += grandChildren.item(i).getNodeValue();
    				} else if (grandChildren.item(i).getNodeType() == Node.CDATA_SECTION_NODE)
    					s += grandChildren.item(i).getNodeValue();
    			}
    			if (s.equals(tableEntity)) {
    				return true;
    			}                	
            }
        }
        
		return false;
	}
	
    public DatabaseContext getContext(XpcSecurity securityDetails) throws XpcException
    {
        return MiscInternal.getContextFromSecurity(securityDetails);
    }
    
    public void initialize(XpcSecurity securityDetails, XData inputData) throws XpcException
    {
        // Start describing the select that will be compiled into SQL.
        // First get the root tag, so where we look for branches (rather than leaves)
        Element rootElem = inputData.getRootElement();
        mapEntity("ralvoNex.V.contactDisplay");
        
        // Now describe the first level, which will map to the coCOntactMaster table
        addLevel("contactDisplay");
        mapTable("co_contact_master", "coContactMaster", null);

        mapColumn("co_contact_master_link", "coContactMasterLink", "coContactMasterLink", true, true);
        mapColumn("company_no", "companyNo", "companyNo", true, false); // pseudo hidden
        mapColumn("owner_string_link", "contactOwnerStringLink", "contactOwnerStringLink", true, true);

        mapColumn("contact_id", "contactId", "contactId", true, true);
        mapColumn("first_name", "firstName", "firstName", false, false); // not in response, used for FMT
        mapColumn("last_name", "lastName", "lastName", false, false); // not in response, used for FMT
        mapColumn("middle_name", "middleName", "middleName", false, false); // not in response, used for FMT
        mapColumn("display_name", "displayName", "displayName", false, true);
        mapColumn("job_title", "jobTitle", "jobTitle", false, true);
        mapColumn("comments", "comments", "comments", false, true);
        mapColumn("department", "department", "department", false, true);
                
        mapColumn("manager", "manager", "manager", false, true);
        mapColumn("assistant", "assistant", "assistant", false, true);
        mapColumn("work_mobile", "workMobile", "workMobile", false, true);
        mapColumn("work_phone", "contactWorkPhone", "contactWorkPhone", false, true);
        mapColumn("notify_by", "notifyBy", "notifyBy", false, true);
        
        mapColumn("work_fax", "workFax", "workFax", false, true);
        mapColumn("work_email", "workEmail", "workEmail", false, true);
        mapColumn("home_email", "homeEmail", "homeEmail", false, true);
        mapColumn("mobile_phone", "mobilePhone", "mobilePhone", false, true);
        mapColumn("home_phone", "homePhone", "homePhone", false, true);
        mapColumn("home_fax", "homeFax", "homeFax", false, true);

        mapColumn("contact_type", "contactType", "contactType", true, true);
        mapColumn("co_contact_master_link", "coContactMasterLink", "coContactMasterLink", true, true);
        mapColumn("priority", "priority", "priority", true, true);

        mapColumn("anniv_date", "annivDate", "annivDate", false, true);
        mapColumn("birth_date", "birthDate", "birthDate", false, true);
        mapColumn("picture", "picture", "picture", false, true);
        mapColumn("fsa_pseudo_delete", "ttPseudoDelete", "ttPseudoDelete", false, true);
        mapColumn("spouse", "spouse", "spouse", false, true);
        mapColumn("children", "children", "children", false, true);
        
        // Add the RP_OWNER_TYPE table as a dependent of the select from the CO_CONTACT_MASTER table
        mapTable("rp_owner_type", "rpOwnerType", null);
        mapColumn("owner_code", null, "ownerCode", true, true);
        mapColumn("owner_name", "ownerName01", "ownerName", false, true); 
        addJoin("coContactMaster", "contactType", "rpOwnerType", "ownerCode");                             
        
        // Add the RP_NOTIFY_METHOD table as a dependent of the select from the CO_CONTACT_MASTER table
        mapTable("rp_notify_method", "rpNotifyMethod03", null);
        mapColumn("notify_method", null, "notifyMethod", true, true);
        mapColumn("description", "notifyDescription", "description", false, true); // Short Description
        addJoin("coContactMaster", "notifyBy", "rpNotifyMethod03", "notifyMethod");
        
        // Add the CO_CONTACT_MASTER table (and the join) as a dependent of the select from the
        // CO_CONTACT_MASTER table. Here we rename the link column from coContactMasterLink to
        // mgrCoContactLink to prevent a conflict.
        mapTable("co_contact_master", "coContactManager", null);
        mapColumn("company_no", "mgrCompanyNo", "mgrCompanyNo", true, false); // psuedo hidden
        mapColumn("co_contact_master_link", "mgrCoContactLink", "mgrCoContactLink", true, true);
        mapColumn("contact_id", "mgrContactId", "mgrContactId", true, true);
        mapColumn("display_name", "mgrDisplayName", "mgrDisplayName", false, true);
        addJoin("coContactMaster", "manager", "coContactManager", "mgrCoContactLink");

        // Add the CO_ADDRESS_MASTER table as a dependent of the select from the
        // CO_CONTACT_MASTER table
        mapTable("co_address_master", "coAdressMaster", null);
        mapColumn("co_address_master_link", "coAddressMasterLink", "coAddressMasterLink", true, true);                                            
        mapColumn("owner_string_link", null, "addressOwnerStringLink", true, false);
        addJoin("coContactMaster", "coContactMasterLink", "coAdressMaster", "addressOwnerStringLink");
        mapColumn("telephone1", "telephone1", "telephone1", false, true);
        mapColumn("telephone2", "telephone2", "telephone2", false, true);
        mapColumn("street_address", "streetAddress", "streetAddress", false, true);
        mapColumn("country", null, "country", false, true);
        mapColumn("city", "city", "city", false, true);
        mapColumn("post_code", "postCode", "postCode", false, true);
        
        // Add the CO_COUNTRY_MASTER table as a dependent of the select from the
        // CO_ADDRESS_MASTER table
        mapTable("co_country_master", "coCountryMaster", null);
        mapColumn("country_code", "countryCode", "countryCode", true, true);                         
        mapColumn("country_name", "countryName", "countryName", false, true);
        addJoin("coAdressMaster", "country", "coCountryMaster", "countryCode");
        
        // The second level (mapped from CO_ADRESS_MASTER table)
        // This is getting email, web, and phone details from the co_address_master table (instance 01)
        if (checkLinkedEntity(rootElem, "coAdressMaster01")) {
	        addLevel("ContactAddress");
	        mapTable("co_address_master", "coAdressMaster01", null);
	        mapColumn("co_address_master_link", "coAddressMasterLink", "coAddressMasterLink", true, true);                                   
	        mapColumn("owner_string_link", "ownerStringLink", "ownerStringLink", true, true);
	        mapColumn("telephone1", "telephone1", "telephone1", false, true);
	        mapColumn("telephone2", "telephone2", "telephone2", false, true);
	        mapColumn("fax1", "fax1", "fax1", false, true);
	        mapColumn("fax2", "fax2", "fax2", false, true);	        
	        mapColumn("url", "url", "url", false, true);
	        mapColumn("country", null, "country", false, true);
	        mapColumn("city", "city", "city", false, true);
	        mapColumn("area_code", "areaCode", "areaCode", false, true);
	        mapColumn("post_code", "postCode", "postCode", false, true);
	        mapColumn("description", "description", "description", false, true);
	        mapColumn("priority", "priority", "priority", false, true);
	        mapColumn("address_type", "addressType", "addressType", false, true);
	        addJoin("coAdressMaster01", "addressType", "CT"); // Only want CT address type
	        addJoin("coContactMaster", "coContactMasterLink", "coAdressMaster01", "ownerStringLink");
	        	        
	        // Country of the address (mapped from CO_COUNTRY_MASTER table)
	        mapTable("co_country_master", "coCountryMaster01", null);
	        mapColumn("country_code", "empCountryCode", "empCountryCode", true, true);                         
	        mapColumn("country_name", "empCountryName", "empCountryName", false, true);
	        addJoin("coAdressMaster01", "country", "coCountryMaster01", "empCountryCode");
	        	        
	        mapTable("co_city", "coCity", null);
	        mapColumn("co_city_link", "coCityLink", "coCityLink", true, true);                                    
	        mapColumn("city_code", "cityCode", "cityCode", false, true);
	        mapColumn("description", "cityDesc", "cityDesc", false, true);
	        addJoin("coAdressMaster01", "city", "coCity", "coCityLink");
        }
    }


 
}
