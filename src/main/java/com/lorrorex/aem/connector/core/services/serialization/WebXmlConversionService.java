package com.lorrorex.aem.connector.core.services.serialization;

import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * Converts between the intermediate entry document and the platform's Web XML.
 */
public interface WebXmlConversionService {

    String toWebXml(Document intermediateDocument, String previewHtml);

    Document fromWebXml(InputStream webXml, String targetLanguage);
}
