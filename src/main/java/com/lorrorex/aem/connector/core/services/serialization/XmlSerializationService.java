package com.lorrorex.aem.connector.core.services.serialization;

import org.apache.sling.api.resource.Resource;
import org.w3c.dom.Document;

/**
 * Imports an intermediate entry document through the serializer that supports the resource and type.
 */
public interface XmlSerializationService {

    void deserialize(Document document, Resource resource, String destinationLanguage, String contentType);
}
