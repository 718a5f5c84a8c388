package ralvoNex.company_maint;

import static org.junit.Assert.assertEquals;

import com.dinaa.data.XData;

import org.junit.Test;

import ralvoNex.HostClient;

public class CompanyMaintUIMTest
{
	private static final String MODULE = "ralvoNex.company_maint.CompanyMaintUIM";
	private final HostClient client = new HostClient();

	/** K1: the page is reported with its own JSP. */
	@Test
	public void startReportsThePageWithItsJsp() throws Exception
	{
		XData r = client.get(MODULE);
		assertEquals("company_maint/coMaint.jsp", r.getText("/response/page/@jsp"));
		assertEquals("edit", r.getText("/response/page/multiPartScreen/section/mode"));
	}
}
