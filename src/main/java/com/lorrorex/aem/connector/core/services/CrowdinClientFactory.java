package com.lorrorex.aem.connector.core.services;

import com.lorrorex.client.translations.TranslationsApi;
import com.lorrorex.client.translationstatus.TranslationStatusApi;

/**
 * Hands out the platform API client's objects, set up with the configured URL and token.
 */
public interface CrowdinClientFactory {

    TranslationStatusApi getTranslationStatusApi();

    TranslationsApi getTranslationsApi();
}
