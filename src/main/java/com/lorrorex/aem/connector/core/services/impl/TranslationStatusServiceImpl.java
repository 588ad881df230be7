/*
 * Fetches per-language translation progress for one Crowdin file. Any HTTP failure is first passed
 * to the job error handler with the translation request resource, then rethrown as
 * ApiClientException.
 */
package com.lorrorex.aem.connector.core.services.impl;

import com.lorrorex.aem.connector.core.exceptions.ApiClientException;
import com.lorrorex.aem.connector.core.services.CrowdinClientFactory;
import com.lorrorex.aem.connector.core.services.JobErrorHandler;
import com.lorrorex.aem.connector.core.services.TranslationStatusService;
import com.lorrorex.client.core.http.exceptions.HttpBadRequestException;
import com.lorrorex.client.core.http.exceptions.HttpException;
import com.lorrorex.client.core.model.ResponseList;
import com.lorrorex.client.translationstatus.model.LanguageProgress;

import org.apache.http.HttpStatus;
import org.apache.sling.api.resource.Resource;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = TranslationStatusService.class)
public class TranslationStatusServiceImpl implements TranslationStatusService {

    private static final String GET_FILE_PROGRESS_OPERATION = "translationStatus.getFileProgress";
    private static final int DEFAULT_OFFSET = 0;
    /**
     * Only the first page is requested, up to 500 languages from offset 0, and later pages are
     * never fetched.
     */
    private static final int DEFAULT_LIMIT = 500;

    @Reference
    private CrowdinClientFactory crowdinClientFactory;
    @Reference
    private JobErrorHandler jobErrorHandler;

    @Override
    public ResponseList<LanguageProgress> getFileLanguageProgress(
            long projectId, long fileId, Resource translationRequestResource
    ) throws ApiClientException {
        try {
            return crowdinClientFactory.getTranslationStatusApi()
                    .getFileProgress(projectId, fileId, DEFAULT_LIMIT, DEFAULT_OFFSET);
        } catch (HttpBadRequestException ex) {
            // Bad requests reach this clause before the general one, so they are rethrown with
            // status 400.
            jobErrorHandler.handle(GET_FILE_PROGRESS_OPERATION, translationRequestResource, ex);
            throw new ApiClientException("Unable to request Crowdin file language progress", ex, HttpStatus.SC_BAD_REQUEST);
        } catch (HttpException ex) {
            jobErrorHandler.handle(GET_FILE_PROGRESS_OPERATION, translationRequestResource, ex);
            // All other HTTP failures are rethrown without an explicit status.
            throw new ApiClientException("Unable to request Crowdin file language progress", ex);
        }
    }
}
