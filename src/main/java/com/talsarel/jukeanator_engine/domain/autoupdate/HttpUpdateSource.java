package com.talsarel.jukeanator_engine.domain.autoupdate;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * An {@link UpdateSource} over HTTP: the build at its URL, and its SHA-256 beside it at the same
 * URL with {@code .sha256} appended, as {@code sha256sum} writes it (the hex digest, optionally
 * followed by the file name).
 */
public class HttpUpdateSource implements UpdateSource {

    private static final String CHECKSUM_SUFFIX = ".sha256";

    private final String url;
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .build();

    public HttpUpdateSource(String url) {
        this.url = url;
    }

    @Override
    public String fetchChecksum() throws IOException {
        HttpResponse<String> response = send(url + CHECKSUM_SUFFIX, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // No checksum file on the server means none is published.
        if (response.statusCode() == 404) {
            return null;
        }
        check(response, url + CHECKSUM_SUFFIX);
        String body = response.body().trim();
        return body.isEmpty() ? null : body.split("\\s+")[0].toLowerCase(Locale.ROOT);
    }

    @Override
    public Instant download(Path destination) throws IOException {
        HttpResponse<Path> response = send(url, HttpResponse.BodyHandlers.ofFile(destination));
        check(response, url);
        return response.headers().firstValue("Last-Modified").map(HttpUpdateSource::parseDate).orElse(null);
    }

    private <T> HttpResponse<T> send(String target, HttpResponse.BodyHandler<T> handler) throws IOException {
        try {
            return client.send(HttpRequest.newBuilder(URI.create(target)).GET().build(), handler);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while fetching " + target, e);
        }
    }

    private static void check(HttpResponse<?> response, String target) throws IOException {
        if (response.statusCode() != 200) {
            throw new IOException("GET " + target + " answered HTTP " + response.statusCode());
        }
    }

    /** An HTTP date, or {@code null} when it cannot be read. */
    private static Instant parseDate(String value) {
        try {
            return ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
