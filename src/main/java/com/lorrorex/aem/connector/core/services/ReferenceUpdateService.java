package com.lorrorex.aem.connector.core.services;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Points the references of a language copy at the same content in the copy's language.
 */
public interface ReferenceUpdateService {

    void updateReferences(ResourceResolver resolver, Resource copy, String sourcePath, String language);
}
