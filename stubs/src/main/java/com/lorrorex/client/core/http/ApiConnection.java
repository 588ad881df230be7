// Stand-in of the translation platform's API client: see README.md.
package com.lorrorex.client.core.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrorex.client.core.http.exceptions.HttpBadRequestException;
import com.lorrorex.client.core.http.exceptions.HttpException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * JSON over HTTP to the platform's API base URL, with the token as a bearer header. HTTP 400 becomes
 * {@link HttpBadRequestException}; any other failure {@link HttpException}.
 */
public class ApiConnection {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpClient client = HttpClient.newHttpClient();
    private final String baseUrl;
    private final String token;

    public ApiConnection(String baseUrl, String token) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.token = token;
    }

    public JsonNode get(String path) {
        return send(request(path).GET());
    }

    public JsonNode post(String path, Object body) {
        try {
            return send(request(path).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofByteArray(MAPPER.writeValueAsBytes(body))));
        } catch (IOException e) {
            throw new HttpException("Cannot write the request body", e);
        }
    }

    private HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(baseUrl + path)).header("Authorization", "Bearer " + token);
    }

    private JsonNode send(HttpRequest.Builder request) {
        HttpResponse<byte[]> response;
        try {
            response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            throw new HttpException("Platform API not reachable: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new HttpException("Interrupted while calling the platform API", e);
        }
        JsonNode body = readBody(response.body());
        if (response.statusCode() / 100 == 2) {
            return body;
        }
        String message = "HTTP " + response.statusCode() + ": " + body.path("error").path("message").asText();
        if (response.statusCode() == 400) {
            throw new HttpBadRequestException(message);
        }
        throw new HttpException(message);
    }

    private static JsonNode readBody(byte[] body) {
        try {
            return body.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(body);
        } catch (IOException e) {
            throw new HttpException("Platform API answered no JSON", e);
        }
    }
}
