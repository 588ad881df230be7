// Stand-in of the translation platform's server: see README.md. Loopback only.
package com.lorrorex.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves a data folder {@code <projectId>/<fileId>/}: {@code progress.json} (an array of rows with
 * {@code languageId}, {@code translationProgress} and {@code approvalProgress}) and one translated file per
 * language, {@code <languageId>.<ext>}.
 */
public final class PlatformServer implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern PROGRESS = Pattern.compile("/projects/([^/]+)/files/([^/]+)/languages/progress");
    private static final Pattern BUILD = Pattern.compile("/projects/([^/]+)/translations/builds/files/([^/]+)");
    private static final Pattern DOWNLOAD = Pattern.compile("/downloads/([^/]+)/([^/]+)/([^/]+)");
    private static final Pattern LANGUAGE = Pattern.compile("[A-Za-z]{2,3}(-[A-Za-z0-9]+)*");

    private final HttpServer server;
    private final Path dataFolder;

    private PlatformServer(int port, Path dataFolder) throws IOException {
        this.dataFolder = dataFolder;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this::handle);
    }

    /**
     * Starts the server on a loopback port; port 0 takes a free one.
     */
    public static PlatformServer start(int port, Path dataFolder) throws IOException {
        PlatformServer platform = new PlatformServer(port, dataFolder);
        platform.server.start();
        return platform;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: PlatformServer <port> <data folder>");
            System.exit(2);
        }
        PlatformServer platform = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Platform stand-in serving " + args[1] + " at " + platform.getBaseUrl());
    }

    /**
     * The handler never reads the Authorization header, so any token or none is accepted here,
     * unlike the platform's API, which refuses calls that carry no valid token.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            Matcher matcher;
            if ((matcher = PROGRESS.matcher(path)).matches() && "GET".equals(exchange.getRequestMethod())) {
                progress(exchange, fileFolder(matcher.group(1), matcher.group(2)), query(uri));
            } else if ((matcher = BUILD.matcher(path)).matches() && "POST".equals(exchange.getRequestMethod())) {
                Path folder = fileFolder(matcher.group(1), matcher.group(2));
                String language = MAPPER.readTree(exchange.getRequestBody()).path("targetLanguageId").asText("");
                if (language.isBlank()) {
                    throw new Refusal(400, "targetLanguageId is required");
                }
                translatedFile(folder, language);
                sendJson(exchange, 201, Map.of("data", Map.of("url", getBaseUrl() + "/downloads/"
                    + matcher.group(1) + "/" + matcher.group(2) + "/" + language)));
            } else if ((matcher = DOWNLOAD.matcher(path)).matches() && "GET".equals(exchange.getRequestMethod())) {
                byte[] bytes = Files.readAllBytes(
                    translatedFile(fileFolder(matcher.group(1), matcher.group(2)), matcher.group(3)));
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            } else {
                throw new Refusal(404, "No such call: " + exchange.getRequestMethod() + " " + path);
            }
        } catch (Refusal refusal) {
            sendJson(exchange, refusal.status, Map.of("error", Map.of("message", refusal.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private void progress(HttpExchange exchange, Path folder, Map<String, String> query) throws IOException {
        int limit = number(query.getOrDefault("limit", "25"), "limit");
        int offset = number(query.getOrDefault("offset", "0"), "offset");
        if (limit < 1 || limit > 500 || offset < 0) {
            throw new Refusal(400, "limit must be 1..500 and offset not negative");
        }
        Path progress = folder.resolve("progress.json");
        if (!Files.isRegularFile(progress)) {
            throw new Refusal(404, "No progress for this file");
        }
        List<JsonNode> rows = new ArrayList<>();
        MAPPER.readTree(progress.toFile()).forEach(rows::add);
        List<JsonNode> page = offset >= rows.size()
            ? Collections.emptyList() : rows.subList(offset, Math.min(rows.size(), offset + limit));
        sendJson(exchange, 200, Map.of("data", page));
    }

    private Path fileFolder(String projectId, String fileId) {
        Path project = dataFolder.resolve(String.valueOf(positiveId(projectId, "projectId")));
        if (!Files.isDirectory(project)) {
            throw new Refusal(404, "Project not found: " + projectId);
        }
        Path file = project.resolve(String.valueOf(positiveId(fileId, "fileId")));
        if (!Files.isDirectory(file)) {
            throw new Refusal(404, "File not found: " + fileId);
        }
        return file;
    }

    private static Path translatedFile(Path folder, String language) throws IOException {
        if (LANGUAGE.matcher(language).matches()) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, language + ".*")) {
                for (Path file : files) {
                    return file;
                }
            }
        }
        throw new Refusal(404, "No translation for language: " + language);
    }

    private static long positiveId(String value, String name) {
        long id = number(value, name);
        if (id < 1) {
            throw new Refusal(400, name + " must be a positive whole number: " + value);
        }
        return id;
    }

    private static int number(String value, String name) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Refusal(400, name + " must be a whole number: " + value);
        }
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
        }
        return query;
    }

    private static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class Refusal extends RuntimeException {
        private final int status;

        private Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
