/*
 * Fetches stream data from the cloud API. Both public methods build a path and hand it to get. get
 * sends an authenticated GET, maps status codes to exceptions and turns a 200 body into the
 * requested model with Jackson. One HTTP client and one mapper per instance serve every call.
 */
package com.nordara.storm.cloud.api;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nordara.storm.cloud.api.models.StreamListResponse;
import com.nordara.storm.cloud.api.models.StreamResponse;
import com.nordara.storm.cloud.exceptions.ResourceNotFoundException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Client of the cloud REST API at baseUrl ("http[s]://host:port"). Each call is a GET that sends
 * the access token as "Authorization: Bearer TOKEN" and reads a JSON answer:
 * GET /streams/KEY gives a StreamResponse, GET /streams?published=true&amp;sourceType=PULL a
 * StreamListResponse. A 404 means the key is unknown.
 */
public class CloudApiService {
    /**
     * Used as the client's connect timeout and as each request's timeout; running over either
     * makes send throw.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final String baseUrl;
    private final String token;
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    /**
     * Unknown JSON fields are skipped, so extra fields in an API answer do not break reading the
     * models.
     */
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public CloudApiService(String baseUrl, String token) {
        this.baseUrl = baseUrl;
        this.token = token;
    }

    public StreamResponse getStreamByKey(String streamKey) throws ResourceNotFoundException, Exception {
        // The key is form-encoded, so characters such as '/' cannot change the path; a space
        // becomes '+'.
        return get("/streams/" + URLEncoder.encode(streamKey, StandardCharsets.UTF_8), StreamResponse.class);
    }

    public StreamListResponse getPublishedPullingStreams() throws Exception {
        return get("/streams?published=true&sourceType=PULL", StreamListResponse.class);
    }

    private <T> T get(String path, Class<T> type) throws ResourceNotFoundException, IOException, InterruptedException {
        // baseUrl and path are concatenated as they are, so a baseUrl ending in '/' gives a
        // doubled slash; malformed text makes URI.create throw IllegalArgumentException.
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("Authorization", "Bearer " + token)
                .timeout(TIMEOUT)
                .GET().build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

        // 404 is tested before the general non-200 test, so callers can tell an unknown key apart
        // from other failures.
        if (response.statusCode() == 404) {
            throw new ResourceNotFoundException();
        }
        if (response.statusCode() != 200) {
            throw new IOException("Cloud API answered " + response.statusCode() + " to " + path);
        }
        return mapper.readValue(response.body(), type);
    }
}
