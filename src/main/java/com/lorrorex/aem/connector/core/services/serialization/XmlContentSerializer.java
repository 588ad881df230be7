package com.lorrorex.aem.connector.core.services.serialization;

import org.apache.sling.api.resource.Resource;
import org.w3c.dom.Document;

/**
 * Serializes one kind of content to the intermediate entry document and imports it back.
 */
public interface XmlContentSerializer {

    boolean supports(Resource resource, String contentType);

    Document serialize(Resource resource, String contentType);

    void deserialize(Document document, Resource resource, String destinationLanguage);
}
