/*
 * Calls SAP Cloud endpoints over HTTP with basic authentication through protected methods meant
 * for subclasses. GET and POST are sent with Hutool and return the raw response body as text.
 * PATCH builds a header map and passes it to ValsaLinSapHttpUtils, returning that helper's int
 * result unchanged. A separate parser reads the total record count from an OData-style JSON
 * response. Calls share no state besides the logger.
 */
package com.valsalin.integration.sap.client;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSONObject;
import com.valsalin.integration.sap.client.utils.ValsaLinSapHttpUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SapCloudClient {


    private static final Logger log = LoggerFactory.getLogger(SapCloudClient.class);


    /**
     * 调用get方法
     *
     * @param httpUrl
     * @param path
     * @param userName
     * @param password
     */
    protected String callHttpGetMethod(String httpUrl, String path, String userName, String password) {
        // The credentials are encoded into an Authorization header value on every call, so changed
        // credentials take effect on the next request.
        String basicAuth = HttpUtil.buildBasicAuth(userName, password, StandardCharsets.UTF_8);
        if (log.isDebugEnabled()) {
            log.debug("Sap4CloudClient.Path={}", path);
        }
        // The path is sent in a custom PATH header and is not appended to the URL, so the request
        // goes to httpUrl exactly as given.
        HttpRequest getHttpRequest = HttpRequest.get(httpUrl).header("Authorization", basicAuth).header("PATH", path).header("Accept", "*/*");

        // Try-with-resources closes the response once the body is read; the body is returned
        // whatever the status code, so error replies reach callers as text.
        try (HttpResponse httpResponse = getHttpRequest.execute()) {
            return httpResponse.body();
        }

    }

    /**
     * 调用post方法
     *
     * @param httpUrl
     * @param requestBody
     * @param userName
     * @param password
     */
    protected String callHttpPostMethod(String httpUrl, String path, String requestBody, String userName, String password) {
        String basicAuth = HttpUtil.buildBasicAuth(userName, password, StandardCharsets.UTF_8);
        if (log.isDebugEnabled()) {
            log.debug("Sap4CloudClient.Path={}", path);
        }
        HttpRequest postHttpRequest = HttpRequest.post(httpUrl)
            .header("Authorization", basicAuth)
            .header("PATH", path)
            .header("Accept", "*/*");

        // The body is set as a raw string, and no Content-Type header is added in this method.
        postHttpRequest = postHttpRequest.body(requestBody);
        try (HttpResponse httpResponse = postHttpRequest.execute()) {
            return httpResponse.body();
        }
    }

    /**
     * 调用patch方法
     *
     * @param httpUrl
     * @param requestBody
     * @param userName
     * @param password
     */
    protected int callHttpPatchMethod(String httpUrl, String path, String requestBody, String userName, String password) {
        String basicAuth = HttpUtil.buildBasicAuth(userName, password, StandardCharsets.UTF_8);
        if (log.isDebugEnabled()) {
            log.debug("Sap4CloudClient.Path={}", path);
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", basicAuth);
        headers.put("PATH", path);
        // Under HTTP conditional rules, If-Match "*" lets the update apply to whatever version of
        // the entity currently exists.
        headers.put("If-Match","*");
        headers.put("Content-Type","application/json");

        return ValsaLinSapHttpUtils.patch(httpUrl, requestBody, headers);
    }

    /**
     * 解析获取sap返回的总条数
     *
     * @param responseValue
     */
    protected int parseResponseTotalCount(String responseValue) {
        JSONObject productResponseJson = JSONObject.parseObject(responseValue);
        JSONObject rootJsonObject = productResponseJson.getJSONObject("d");
        // A response without a "d" object counts as zero records.
        if (rootJsonObject == null) {
            return 0;
        }
        // For example {"d":{"__count":"42"}} yields 42; with fastjson, a missing __count also
        // yields 0.
        return rootJsonObject.getIntValue("__count");
    }
}
