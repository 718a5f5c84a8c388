package ralvoNex.basic;

import com.dinaa.xpc.XpcException;
import com.dinaa.xpc.XpcSecurityException;
import com.dinaa.xpc.XpcSecurityPlugginParameter;
import com.dinaa.xpc.backend.XpcSecurityImpl;

public class PublicSecurityPluggin extends XpcSecurityImpl
{
    public PublicSecurityPluggin() throws XpcException
    {
    }
    
    public boolean login(String userType, String userName, String password, XpcSecurityPlugginParameter details)
    	throws XpcSecurityException, XpcException
    {
        setValue("temporaryLogin", "yes");
        setValue("userName", "Temporary Login");
        setValue("fullName", "Temporary User");
        setValue("userType", "phinza");
        setValue("companyNo", "");
        setValue("buildingNo", "");
        setValue("coCustomerMasterLink", "");
        setValue("customerName", "Temporary Login");
        setValue("userMenu", "temporaryMenu");
        
        // With a temporary login, just about anything goes
        setUserPreference("language", "EN");
        setUserPreference("lineSpeed", "L");
        return true;
    }
    
    public boolean mayAccessEntity(String entityName, String operation)
    {
    	// With a temporary login everything is accessible
        return true;
    }
    
    public boolean mayAccessModule(String name)
    {
    	// With a temporary login everything is accessible
        return true;
    }
    
    public boolean hasRole(String role)
    {
    	// With a temporary login we have no roles assigned
    	return false;
    }
}
