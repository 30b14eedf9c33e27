/*
 * Renders an XML response document as HTML by applying an XSL stylesheet chosen from the name
 * attribute of the first "operation" element. Stylesheets are read from custom/customtemplate
 * under the SDDataManager root directory. read, add, update and delete map to common-listview,
 * common-addview, common-updateview and common-deleteview respectively, and any other name uses
 * unknown-operation.xsl. Output is written to the supplied PrintWriter.
 */
package com.calvodex.supportcenter.apiv2.util;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.PrintWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class HTMLRenderer {
	public HTMLRenderer() {
	}

	public void convertToHTML(Document inputXML, PrintWriter printTo)
			throws Exception {
		// A document without an operation element or without its name attribute fails here with
		// NullPointerException, before any output is written.
		String operationName = inputXML.getElementsByTagName("operation")
				.item(0).getAttributes().getNamedItem("name").getNodeValue();
		// A new factory and transformer are built on every call, so the stylesheet file is re-read
		// each time.
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer;
		if ("read".equals(operationName)) {
			transformer = tFactory.newTransformer(new StreamSource(SDDataManager
					.getInstance().getRootDir()
					+ File.separator + "custom" + File.separator
					+ "customtemplate" + File.separator
					+ "common-listview.xsl"));
		} else if ("add".equals(operationName)) {
			transformer = tFactory.newTransformer(new StreamSource(SDDataManager
					.getInstance().getRootDir()
					+ File.separator + "custom" + File.separator
					+ "customtemplate" + File.separator + "common-addview.xsl"));
		} else if ("update".equals(operationName)) {
			transformer = tFactory.newTransformer(new StreamSource(SDDataManager
					.getInstance().getRootDir()
					+ File.separator + "custom" + File.separator
					+ "customtemplate" + File.separator
					+ "common-updateview.xsl"));
		} else if ("delete".equals(operationName)) {
			transformer = tFactory.newTransformer(new StreamSource(SDDataManager
					.getInstance().getRootDir()
					+ File.separator + "custom" + File.separator
					+ "customtemplate" + File.separator
					+ "common-deleteview.xsl"));
		} else {
			transformer = tFactory.newTransformer(new StreamSource(SDDataManager
					.getInstance().getRootDir()
					+ File.separator + "custom" + File.separator
					+ "customtemplate" + File.separator
					+ "unknown-operation.xsl"));
		}

		// The whole document, not just the operation element, is the transform input.
		DOMSource source = new DOMSource(inputXML);
		transformer.transform(source, new StreamResult(printTo));
	}
}
