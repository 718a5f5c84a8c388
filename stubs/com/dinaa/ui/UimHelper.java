// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package com.dinaa.ui;

import com.dinaa.DinaaException;
import com.dinaa.data.XData;
import com.dinaa.misc.AltLang;
import com.dinaa.xpc.Xpc;
import com.dinaa.xpc.XpcSecurity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tooltwist.misc.AjaxUIM;
import tooltwist.misc.REntity;
import tooltwist.misc.RPanel;
import tooltwist.misc.TtConfig;
import tooltwist.repository.DDEntity;
import tooltwist.repository.ToolTwist;

/**
 * A running module's state in the session: its input data, values and data sets (section
 * definitions are kept as section<N>_<panel>_fieldDefinition), and the current request.
 */
public class UimHelper
{
	private final AjaxUIM uim;
	private final XData input;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private final Map<String, XData> xml = new LinkedHashMap<String, XData>();
	private HttpServletRequest request;
	private HttpServletResponse response;

	public UimHelper(AjaxUIM uim, XData input)
	{
		this.uim = uim;
		this.input = input;
	}

	public void setRequest(HttpServletRequest request, HttpServletResponse response)
	{
		this.request = request;
		this.response = response;
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	public HttpServletResponse getResponse()
	{
		return response;
	}

	public AjaxUIM getUim()
	{
		return uim;
	}

	public AltLang getLang()
	{
		return new AltLang(request, response, "phinza");
	}

	public TtConfig getApplication()
	{
		return new TtConfig();
	}

	public XpcSecurity getSecurity()
	{
		return XpcSecurity.getSecurityFromSession(request, response, "phinza");
	}

	public XData getInputData()
	{
		return input;
	}

	/** A value of the module's input data, or "" when it has none. */
	public String getInput(String xpath)
	{
		return input.getText(xpath);
	}

	public String getRequestValue(String name)
	{
		return request.getParameter(name);
	}

	public String getRequestParameter(String name)
	{
		return request.getParameter(name);
	}

	public String servletUrl()
	{
		return request.getRequestURI();
	}

	public void setValue(String name, Object value)
	{
		values.put(name, value);
	}

	public Object getValue(String name)
	{
		return values.get(name);
	}

	/** A value as text, or "" when it is not set. */
	public String getString(String name)
	{
		Object value = values.get(name);
		return value == null ? "" : value.toString();
	}

	/** A text in the user's language: no translations ship, so the text as written. */
	public String getString(String text, Object[] params)
	{
		return text;
	}

	public void removeValue(String name)
	{
		values.remove(name);
	}

	public Map<String, Object> getValues()
	{
		return values;
	}

	public void setXml(String name, XData data)
	{
		xml.put(name, data);
	}

	/** A data set, or null. */
	public XData getXml(String name, int scope)
	{
		return xml.get(name);
	}

	public Map<String, XData> getDataSets()
	{
		return xml;
	}

	private static String definitionName(String section, RPanel panel)
	{
		return section + "_" + panel.getName() + "_fieldDefinition";
	}

	public void setSectionDefinition(String section, RPanel panel, tooltwist.misc.XmlSectionDefinition definition) throws DinaaException
	{
		setXml(definitionName(section, panel), definition.getDefinition());
	}

	public void setSectionDefinition(int sectionNo, RPanel panel, tooltwist.misc.XmlSectionDefinition definition) throws DinaaException
	{
		setSectionDefinition("section" + sectionNo, panel, definition);
	}

	public void setSectionDefinition(int sectionNo, RPanel panel, XData definition)
	{
		setXml(definitionName("section" + sectionNo, panel), definition);
	}

	public XData getSectionDefinition(String section, RPanel panel)
	{
		return xml.get(definitionName(section, panel));
	}

	public XData getSectionDefinition(int sectionNo, RPanel panel)
	{
		return getSectionDefinition("section" + sectionNo, panel);
	}

	public DDEntity findEntity(REntity entity) throws DinaaException
	{
		return ToolTwist.findEntity(entity);
	}

	public String getEntityColumnHeading(DDEntity entity, String attribute)
	{
		return ToolTwist.words(attribute);
	}

	public UimResult forwardToPanel(String section, RPanel panel)
	{
		return new UimResult("panel", Integer.parseInt(section.replace("section", "")), panel.getName(), null, null);
	}

	public UimResult forwardToPanel(int sectionNo, RPanel panel)
	{
		return forwardToPanel("section" + sectionNo, panel);
	}

	public Xpc getXpc()
	{
		return new Xpc(getSecurity());
	}

	public XData xpc(XData request, String replyTypes, String dataName) throws DinaaException
	{
		Xpc xpc = getXpc();
		xpc.input(request.getXml());
		return xpc.run(this, replyTypes, dataName);
	}

	private static List<Element> fields(XData definition)
	{
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = definition.getNodeList("/*/field[name]");
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	private static String child(Element elem, String name)
	{
		NodeList list = elem.getElementsByTagName(name);
		return list.getLength() == 0 ? null : list.item(0).getTextContent();
	}

	/**
	 * <saveAs>value</saveAs> for each field with saveAs whose request parameter (the field's name)
	 * is present and whose saveAs names an attribute of the entity.
	 */
	public String xmlUpdateFromReply(DDEntity entity, XData definition)
	{
		StringBuilder sb = new StringBuilder();
		for (Element field : fields(definition)) {
			String saveAs = child(field, "saveAs");
			String value = request.getParameter(child(field, "name"));
			if (saveAs != null && value != null && (entity == null || entity.findAttribute(saveAs) != null))
				sb.append("<" + saveAs + ">" + XData.xmlFmt(value) + "</" + saveAs + ">\n");
		}
		return sb.toString();
	}

	/** <name op="like">%value%</name> for each field with a value (that the entity has). */
	public String xmlSearchFromReply(DDEntity entity, XData definition, int sectionNo)
	{
		StringBuilder sb = new StringBuilder();
		for (Element field : fields(definition)) {
			String name = child(field, "name");
			String value = request.getParameter(name);
			if (value != null && !value.equals("") && (entity == null || entity.findAttribute(name) != null))
				sb.append("<" + name + " op=\"like\">" + XData.xmlFmt("%" + value + "%") + "</" + name + ">\n");
		}
		return sb.toString();
	}

	public void sortXmlTable(String section, RPanel panel, String table, int columnNo)
	{
		sort(section, panel, table, columnNo, null);
	}

	public void sortXmlTable(int sectionNo, RPanel panel, String table, int columnNo)
	{
		sort("section" + sectionNo, panel, table, columnNo, null);
	}

	public void sortXmlTable(int sectionNo, RPanel panel, String table, String column)
	{
		sort("section" + sectionNo, panel, table, -1, column);
	}

	/**
	 * Sorts the rows of the table field's data set by a column: its number (from 0) or the name
	 * of its value.
	 */
	private void sort(String section, RPanel panel, String table, int columnNo, String columnName)
	{
		XData definition = getSectionDefinition(section, panel);
		if (definition == null)
			return;
		Node field = definition.getNode("//field[name='" + table + "']", 0);
		if (field == null)
			return;
		XData data = xml.get(child((Element) field, "tableData").trim());
		NodeList columns = ((Element) field).getElementsByTagName("column");
		String value = null;
		for (int i = 0; i < columns.getLength(); i++) {
			Element column = (Element) columns.item(i);
			if (i == columnNo || column.getElementsByTagName("value").getLength() > 0 && child(column, "value").trim().equals(columnName))
				value = child(column, "value");
		}
		if (data == null || value == null)
			return;
		final String valueName = value.trim();
		NodeList nodes = data.getNodeList(child((Element) field, "rowData").trim());
		List<Element> rows = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++)
			rows.add((Element) nodes.item(i));
		rows.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(tooltwist.misc.TooltwistUtils.nvl(child(a, valueName)), tooltwist.misc.TooltwistUtils.nvl(child(b, valueName))));
		for (Element row : rows)
			row.getParentNode().appendChild(row);
	}
}
