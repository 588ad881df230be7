package com.lorrorex.aem.connector.core.services;

import java.io.IOException;

/**
 * Has the platform build a file's translation for one language.
 */
public interface CrowdinDownloadService {

    /**
     * @return the URL the translated file is downloaded from
     * @throws IOException when the platform refuses or cannot be reached
     */
    String getTranslationUrl(long projectId, String targetLanguageId, long fileId) throws IOException;
}
