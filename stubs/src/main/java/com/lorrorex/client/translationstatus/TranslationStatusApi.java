// Stand-in of the translation platform's API client: see README.md.
package com.lorrorex.client.translationstatus;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorrorex.client.core.http.ApiConnection;
import com.lorrorex.client.core.model.ResponseList;
import com.lorrorex.client.translationstatus.model.LanguageProgress;

import java.util.ArrayList;
import java.util.List;

/**
 * Translation progress calls of the platform's API.
 */
public class TranslationStatusApi {

    private final ApiConnection connection;

    public TranslationStatusApi(ApiConnection connection) {
        this.connection = connection;
    }

    public ResponseList<LanguageProgress> getFileProgress(long projectId, long fileId, Integer limit, Integer offset) {
        JsonNode answer = connection.get("/projects/" + projectId + "/files/" + fileId
            + "/languages/progress?limit=" + limit + "&offset=" + offset);
        List<LanguageProgress> rows = new ArrayList<>();
        for (JsonNode row : answer.path("data")) {
            rows.add(new LanguageProgress(row.path("languageId").asText(),
                row.path("translationProgress").asInt(), row.path("approvalProgress").asInt()));
        }
        return new ResponseList<>(rows);
    }
}
