// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.misc;

import com.dinaa.DinaaException;
import com.dinaa.data.XData;

/**
 * Builds a section definition, <definition> with a <field> per startField and any XML appended.
 * Field display types and function codes are numeric codes.
 */
public class XmlSectionDefinition
{
	private final StringBuilder xml = new StringBuilder();
	private boolean fieldOpen = false;

	public void startField(String name, int displayType)
	{
		endField();
		xml.append("<field>\n<name>" + XData.xmlFmt(name) + "</name>\n<type>" + displayType + "</type>\n");
		fieldOpen = true;
	}

	public void addFunction(String name, int functionCode, int param, String javascript)
	{
		xml.append("<function>\n<name>" + XData.xmlFmt(name) + "</name>\n<code>" + functionCode + "</code>\n<param>" + param + "</param>\n");
		if (javascript != null)
			xml.append("<javascript>" + XData.xmlFmt(javascript) + "</javascript>\n");
		xml.append("</function>\n");
	}

	/** The attribute the field's value is saved as. */
	public void saveAs(String name)
	{
		xml.append("<saveAs>" + XData.xmlFmt(name) + "</saveAs>\n");
	}

	/** Finishes the definition. */
	public void saveAs()
	{
		endField();
	}

	public void endField()
	{
		if (fieldOpen)
			xml.append("</field>\n");
		fieldOpen = false;
	}

	public void appendSectionXml(String sectionXml)
	{
		endField();
		xml.append(sectionXml);
	}

	public XData getDefinition() throws DinaaException
	{
		endField();
		return new XData("<definition>\n" + xml + "</definition>");
	}
}
