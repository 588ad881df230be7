// Stand-in of the translation platform's API client: see README.md.
package com.lorrorex.client.translations;

import com.lorrorex.client.core.http.ApiConnection;

import java.util.Collections;

/**
 * Translation build calls of the platform's API.
 */
public class TranslationsApi {

    private final ApiConnection connection;

    public TranslationsApi(ApiConnection connection) {
        this.connection = connection;
    }

    /**
     * Builds one file's translation into one language and returns the URL it can be downloaded from.
     */
    public String buildProjectFileTranslation(long projectId, long fileId, String targetLanguageId) {
        return connection.post("/projects/" + projectId + "/translations/builds/files/" + fileId,
            Collections.singletonMap("targetLanguageId", targetLanguageId)).path("data").path("url").asText();
    }
}
