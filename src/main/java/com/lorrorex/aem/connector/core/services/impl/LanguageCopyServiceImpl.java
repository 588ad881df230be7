package com.lorrorex.aem.connector.core.services.impl;

import com.lorrorex.aem.connector.core.services.ContentType;
import com.lorrorex.aem.connector.core.services.LanguageCopyService;

import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;

/**
 * Implementation of {@link LanguageCopyService}. Pages, experience fragments and content fragments are copied
 * like assets: missing target ancestors take the source ancestors' primary types, then a JCR workspace copy
 * brings the whole source subtree.
 */
@Component(service = LanguageCopyService.class)
public class LanguageCopyServiceImpl implements LanguageCopyService {

    @Override
    public Resource createLanguageCopy(ResourceResolver resolver, String sourcePath, String targetPath,
        ContentType type) throws PersistenceException {
        return TranslationDownloaderImpl.ensureAssetLanguageCopy(resolver, sourcePath, targetPath);
    }
}
