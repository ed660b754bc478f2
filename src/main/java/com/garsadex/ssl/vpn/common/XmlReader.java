/*
 * Turns an XML string into nested Java maps, lists and strings, rooted at a one-entry map keyed by
 * the root tag name. parse builds a new reader, parseContent sets up the DOM parser and parses the
 * text, and traverseElement walks the tree recursively. Child elements become map entries by tag
 * name, repeated tags collect into lists, attributes share the same map, and text is either the
 * whole value or a "text" entry. Any failure makes parse return null instead of throwing.
 */
package com.garsadex.ssl.vpn.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlReader {

    /**
     * Returns a String or a Map and never a list, so a list found in the map can only be one this
     * method built for a repeated tag. Example: <a x="1">hi</a> gives {x="1", text="hi"},
     * <a>hi</a> gives "hi", and <a><b>1</b><b>2</b></a> gives {b=["1","2"]}.
     */
    private Object traverseElement(Node element) {
        Map<String, Object> tempMap = new HashMap<String, Object>();
        Object textValue = null;
        NodeList childNodesList = element.getChildNodes();
        int count = childNodesList.getLength();
        // An element with no children, such as <a/>, has no text node at all, so "" is set here to
        // keep it from becoming a map.
        if (count == 0) {
            textValue = "";
        }
        for (int i = 0; i < count; i++) {
            Node childNode = childNodesList.item(i);
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                String nodeName = ((Element) childNode).getTagName();
                Object vObject = traverseElement(childNode);
                Object existingValueObject = tempMap.get(nodeName);
                if (existingValueObject != null) {
                    ArrayList<Object> arrayList = null;
                    if (existingValueObject instanceof ArrayList<?>) {
                        // The second occurrence of a tag replaces the single value with a list
                        // holding both; later occurrences are appended, so document order is kept.
                        arrayList = (ArrayList) existingValueObject;
                    }
                    else {
                        arrayList = new ArrayList<Object>();
                        arrayList.add(existingValueObject);
                        tempMap.put(nodeName, arrayList);
                    }
                    arrayList.add(vObject);
                }
                else {
                    tempMap.put(nodeName, vObject);
                }
            }
            else if (childNode.getNodeType() == Node.TEXT_NODE) {
                // Text is taken only when it is the sole child, so whitespace between child
                // elements is dropped rather than stored.
                if (count <= 1) {
                    textValue = childNode.getNodeValue();
                }
            }
            else if (childNode.getNodeType() == Node.CDATA_SECTION_NODE) {
                // CDATA is taken whatever the child count, and a later CDATA section replaces an
                // earlier one.
                textValue = ((CDATASection) childNode).getData();
            }
        }
        boolean attrFlag = false;
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            attrFlag = true;
            Attr attr = (Attr) attrs.item(i);
            // Attributes go into the same map as child elements, so an attribute whose name
            // matches a child tag overwrites that child's value.
            tempMap.put(attr.getName(), attr.getValue());
        }
        if (textValue != null) {
            // With text and no attributes the text is returned alone, even if child elements were
            // collected into the map.
            if (!attrFlag) {
                return textValue;
            }
            tempMap.put("text", textValue);
        }
        // Reached when there is no text, or when attributes were found, so an element whose only
        // children are whitespace text and no attributes comes out as "".
        if (tempMap.values().size() == 0) {
            textValue = "";
        }
        else {
            textValue = tempMap;
        }
        return textValue;
    }

    private Map<String, Object> parseContent(String content) throws SAXException, IOException,
            ParserConfigurationException {
        DocumentBuilderFactory dbfBuilderFactory = DocumentBuilderFactory.newInstance();
        // keep external entities out; parsers without these features go on as before
        try {
            dbfBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        }
        catch (ParserConfigurationException e) {
        }
        try {
            dbfBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException e) {
        }
        DocumentBuilder dbBuilder = dbfBuilderFactory.newDocumentBuilder();
        // The string is parsed as characters, so no charset conversion takes place.
        Document document = dbBuilder.parse(new InputSource(new StringReader(content)));
        Object rootObject = traverseElement(document.getDocumentElement());
        Map<String, Object> rootMap = new HashMap<String, Object>();
        // Wrapping the root value in a map keeps the root tag name, which traverseElement does not
        // return.
        rootMap.put(document.getDocumentElement().getTagName(), rootObject);
        return rootMap;
    }

    /**
     * Every exception is turned into null, so null is the only failure signal callers get.
     */
    public static Map<String, Object> parse(String xml) {
        Map<String, Object> xmlMap = null;
        try {
            xmlMap = new XmlReader().parseContent(xml);
        }
        catch (SAXException e) {
            return null;
        }
        catch (IOException e) {
            return null;
        }
        catch (ParserConfigurationException e) {
            return null;
        }
        catch (Exception e) {
            return null;
        }
        return xmlMap;
    }

}
