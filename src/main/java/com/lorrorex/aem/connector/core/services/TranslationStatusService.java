package com.lorrorex.aem.connector.core.services;

import com.lorrorex.aem.connector.core.exceptions.ApiClientException;
import com.lorrorex.client.core.model.ResponseList;
import com.lorrorex.client.translationstatus.model.LanguageProgress;

import org.apache.sling.api.resource.Resource;

/**
 * Reads translation progress from the platform; failures are reported on the translation request resource.
 */
public interface TranslationStatusService {

    ResponseList<LanguageProgress> getFileLanguageProgress(long projectId, long fileId,
        Resource translationRequestResource) throws ApiClientException;
}
