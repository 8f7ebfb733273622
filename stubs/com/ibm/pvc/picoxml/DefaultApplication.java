/*
 * Stand-in for the XML parser's application: the calls a parse makes, which do nothing until a
 * subclass says otherwise.
 */
package com.ibm.pvc.picoxml;

public class DefaultApplication {
	public void beginDocument() {
	}

	public void beginElement(XmlDocumentElement element) throws XmlInvalidException {
	}

	public void endDocument() throws XmlInvalidException {
	}
}
