package com.lorrorex.aem.connector.core.services;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.PersistenceException;

/**
 * Records the state of translation requests in the repository.
 */
public interface TranslationRepository {

    void markContentItemImported(String translationRequestPath, String itemId)
        throws LoginException, PersistenceException;
}
