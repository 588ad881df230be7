package com.lorrorex.aem.connector.core.services;

import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * Turns a translated XLIFF 1.2 file into the intermediate entry document that the serializers import.
 */
public interface XliffConversionService {

    Document convertXLIFFStreamToXMLDocument(InputStream xliff, String sourceLanguage, String targetLanguage);
}
