// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.misc;

import com.dinaa.DinaaException;
import com.dinaa.data.XData;
import com.dinaa.misc.AltLang;
import com.dinaa.ui.UiModuleException;
import com.dinaa.ui.UimHelper;
import com.dinaa.ui.UimResult;
import com.dinaa.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tooltwist.host.UimHost;
import tooltwist.repository.DDAttribute;
import tooltwist.repository.DDEntity;
import tooltwist.repository.ToolTwist;

/**
 * A UI module: the host runs init and firstTimeHandler when it starts, then handler for each
 * section request.
 */
public abstract class AjaxUIM
{
	private UimHelper helper;
	private StringBuilder pageDefinition = new StringBuilder();
	private StringBuilder xpcInput = new StringBuilder();

	public void setHelper(UimHelper helper)
	{
		this.helper = helper;
	}

	public UimRegister getRegisteredItems()
	{
		return new UimRegister();
	}

	public boolean init(UimHelper uh) throws DinaaException, ServletException, IOException
	{
		return true;
	}

	public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException, DinaaException
	{
		return forwardToPage(uh.getRequest(), uh.getResponse());
	}

	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData) throws ServletException, IOException, DinaaException
	{
		throw new UiModuleException(getClass().getName() + " has no section " + sectionNo);
	}

	/** The JSP of the page, or null for the standard page. */
	public String getPageJsp(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException, DinaaException
	{
		return null;
	}

	public String getSectionJsp(HttpServletRequest req, HttpServletResponse res, int sectionNo) throws ServletException, IOException, DinaaException
	{
		return null;
	}

	protected void startPageDefinition()
	{
		pageDefinition = new StringBuilder();
	}

	protected void appendPageDefinition(String xml)
	{
		pageDefinition.append(xml);
	}

	/** Stores the page definition as the data set pageDefinition. */
	protected void endPageDefinition(UimHelper uh, UimRegister register) throws DinaaException
	{
		uh.setXml("pageDefinition", new XData(pageDefinition.toString()));
	}

	public UimResult forwardToPage(HttpServletRequest req, HttpServletResponse res)
	{
		return new UimResult("page", -1, null, null, null);
	}

	public UimResult forwardToSection(HttpServletRequest req, HttpServletResponse res, int sectionNo, String panel)
	{
		return new UimResult("panel", sectionNo, panel, null, null);
	}

	/**
	 * Starts another module with inputForward; the host's "back" restarts this one with inputBack.
	 */
	public UimResult jumpForwardToModule(HttpServletRequest req, HttpServletResponse res, UimHelper uh, String uimClass,
			XData inputForward, XData inputBack) throws ServletException, IOException, DinaaException
	{
		return UimHost.jump(req, res, getClass().getName(), uimClass, inputForward, inputBack);
	}

	public DDEntity findEntity(REntity entity) throws DinaaException
	{
		return ToolTwist.findEntity(entity);
	}

	public String getEntityColumnHeading(AltLang lang, DDEntity entity, String attribute)
	{
		return ToolTwist.words(attribute);
	}

	public void xpcInput(String xml)
	{
		xpcInput.append(xml);
	}

	/** Runs the request built with xpcInput. */
	public XData xpc(HttpServletRequest req, HttpServletResponse res, String replyTypes, String dataName) throws DinaaException
	{
		String xml = xpcInput.toString();
		xpcInput = new StringBuilder();
		return xpc(req, res, new XData(xml), replyTypes, dataName);
	}

	public XData xpc(HttpServletRequest req, HttpServletResponse res, XData input, String replyTypes, String dataName) throws DinaaException
	{
		return helper.xpc(input, replyTypes, dataName);
	}

	/**
	 * A definition with one table field named row over the data set: rows named as the entity, a label
	 * column per attribute, the buttons, and a hidden key column per key attribute.
	 */
	public XData listFieldDefinition(HttpServletRequest req, HttpServletResponse res, DDEntity entity, String heading, String dataName,
			ButtonList buttons, boolean sortable) throws DinaaException
	{
		StringBuilder sb = new StringBuilder("<definition><field><type>table</type><name>row</name>");
		sb.append("<heading>" + XData.xmlFmt(heading) + "</heading><sortableColumns>" + (sortable ? "Y" : "N") + "</sortableColumns>");
		sb.append("<tableData>" + XData.xmlFmt(dataName) + "</tableData><rowData>/*/" + entity.getName() + "</rowData>");
		for (DDAttribute a : entity.getAttributes())
			sb.append("<column><name>" + a.getName() + "</name><heading>" + XData.xmlFmt(ToolTwist.words(a.getName()))
					+ "</heading><type>label</type><value>" + a.getName() + "</value></column>");
		for (ButtonList.Button b : buttons.buttons)
			sb.append("<column><name>" + XData.xmlFmt(b.name) + "</name><type>button</type><code>" + b.code + "</code><label>"
					+ XData.xmlFmt(b.label) + "</label><callback>" + XData.xmlFmt(b.callback) + "</callback></column>");
		for (DDAttribute a : entity.getAttributes())
			if (a.isKey())
				sb.append("<column><name>hiddenKey_" + a.getName() + "</name><type>hiddenKey</type><value>" + a.getName() + "</value></column>");
		return new XData(sb.append("</field></definition>").toString());
	}

	/** The entity's companyNo and buildingNo, from the login. */
	public String fixedFieldXmlForUpdate(HttpServletRequest req, HttpServletResponse res, DDEntity entity)
	{
		StringBuilder sb = new StringBuilder();
		XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		for (String name : new String[] { "companyNo", "buildingNo" })
			if (entity.findAttribute(name) != null)
				sb.append("<" + name + ">" + XData.xmlFmt(String.valueOf(security.getValue(name))) + "</" + name + ">\n");
		return sb.toString();
	}

	public String fixedFieldXmlForSearch(HttpServletRequest req, HttpServletResponse res, DDEntity entity)
	{
		return fixedFieldXmlForUpdate(req, res, entity);
	}
}
