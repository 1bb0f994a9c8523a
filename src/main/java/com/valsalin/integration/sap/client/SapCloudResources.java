/*
 * Integer codes for SAP replies: 200, 404 and 500 follow HTTP, 204 marks a successful patch.
 */
package com.valsalin.integration.sap.client;

public class SapCloudResources {

    /**
     * SAP返回的状态码:200-成功、404-没找到、500-错误
     */
    public static final int SAP_CLOUD_RESPONSE_SUCCESS = 200;
    public static final int SAP_CLOUD_RESPONSE_NOT_FOUND = 404;
    /**
     * 700 lies outside the HTTP status range and marks business errors only.
     */
    public static final int SAP_CLOUD_RESPONSE_ERROR = 500;

    /**
     * sap返回业务错误
     */
    public static final int SAP_CLOUD_BIZ_EXCEPTION = 700;

    /**
     * patch 接口成功返回状态码。
     */
    public static final int SAP_CLOUD_PATCH_SUCCESS = 204;
}
