package com.lorrorex.aem.connector.core.services.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lorrorex.aem.connector.core.ConnectorHostTest;
import com.lorrorex.aem.connector.core.exceptions.ApiClientException;
import com.lorrorex.aem.connector.core.services.CrowdinDownloadService;
import com.lorrorex.aem.connector.core.services.TranslationStatusService;
import com.lorrorex.client.translationstatus.model.LanguageProgress;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Platform access through the host-wired services and the platform server stand-in.
 */
class TranslationStatusServiceImplTest extends ConnectorHostTest {

    private static final String REQUEST = "/var/translation/requests/request-1";

    private TranslationStatusService statusService;

    /**
     * Looked up anew for each test, since each test starts its own host.
     */
    @BeforeEach
    void setUp() {
        statusService = host.getService(TranslationStatusService.class);
    }

    @Test
    void returnsTheRowsOfAKnownFile() throws ApiClientException {
        List<LanguageProgress> rows = statusService.getFileLanguageProgress(7, 11, request()).getData();

        assertEquals(2, rows.size());
        assertEquals("de", rows.get(0).getLanguageId());
        assertEquals(100, rows.get(0).getTranslationProgress());
        assertEquals(50, rows.get(0).getApprovalProgress());
    }

    @Test
    void refusalsBecomeApiClientExceptionsRecordedOnTheRequest() {
        ApiClientException badRequest = assertThrows(ApiClientException.class,
            () -> statusService.getFileLanguageProgress(0, 11, request()));
        assertEquals(400, badRequest.getStatus());
        ValueMap recorded = request().getValueMap();
        assertEquals("translationStatus.getFileProgress", recorded.get("errorOperation", String.class));
        assertEquals("HTTP 400: projectId must be a positive whole number: 0", recorded.get("errorMessage", String.class));

        // An unknown file gives HTTP 404 in the recorded message, yet the exception's status is 0;
        // this second error's message replaces the first on the request.
        ApiClientException unknownFile = assertThrows(ApiClientException.class,
            () -> statusService.getFileLanguageProgress(7, 99, request()));
        assertEquals(0, unknownFile.getStatus());
        assertEquals("HTTP 404: File not found: 99", request().getValueMap().get("errorMessage", String.class));
    }

    @Test
    void translationUrlServesTheFileAndAnUnknownLanguageFails() throws Exception {
        CrowdinDownloadService downloadService = host.getService(CrowdinDownloadService.class);

        String url = downloadService.getTranslationUrl(7, "de", 11);
        HttpResponse<byte[]> response = HttpClient.newHttpClient()
            .send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, response.statusCode());
        assertArrayEquals(Files.readAllBytes(Path.of("example/data/translations/7/11/de.xml")), response.body());

        // No French file exists for file 11, so resolving its URL throws IOException.
        assertThrows(IOException.class, () -> downloadService.getTranslationUrl(7, "fr", 11));
    }

    /** The request as committed: unsaved changes are dropped first. */
    private Resource request() {
        // revert drops anything this resolver holds uncommitted.
        host.resourceResolver().revert();
        return host.resourceResolver().getResource(REQUEST);
    }
}
