/*
 * Stand-in for the XML parser's element: the name and attributes of a start tag.
 */
package com.ibm.pvc.picoxml;

import org.xml.sax.Attributes;

public class XmlDocumentElement {
	private String name;
	private Attributes attributes;

	XmlDocumentElement(String name, Attributes attributes) {
		this.name = name;
		this.attributes = attributes;
	}

	public String getName() {
		return name;
	}

	public String getAttributeValue(String attribute) {
		return attributes.getValue(attribute);
	}
}
