// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.misc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

public class ImageUtils
{
	/**
	 * Saves the request's uploaded file as folder/name(.extension) under the upload folder
	 * (setting uploadDir, default uploads). Returns its relative path ("" when no file came), a
	 * message, its content type and its size.
	 */
	public static Vector<String> doImageUpload(HttpServletRequest req, HttpServletResponse res, String folder, String name)
		throws ServletException, IOException
	{
		Vector<String> result = new Vector<String>();
		Part file = null;
		if (req.getContentType() != null && req.getContentType().startsWith("multipart/"))
			for (Part part : req.getParts())
				if (part.getSubmittedFileName() != null && !part.getSubmittedFileName().equals("") && file == null)
					file = part;
		if (file == null) {
			result.add("");
			result.add("No file was uploaded");
			result.add("");
			result.add("0");
			return result;
		}
		String submitted = file.getSubmittedFileName();
		String relativePath = folder + "/" + name + (submitted.contains(".") ? submitted.substring(submitted.lastIndexOf('.')) : "");
		File target = new File(TtConfig.getSetting("uploadDir", "uploads"), relativePath);
		target.getParentFile().mkdirs();
		try (InputStream in = file.getInputStream()) {
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		result.add(relativePath);
		result.add("File " + submitted + " uploaded");
		result.add(file.getContentType() == null ? "" : file.getContentType());
		result.add(String.valueOf(file.getSize()));
		return result;
	}
}
