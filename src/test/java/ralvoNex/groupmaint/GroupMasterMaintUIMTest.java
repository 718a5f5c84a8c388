package ralvoNex.groupmaint;

import static org.junit.Assert.assertEquals;

import com.dinaa.data.XData;

import org.junit.Test;

import ralvoNex.HostClient;

public class GroupMasterMaintUIMTest
{
	private static final String MODULE = "ralvoNex.groupmaint.GroupMasterMaintUIM";
	private final HostClient client = new HostClient();

	/** G1: the page, which searches on load. */
	@Test
	public void startShowsThePageThatSearchesOnLoad() throws Exception
	{
		XData r = client.get(MODULE);
		assertEquals("search", r.getText("/response/page/multiPartScreen/section[1]/initialMode"));
		assertEquals(true, r.getText("//initFunction/javascript").contains("searchButtonPressed();"));
	}
}
