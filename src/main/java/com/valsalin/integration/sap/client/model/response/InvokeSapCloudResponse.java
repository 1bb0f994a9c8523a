package com.valsalin.integration.sap.client.model.response;

import lombok.Data;

/**
 * SAP创建、取消、签收等调用接口的返回结构
 */
@Data
public class InvokeSapCloudResponse<T> {

    /**
     * 状态码
     */
    private int code;

    /**
     * 错误信息
     */
    private String error;

    /**
     * SAP返回的业务消息
     */
    private String message;

    /**
     * 调用结果
     */
    private T content;

    /**
     * 原始请求
     */
    private String originalRequest;

    /**
     * 原始响应
     */
    private String originalResponse;
}
