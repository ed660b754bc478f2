/*
 * Base for SAX content handlers that turn an XML string into data. parserXml runs the parse: it
 * builds a new SAX reader, turns off external entity loading where the parser allows it, and
 * streams the string through the given handler's callbacks. Subclasses must supply every document,
 * element and text callback plus their own parse(String).
 */
package com.calretor.oasytem.xml;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/********************************************************************
 * Base Handler
 * ****************************************************************** 
 */
public abstract class BaseHandler extends DefaultHandler {
	
	/**
	 * Raw static map shared by every subclass; this class never reads or writes it.
	 */
	public static Map hash = new  HashMap();
	/**
	 * parserXml
	 */
	 public static void parserXml(BaseHandler handler,String xmlString)throws Exception{ 
		 // A null or empty string returns at once, and no handler method is called.
		 if(xmlString != null && xmlString.length()!=0){
			 SAXParserFactory saxParseFactory = SAXParserFactory.newInstance();   
			 SAXParser  parser = saxParseFactory.newSAXParser(); 
			 XMLReader reader =parser.getXMLReader();
			 // 禁止解析外部实体
			 try {
				 // If either feature is unsupported, the exception is swallowed and parsing
				 // continues with the reader's defaults.
				 reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				 reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			 } catch (Exception e) {
				 // 解析器不支持该特性时按原方式解析
			 }
			 reader.setContentHandler(handler);    
			 StringReader strRead = new StringReader(xmlString);
			 InputSource input=new InputSource(strRead); 
			 // Malformed XML and errors thrown by the handler reach the caller as the declared
			 // Exception.
			 reader.parse(input); 
			 strRead.close(); 
		 }
	}
	/**
	 * startDocument
	 */
	@Override
	public abstract void startDocument() throws SAXException;
	

	/**
	 * endDocument
	 */
	@Override
	public abstract void endDocument() throws SAXException;
	
	
	
	/**
	 * startElement
	 */
	@Override
	public abstract void startElement( String uri, String localName, String qName, Attributes attributes) throws SAXException;
	
	
	/**
	 * endElement
	 */
	@Override
	public abstract void endElement( String uri, String localName,String qName) throws SAXException;
	
	
	/**
	 * characters
	 */
	@Override
	public abstract void characters(char[] ch, int start, int length)throws SAXException;

	
	/**
	 * parse
	 */
	public abstract boolean parse(String xmlString) ;
	
		
		
	}
