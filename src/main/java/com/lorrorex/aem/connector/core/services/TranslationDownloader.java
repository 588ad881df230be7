package com.lorrorex.aem.connector.core.services;

import com.day.cq.wcm.api.WCMException;
import com.lorrorex.aem.connector.core.models.TranslationContentItem;
import com.lorrorex.aem.connector.core.models.TranslationRequest;

import java.io.IOException;

import org.apache.sling.api.resource.LoginException;

/**
 * Downloads an item's translation from the platform and imports it into its language copy.
 */
public interface TranslationDownloader {

    void download(TranslationRequest translationRequest, TranslationContentItem item)
        throws LoginException, WCMException, IOException;
}
