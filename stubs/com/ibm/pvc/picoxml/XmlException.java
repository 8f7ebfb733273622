/*
 * Stand-in for the XML parser's exception: a document that could not be parsed.
 */
package com.ibm.pvc.picoxml;

public class XmlException extends Exception {
	public XmlException(String message) {
		super(message);
	}
}
