/*
 * Asks the platform's translations API to build one file's translation into one language, and
 * returns the download URL it answers with. The client's HTTP errors are rethrown as IOException
 * carrying the file id, the language and the original message, so callers handle a single checked
 * type.
 */
package com.lorrorex.aem.connector.core.services.impl;

import com.lorrorex.aem.connector.core.services.CrowdinClientFactory;
import com.lorrorex.aem.connector.core.services.CrowdinDownloadService;
import com.lorrorex.client.core.http.exceptions.HttpException;

import java.io.IOException;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Implementation of {@link CrowdinDownloadService}.
 */
@Component(service = CrowdinDownloadService.class)
public class CrowdinDownloadServiceImpl implements CrowdinDownloadService {

    @Reference
    private CrowdinClientFactory crowdinClientFactory;

    @Override
    public String getTranslationUrl(long projectId, String targetLanguageId, long fileId) throws IOException {
        try {
            return crowdinClientFactory.getTranslationsApi()
                .buildProjectFileTranslation(projectId, fileId, targetLanguageId);
        } catch (HttpException ex) {
            // The HttpException is kept as the cause, so its details stay available to whoever
            // logs this.
            throw new IOException("Unable to build the translation of file " + fileId + " into "
                + targetLanguageId + ": " + ex.getMessage(), ex);
        }
    }
}
