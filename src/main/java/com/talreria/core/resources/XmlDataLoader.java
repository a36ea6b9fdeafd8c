package com.talreria.core.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Helper class to load content of an XML file using the SDK's XML
 * Parser, either as a DOM Element or a map.
 */
public class XmlDataLoader{

	DocumentBuilder documentBuilder;
	
	/**
	 * Builds the DOM parser once and reuses it. Entity expansion and external entities are
	 * switched off before creation; parsers lacking those features are still used.
	 */
	public DocumentBuilder getDocumentBuilder() throws Exception {
		if (documentBuilder == null) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			//external entities must not be resolved
			dbf.setExpandEntityReferences(false);
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
				//feature not supported by this parser
			}
			documentBuilder = dbf.newDocumentBuilder();
		}
		return documentBuilder;
	}

	/**
	 * Parses the whole stream and returns the root element of the document.
	 */
	public Element loadXmlResourceContent(InputStream is)throws Exception{
		Document doc = getDocumentBuilder().parse( new InputSource(is) );
		return doc.getDocumentElement();
	}
	
	/**
	 * SAX handler that builds nested maps and lists from plist-style XML. dataStack holds the open
	 * dict or array, and key holds the most recent key text, under which a value in a dict is
	 * stored.
	 */
	private static class DataParser extends DefaultHandler{
		private String currentTag;
		private HashMap<String, Object> data;
		private HashMap<String, Object> dictData;
		private ArrayList<Object> arrayData;
		private Stack<Object> dataStack = new Stack<Object>();
		private boolean isKey;
		private String key;
		private StringBuilder nodeContent = new StringBuilder(100);
		
		public HashMap<String, ?> getParsedData(){
			return data;
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException{
			if("key".equals(localName)){
				isKey = true;
				key = null;
			} else if("dict".equals(localName)){
				// A dict outside any container becomes the top-level map created in startDocument,
				// so its entries land in the result.
				if(dataStack.isEmpty()){
					dictData = data;
				} else{
					dictData = new HashMap<String, Object>();
					Object item = dataStack.peek();
					if(item instanceof HashMap){
						((HashMap)item).put(key, dictData);
					} else{
						((ArrayList)item).add(dictData);
					}
				}
				dataStack.push(dictData);
			} else if("array".equals(localName)){
				arrayData = new ArrayList<Object>();
				// An array outside any container goes into the top-level map under the current
				// (null) key.
				Object item = dataStack.isEmpty() ? data : dataStack.peek();
				if(item instanceof HashMap){
					((HashMap)item).put(key, arrayData);
				} else{
					((ArrayList)item).add(arrayData);
				}
				dataStack.push(arrayData);
			} else if("true".equals(localName)){
				// Booleans are stored as the strings "true" or "false" in the open container.
				store(localName);
			} else if("false".equals(localName)){
				store(localName);
			} else if("plist".equals(localName)){
				//don't do anything
			} else {
				currentTag = localName;
			}
		}
		
		
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if("key".equals(localName) ){
				isKey=false;
			} else if ( "dict".equals(localName)||"array".equals(localName) ) {
				if(!dataStack.isEmpty()){
					dataStack.pop();
					// After closing a container, the enclosing one becomes current again so the
					// next values are added to it.
					if(!dataStack.isEmpty()){
						Object item = dataStack.peek();
						if(item instanceof ArrayList){
							arrayData = (ArrayList<Object>)item;
						} else {
							dictData = (HashMap<String, Object>)item;
						}
					}
				}
			} else {
				// Scalar values such as string are stored in the open container once their element
				// closes. The buffer is then reset for the next value.
				if(localName.equals(currentTag)){
					store(nodeContent.toString());
					nodeContent.setLength(0);
					currentTag = null;
				}
			}
		}
		
		/**
		 * Adds a value to the open array, or puts it under the current key in the open dict.
		 */
		private void store(Object value){
			if(dataStack.peek() instanceof ArrayList){
				arrayData.add(value);
			} else{
				dictData.put(key, value);
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			String textBetween = new String(ch, start, length);
			// SAX may deliver text in several chunks, so key text and value text are appended
			// rather than replaced.
			if(isKey){
				if(key == null){
					key = textBetween;
				} else {
					key += textBetween;
				}
			} else if (currentTag != null) {
				nodeContent.append(textBetween);
			}
		}
		
		@Override
		public void startDocument() throws SAXException {
			data = new HashMap<String, Object>();
		}
		@Override
		public void endDocument() throws SAXException {
			dataStack.clear();
			dictData = null;
			arrayData = null;
			// The buffer is dropped after the document ends, so a handler serves only one parse.
			nodeContent = null;
		}
	}
	
	/**
	 * parses plists into a mapping between the keys and their values.
	 * any dictionary values are children maps with the same mapping. Arrays will be 
	 * turned into arrayLists. All other values are stored as strings, booleans
	 * as "true" or "false".
	 */
	public synchronized HashMap<String, ?> parse(InputStream is) throws Exception{
		//parse the property list
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		// A new reader and handler are made per call, and the method is synchronized, so parses
		// never share state.
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		//external entities must not be resolved
		try {
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException ignored) {
			//feature not supported by this parser
		}
		DataParser dataHandler = new DataParser();
		xr.setContentHandler(dataHandler);
		xr.parse( new InputSource(is) );
		//return the mapping since we now have the data.
		return dataHandler.getParsedData();
	}
}
