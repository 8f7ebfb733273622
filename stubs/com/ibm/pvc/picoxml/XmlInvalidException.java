/*
 * Stand-in for the XML parser's exception for a document that the application rejects.
 */
package com.ibm.pvc.picoxml;

public class XmlInvalidException extends XmlException {
	public XmlInvalidException(String message) {
		super(message);
	}
}
