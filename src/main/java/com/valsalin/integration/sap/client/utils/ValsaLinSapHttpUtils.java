/*
 * Sends a PATCH with a UTF-8 string body and the caller's headers through the JDK HttpClient, logs
 * the status and body at debug level, and returns only the status code. A failure while sending is
 * rethrown as an unchecked exception that names the URL.
 */
package com.valsalin.integration.sap.client.utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * HTTP工具：hutool 基于 HttpURLConnection，不能发送 PATCH，这里用 JDK 的 java.net.http
 */
@Slf4j
public class ValsaLinSapHttpUtils {

    /**
     * One shared client, fixed to HTTP/1.1, serves every call.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * 发送PATCH请求，返回HTTP状态码
     */
    public static int patch(String url, String body, Map<String, String> headers) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .method("PATCH", HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        // Each map entry becomes one request header; a null map fails here with a
        // NullPointerException.
        headers.forEach(builder::header);
        try {
            HttpResponse<String> response = HTTP_CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            if (log.isDebugEnabled()) {
                log.debug("ValsaLinSapHttpUtils.Patch.StatusCode={};Response={}", response.statusCode(), response.body());
            }
            return response.statusCode();
        } catch (Exception ex) {
            throw new IllegalStateException("PATCH请求失败：" + url, ex);
        }
    }
}
