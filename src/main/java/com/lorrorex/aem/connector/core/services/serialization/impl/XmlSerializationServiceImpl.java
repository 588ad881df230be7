/*
 * Routes the import of an intermediate entry document to one content serializer. The runtime keeps
 * the serializers list filled with every registered XmlContentSerializer, and deserialize asks
 * each in list order whether it supports the resource and content type, then hands the document,
 * resource and destination language to the first that does.
 */
package com.lorrorex.aem.connector.core.services.serialization.impl;

import com.lorrorex.aem.connector.core.services.serialization.XmlContentSerializer;
import com.lorrorex.aem.connector.core.services.serialization.XmlSerializationService;

import java.util.List;

import org.apache.sling.api.resource.Resource;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.w3c.dom.Document;

/**
 * Implementation of {@link XmlSerializationService}: hands the document to the first registered
 * {@link XmlContentSerializer} that supports the resource and type.
 */
@Component(service = XmlSerializationService.class)
public class XmlSerializationServiceImpl implements XmlSerializationService {

    /**
     * Dynamic and greedy, so the list is swapped whenever a serializer comes or goes, and volatile
     * makes each call read the newest list.
     */
    @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC,
        policyOption = ReferencePolicyOption.GREEDY)
    private volatile List<XmlContentSerializer> serializers;

    @Override
    public void deserialize(Document document, Resource resource, String destinationLanguage, String contentType) {
        // findFirst stops at the first match, so when two serializers accept the same pair only
        // the earlier one runs; no match throws IllegalArgumentException, naming a null path for a
        // null resource.
        serializers.stream()
            .filter(serializer -> serializer.supports(resource, contentType))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No serializer supports type " + contentType
                + " for " + (resource != null ? resource.getPath() : null)))
            .deserialize(document, resource, destinationLanguage);
    }
}
