package com.norberia.business.util.xml;

import com.norberia.business.util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jdom.transform.XSLTransformer;
import org.jdom.xpath.XPath;

/**
 * Wraps one JDOM Document and addresses its nodes by XPath. A method given a path acts on the
 * first matching element, unless it also takes a position.
 */
public class XMLWrapper
{

	private final Document getWrapperDocument()
	{
		return this.wrapperdocument;
	}

	private final void setWrapperDocument(Document document)
	{
		this.wrapperdocument = document;
	}

	/**
	 * The JDOM clone is a deep copy, so changes to the returned wrapper never reach this one.
	 */
	public XMLWrapper getClone()
	{
		return new XMLWrapper((Document) getWrapperDocument().clone());
	}

	/**
	 * Given the xmlpath of a node and the wrapper of another xml document,
	 * place the topmost element of that document as a child node of the given
	 * xpath node.
	 * 
     * @param xmlpath
     * @param childxmlwrapper
     * @return true/false
     */
	public boolean addXMLWrapperDocument(String xmlpath,
			XMLWrapper childxmlwrapper)
	{
		// Obtain the document of the xml wrapper stored in this object.
		try
		{
			Element targetnode = this.getSingleNode(xmlpath);
			// The child's root is cloned because a JDOM element can have only one parent, and it
			// is still attached to the child document. The child wrapper is left unchanged.
			Element root = (Element) childxmlwrapper.getWrapperDocument()
					.getRootElement().clone();
			targetnode.addContent(root);
			return true;
		}
		catch (XMLWrapperException xwe)
		{
			// Returns false both when nothing matches and when the path cannot be evaluated.
			return false;
		}
	}

	/**
	 * Returns the direct children of the first match only. JDOM returns a live list, so changing
	 * it changes this document. An unparsable path raises a RuntimeException here, not an
	 * XMLWrapperException.
	 */
	public List getNodeList(String xmlpath) throws XMLWrapperException
	{

		try
		{
			Element targetnode = (Element) XPath.selectSingleNode(
					this.getWrapperDocument(), xmlpath);
			if (targetnode == null)
				throw new XMLWrapperException("No node at '" + xmlpath + '\'');
			return targetnode.getChildren();
		}
		catch (JDOMException je)
		{
			throw new RuntimeException(je.getMessage());
		}
	}

	/**
	 * Returns the children of the node at the given path that carry the
	 * given attribute.
	 * 
     * @param xmlpath
     * @param attribute
     * @return the matching children
     * @throws XMLWrapperException if no child has the attribute
     */
	public List getNodeList(String xmlpath, String attribute)
			throws XMLWrapperException
	{
		try
		{
			Element targetnode = (Element) XPath.selectSingleNode(
					this.getWrapperDocument(), xmlpath);
			if (targetnode == null)
				throw new XMLWrapperException("No node at '" + xmlpath + '\'');
			List childrennodes = targetnode.getChildren();
			// the above list contains all children: we need to check if they
			// have the requested attribute.
			// And create a new list since we can't possibly use the one
			// returned by the call above.
			Iterator itr = childrennodes.iterator();
			List childrenwithattribute = new ArrayList();
			while (itr.hasNext())
			{
				Element child = (Element) itr.next();
				if (child.getAttribute(attribute) != null)
				{
					childrenwithattribute.add(child);
				}
			}
			// An empty result is reported by the exception below, never by an empty list.
			if (childrenwithattribute.size() > 0) { return childrenwithattribute; }
			// If there aren't any children with the attribute, signal the
			// missing attribute with an exception.
			throw new XMLWrapperException("No nodes found at '" + xmlpath
					+ "' with attribute '" + attribute + '\'');
		}

		catch (JDOMException je)
		{
			je.printStackTrace();
			throw new XMLWrapperException("Cannot query xml wrapper with xpath statement: " + xmlpath);
		}
	}

	/**
	 * nodePosition is a zero-based index over all matches in document order. For example, if a
	 * path matches 3 nodes, position 2 is the last one and position 3 throws.
	 */
	public Element getSingleNode(String xmlpath, int nodePosition)
			throws XMLWrapperException
	{
		try
		{
			List nodes = XPath.selectNodes(this.getWrapperDocument(), xmlpath);
			if (nodes.size() <= nodePosition) 
				throw new XMLWrapperException("No node found at '"
						+ xmlpath + '\'');
			return (Element) nodes.get(nodePosition);
		}
		catch (JDOMException je)
		{
			je.printStackTrace();
			throw new XMLWrapperException("Cannot query xml wrapper with xpath statement: " + xmlpath);
		}
	}

	public Element getSingleNode(String xmlpath) throws XMLWrapperException
	{
		return getSingleNode(xmlpath, 0);
	}

	public boolean hasNode(String xmlpath)
	{
		try
		{

			List nodes = XPath.selectNodes(this.getWrapperDocument(), xmlpath);
			// True when at least one node matches. A malformed path throws instead of returning
			// false.
			if (nodes == null || nodes.size() < 1) 
				return false;
			return true;
		}
		catch (JDOMException je)
		{
			je.printStackTrace();
			throw new RuntimeException("Cannot query xml wrapper with xpath statement: " + xmlpath);
		}

	}

	public String getNodeTextValue(String xmlpath) throws XMLWrapperException
	{

		Element targetnode = this.getSingleNode(xmlpath);
		if (targetnode == null) 
			throw new XMLWrapperException("No node at '" + xmlpath + '\'');
		// Only this element's own text is returned, with surrounding whitespace removed. Text
		// inside child elements is not included.
		return targetnode.getTextTrim();
	}

	/**
	 * Returns the trimmed text of the node at the given position among the
	 * nodes matching the path.
	 * 
     * @param xmlpath
     * @param nodePosition zero-based position of the node
     * @return the trimmed text value
     * @throws XMLWrapperException if there is no such node
     */
	public String getNodeTextValue(String xmlpath, int nodePosition)
			throws XMLWrapperException
	{

		Element targetnode = null;
		try
		{
			List nodes = XPath.selectNodes(this.getWrapperDocument(), xmlpath);
			if (nodes.size() < 1) 
				throw new XMLWrapperException("No node found at '"
						+ xmlpath + '\'');
			if (nodePosition >= nodes.size()) 
				throw new XMLWrapperException("No node found at '"
						+ xmlpath + '\'');
			targetnode = (Element) nodes.get(nodePosition);
		}
		catch (JDOMException je)
		{
			// A path that cannot be evaluated leaves targetnode null and ends in the "No node"
			// exception below.
			je.printStackTrace();
		}

		if (targetnode == null) 
			throw new XMLWrapperException("No node at '" + xmlpath + '\'');

		return targetnode.getTextTrim();
	}

	public void setNodeTextValue(String xmlpath, String text)
			throws XMLWrapperException
	{
		Element targetnode = this.getSingleNode(xmlpath);
		if (targetnode == null) 
			throw new XMLWrapperException("No node at '" + xmlpath + '\'');
		// setText replaces all content of the element, including any child elements.
		targetnode.setText(text);
	}

	public String getNodeAttributeValue(String xmlpath, String attribute)
			throws XMLWrapperException
	{
		Element targetnode = this.getSingleNode(xmlpath);
		String value = targetnode.getAttributeValue(attribute);
		// A missing attribute throws, while a present but empty attribute returns "".
		if (value == null)
			throw new XMLWrapperException("No attribute '"
					+ attribute + "' for node at '" + xmlpath + '\'');
		return value;
	}

	public HashMap getAttributesHash(String xmlpath) throws XMLWrapperException
	{
		HashMap results = new HashMap();
		Element targetnode = this.getSingleNode(xmlpath);
		List attributes = targetnode.getAttributes();
		Iterator itr = attributes.iterator();
		while (itr.hasNext())
		{
			Attribute attribute = (Attribute) itr.next();
			// Keys are local names without prefixes. Two attributes with the same local name in
			// different namespaces share one key, and the later one wins. An element with no
			// attributes gives an empty map.
			String key = attribute.getName();
			String value = attribute.getValue();
			results.put(key, value);
		}
		return results;
	}

	/**
	 * This method is used to obtain a subset of the document as a new XMLWrapper
	 * object.
	 * 
     * @param xmlpath The path to the node to use as the document element for the new XMLWrapper. 
     * @return an XMLWrapper object containing that node tree.
     * @throws XMLWrapperException
     */
	public XMLWrapper getDocumentSubsetXMLWrapper(String xmlpath)
			throws XMLWrapperException
	{
		Element parentnode = this.getSingleNode(xmlpath); 
		if (parentnode == null) return null;            
		// The node is cloned because setRootElement needs an element with no parent. This also
		// keeps the new wrapper independent of this document.
		Element newparentnode = (Element) parentnode.clone(); 
		Document document = new Document();
		document.setRootElement(newparentnode);
		return new XMLWrapper(document);
	}

	public boolean removeDocumentSubset(String xmlpath)
	{
		try
		{
			// Only the first matching node is removed. The method returns false when no node
			// matches.
			Element targetnode = this.getSingleNode(xmlpath); 
			targetnode.getParent().removeContent(targetnode); 
			return true;
		}
		catch (XMLWrapperException e)
		{
			return false;
		}
	}

	/**
	 * Builds a new transformer from the stylesheet on every call. The overload below lets a caller
	 * reuse one transformer. Any failure becomes an unchecked RuntimeException.
	 */
	public XMLWrapper getTransformed(String xsltsource)
	{
		try
		{
			XSLTransformer transformer = new XSLTransformer(xsltsource);
			Document transformedDocument = transformer
					.transform(this.getWrapperDocument());
			return new XMLWrapper(transformedDocument);
		}
		catch (Exception je)
		{
			throw new RuntimeException(je);
		}
	}

	public XMLWrapper getTransformed(XSLTransformer transformer)
	{
		try
		{
			Document transformedDocument = transformer
					.transform(this.getWrapperDocument());
			return new XMLWrapper(transformedDocument);
		}
		catch (Exception je)
		{
			throw new RuntimeException(je);
		}
	}

	public void populateFromWrapper(XMLWrapper wrapper)
	{
		// The Document is shared, not copied, so later edits through either wrapper are visible in
		// both.
		this.setWrapperDocument(wrapper.getWrapperDocument());
	}

	public String toString()
	{
		String xmlwrapperstring = null;

		try
		{
			XMLOutputter outputter = new XMLOutputter();
			// A document without a root gives "". An output failure gives null.
			if (!this.getWrapperDocument().hasRootElement())
				return "";
			xmlwrapperstring = outputter.outputString(this.getWrapperDocument());
		}
		catch (Exception je)
		{
			je.printStackTrace();
		}
		return xmlwrapperstring;
	}
    private final void initFields()
    {
        // Only the File constructor sets xmlsource, to the absolute path, and uses it in its error
        // messages.
        this.xmlsource = null;
    }
	/**
	 * Wraps an existing JDOM Document.
	 * 
     * @param document the document to wrap
     */
	public XMLWrapper(Document document)
	{
		this.initFields();
		this.setWrapperDocument(document);
	}

	String xmlsource;

	Document wrapperdocument;

	/**
	 * Blank XML Document
	 * 
     * @throws XMLWrapperException
     */
	public XMLWrapper() throws XMLWrapperException
	{
		this.initFields();
		try
		{
			// The result is a document with a single empty root element named blank.
			String xmlsource = "<blank/>";
			ByteArrayInputStream bais = new ByteArrayInputStream(
					xmlsource.getBytes());
			wrapperdocument = new SAXBuilder().build(bais);
		}
		catch (JDOMException je)
		{
			je.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			throw new XMLWrapperException("Failed to create xmlwrapper for string '"
					+ this.xmlsource + '\''); 
		}
	}

	/**
	 * StringBuffer unwrapped
	 * 
     * @param xmlsource
     * @throws XMLWrapperException
     */
	public XMLWrapper(StringBuffer xmlsource) throws XMLWrapperException
	{
		this(XMLUtils.convert(xmlsource));
	}

	/**
	 * Given an XML formatted string, parse the string and hold on to the
	 * wrapper document object.
	 * 
     * @param xmlsource
     * @throws XMLWrapperException
     */
	public XMLWrapper(String xmlsource) throws XMLWrapperException
	{

		this.initFields();
		try
		{
			if (StringUtils.isEmpty(xmlsource)) 
				throw new XMLWrapperException("No data to wrap.");

			BufferedReader reader = new BufferedReader(new StringReader(
					xmlsource));

			// External entities are not resolved for string input.
			SAXBuilder builder = new SAXBuilder();
			// Both features must be set before build() for them to apply to this parse.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			wrapperdocument = builder.build(reader);

		}
		catch (Exception e)
		{
			// Every parse failure ends up here, and the message carries the whole input string.
			throw new XMLWrapperException("Failed to create xmlwrapper for string '"
					+ xmlsource + '\'');
		}
	}

	/**
	 * Given the XML Document file associated with this XMLWrapper,
	 * builds a JDOM Document object.
	 * 
     * @param xmlfile The XML file to parse.
     * @throws XMLWrapperException
     */
	public XMLWrapper(File xmlfile) throws XMLWrapperException
	{
		this.initFields();
		try
		{
			// A missing file surfaces as an unchecked RuntimeException. Read and parse errors
			// become XMLWrapperException.
			if (!xmlfile.exists()) 
				throw new RuntimeException("Failed to create XMLWrapper - File does not exist: " + xmlfile.getAbsolutePath());
			xmlsource = xmlfile.getAbsolutePath();
			wrapperdocument = new SAXBuilder().build(xmlsource);

		}
		catch (JDOMException je)
		{
			je.printStackTrace();
			throw new XMLWrapperException("Failed to create xmlwrapper for file '" + xmlsource + '\'');
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new XMLWrapperException("Failed to create xmlwrapper for file '" + xmlsource + '\'');
		}
	}

}
