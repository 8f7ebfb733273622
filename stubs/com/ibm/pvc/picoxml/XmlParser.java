/*
 * Stand-in for the XML parser: hands the parsing to the JDK's SAX parser and calls the
 * application at the start of the document, at each start tag and at its end.
 */
package com.ibm.pvc.picoxml;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParser {
	private DefaultApplication application;

	public XmlParser(DefaultApplication application) {
		this.application = application;
	}

	/**
	 * Parses the document; any failure, the application's included, is an XmlException.
	 */
	public void parse(InputStream in) throws XmlException {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(in, new DefaultHandler() {
				public void startDocument() {
					application.beginDocument();
				}

				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					try {
						application.beginElement(new XmlDocumentElement(qName, attributes));
					} catch (XmlInvalidException e) {
						throw new SAXException(e);
					}
				}

				public void endDocument() throws SAXException {
					try {
						application.endDocument();
					} catch (XmlInvalidException e) {
						throw new SAXException(e);
					}
				}
			});
		} catch (Exception e) {
			throw new XmlException(String.valueOf(e.getMessage()));
		}
	}
}
