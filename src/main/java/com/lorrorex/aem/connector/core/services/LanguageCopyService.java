package com.lorrorex.aem.connector.core.services;

import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Finds or creates the language copy of a page, experience fragment or content fragment.
 */
public interface LanguageCopyService {

    Resource createLanguageCopy(ResourceResolver resolver, String sourcePath, String targetPath, ContentType type)
        throws PersistenceException;
}
