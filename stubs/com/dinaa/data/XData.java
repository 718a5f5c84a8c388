// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package com.dinaa.data;

import com.dinaa.DinaaException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XML document (DOM) read with XPath. Relative paths are read from the root element.
 */
public class XData
{
	private Document document;

	public XData()
	{
		document = newDocument();
	}

	/** Parses the text as XML or, when it is not XML, reads it as the path of a file. */
	public XData(String xml) throws DinaaException
	{
		String text = xml == null ? "" : xml.trim();
		try {
			if (text.equals(""))
				document = newDocument();
			else if (text.startsWith("<"))
				document = parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
			else
				try (InputStream in = new FileInputStream(new File(text))) {
					document = parse(in);
				}
		} catch (IOException e) {
			throw new DinaaException("Cannot read XML file " + text, e);
		}
	}

	public XData(InputStream in) throws DinaaException
	{
		document = parse(in);
	}

	public XData(Document document)
	{
		this.document = document;
	}

	private static Document newDocument()
	{
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Document parse(InputStream in) throws DinaaException
	{
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new DinaaException("Invalid XML: " + e.getMessage(), e);
		}
	}

	public Document getDocument()
	{
		return document;
	}

	public Element getRootElement()
	{
		return document.getDocumentElement();
	}

	/** The name of the root element, or "" for an empty document. */
	public String getRootType()
	{
		Element root = getRootElement();
		return root == null ? "" : root.getNodeName();
	}

	private Node context()
	{
		Element root = getRootElement();
		return root == null ? document : root;
	}

	private Object eval(Node context, String xpath, javax.xml.namespace.QName type)
	{
		try {
			return XPathFactory.newInstance().newXPath().evaluate(xpath, context, type);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException("Invalid XPath: " + xpath, e);
		}
	}

	static String text(Node context, String xpath, XData owner)
	{
		return (String) owner.eval(context, xpath, XPathConstants.STRING);
	}

	/** The text of the first node the path selects, or "" when it selects nothing. */
	public String getText(String xpath)
	{
		return text(context(), xpath, this);
	}

	public NodeList getNodeList(String xpath)
	{
		return (NodeList) eval(context(), xpath, XPathConstants.NODESET);
	}

	public Node getNode(String xpath, int index)
	{
		return getNodeList(xpath).item(index);
	}

	public XNodes getNodes(String xpath)
	{
		return new XNodes(this, getNodeList(xpath));
	}

	/** Indented XML, one element per line. */
	public String getXml()
	{
		StringBuilder sb = new StringBuilder();
		if (getRootElement() != null)
			write(sb, getRootElement(), 0);
		return sb.toString();
	}

	public String toString()
	{
		return getXml();
	}

	private static void write(StringBuilder sb, Element elem, int depth)
	{
		String indent = "  ".repeat(depth);
		sb.append(indent).append('<').append(elem.getNodeName());
		for (int i = 0; i < elem.getAttributes().getLength(); i++) {
			Node a = elem.getAttributes().item(i);
			sb.append(' ').append(a.getNodeName()).append("=\"").append(xmlFmt(a.getNodeValue())).append('"');
		}
		boolean hasElements = false;
		StringBuilder text = new StringBuilder();
		for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE)
				hasElements = true;
			else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(n.getNodeValue());
		}
		if (!hasElements) {
			if (text.length() == 0)
				sb.append("/>\n");
			else
				sb.append('>').append(xmlFmt(text.toString())).append("</").append(elem.getNodeName()).append(">\n");
			return;
		}
		sb.append(">\n");
		for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE)
				write(sb, (Element) n, depth + 1);
			else if ((n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) && !n.getNodeValue().trim().equals(""))
				sb.append(indent).append("  ").append(xmlFmt(n.getNodeValue().trim())).append('\n');
		}
		sb.append(indent).append("</").append(elem.getNodeName()).append(">\n");
	}

	/** Escapes a value for use as XML text; null gives "". */
	public static String xmlFmt(String value)
	{
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
