/*
 * Drives the company maintenance module over HTTP: the start page, editing company 1, saving, and
 * the multipart logo upload with and without a file. Each test opens the module with a plain get
 * before sending its section requests. The in-memory database is shared for the whole run, so
 * company 1 is upserted instead of inserted, and the other rows use codes unique to one test.
 */
package ralvoNex.company_maint;

import static org.junit.Assert.assertEquals;

import com.dinaa.data.XData;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;

import org.junit.Test;

import ralvoNex.HostClient;

public class CompanyMaintUIMTest
{
	private static final String MODULE = "ralvoNex.company_maint.CompanyMaintUIM";
	/**
	 * Prefix for one column of the selected company row, used as CO + "name".
	 */
	private static final String CO = HostClient.data("co_data") + "/select/coCompany/";
	/**
	 * JUnit creates a new instance for each test method, so each test gets its own client and
	 * session.
	 */
	private final HostClient client = new HostClient();

	/** The page is reported with its own JSP. */
	@Test
	public void startReportsThePageWithItsJsp() throws Exception
	{
		XData r = client.get(MODULE);
		assertEquals("company_maint/coMaint.jsp", r.getText("/response/page/@jsp"));
		assertEquals("edit", r.getText("/response/page/multiPartScreen/section/mode"));
	}

	/** Edit shows company 1. */
	@Test
	public void editShowsCompanyOne() throws Exception
	{
		// MERGE with KEY updates company 1 if an earlier test created it, instead of failing on a
		// duplicate key.
		HostClient.sql("MERGE INTO co_company (company_no, name) KEY (company_no) VALUES ('1', 'K2 Co')");
		client.get(MODULE);
		XData r = client.get(MODULE, "section", "0", "op", "edit");
		assertEquals("edit", r.getText("/response/panel/@panel"));
		assertEquals("multiPartSection.jsp", r.getText("/response/panel/@jsp"));
		assertEquals("K2 Co", r.getText(CO + "name"));
	}

	/** Save updates the company and reselects it. */
	@Test
	public void saveUpdatesOrCreatesTheCompany() throws Exception
	{
		// The save below sends no shortName, so 'O' surviving shows that save updates only the
		// fields it is given. newRecord F shows the row was updated rather than inserted.
		HostClient.sql("INSERT INTO co_company (company_no, name, short_name) VALUES ('K3a', 'Old', 'O')");
		client.get(MODULE);
		XData r = client.get(MODULE, "section", "0", "op", "save", "companyNo", "K3a", "name", "K3 Co");
		assertEquals("K3 Co", r.getText(CO + "name"));
		assertEquals("O", r.getText(CO + "shortName"));
		assertEquals("F", HostClient.value(r, "newRecord"));
	}

	/** The logo upload as the page posts it: multipart fields and, when given, a file part. */
	private XData upload(String fileName) throws Exception
	{
		// Builds the body by hand. Each part is "--boundary", its headers, a blank line, then the
		// value. The body closes with "--boundary--".
		String b = "K4boundary", body = "";
		for (String[] f : new String[][] { { "section", "0" }, { "op", "picture" }, { "subop", "Upload" } })
			body += "--" + b + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n";
		if (fileName != null)
			body += "--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: image/png\r\n\r\nK4 logo\r\n";
		// The POST goes through the same client after this start, so it uses the session that
		// opened the module.
		client.get(MODULE);
		return client.send(HttpRequest.newBuilder(URI.create(HostClient.url(MODULE)))
				.header("Content-Type", "multipart/form-data; boundary=" + b)
				.POST(HttpRequest.BodyPublishers.ofString(body + "--" + b + "--\r\n")).build());
	}

	/** The file is stored, company 1's logo set, and the confirmation module gets its details. */
	@Test
	public void logoUploadStoresTheFileAndJumps() throws Exception
	{
		// The logo is preset to old.png so that a replacement, or no change, can be seen.
		HostClient.sql("MERGE INTO co_company (company_no, logo) KEY (company_no) VALUES ('1', 'old.png')");
		XData r = upload("k4.png");
		assertEquals("tooltwist.misc.ConfirmFileUploadUIM", r.getText("/response/@module"));
		assertEquals("true", r.getText("/response/@jumped"));
		String path = r.getText("/response/inputData/filePath");
		// The stored file sits under target/uploads, the upload directory that HostClient sets.
		// Its content is the part body "K4 logo".
		assertEquals("K4 logo", new String(Files.readAllBytes(new File("target/uploads", path).toPath())));
		assertEquals("File k4.png uploaded", r.getText("/response/inputData/message"));
		assertEquals("image/png", r.getText("/response/inputData/fileType"));
		// "K4 logo" is 7 bytes, which gives the reported size of 7.
		assertEquals("7", r.getText("/response/inputData/fileSize"));
		// After the upload, company 1's logo column holds the path that was reported for the
		// stored file.
		assertEquals(path, client.get(MODULE, "section", "0", "op", "edit").getText(CO + "logo"));
	}

	/** Without a file the logo stays as it was, and the jump still happens. */
	@Test
	public void uploadWithoutFileKeepsTheLogo() throws Exception
	{
		HostClient.sql("MERGE INTO co_company (company_no, logo) KEY (company_no) VALUES ('1', 'old.png')");
		XData r = upload(null);
		assertEquals("tooltwist.misc.ConfirmFileUploadUIM", r.getText("/response/@module"));
		// With no file part, filePath is empty and the company's logo stays old.png.
		assertEquals("", r.getText("/response/inputData/filePath"));
		assertEquals("old.png", client.get(MODULE, "section", "0", "op", "edit").getText(CO + "logo"));
	}
}
