/*
 * Generic envelope returned by the query methods: a status code, an error text, the typed content,
 * paging figures and the raw request and response strings. A new instance already holds the
 * success code, so it reads as successful until something sets another code.
 */
package com.valsalin.integration.sap.client.model.response;

import com.valsalin.integration.sap.client.SapCloudResources;
import lombok.Data;

/**
 * SAP查询接口的统一返回结构
 */
@Data
public class SelectSapCloudResponse<T> {

    /**
     * 状态码，新建时即为成功(200)
     */
    private int code = SapCloudResources.SAP_CLOUD_RESPONSE_SUCCESS;

    /**
     * 错误信息
     */
    private String error;

    /**
     * 查询结果
     */
    private T content;

    /**
     * 总页数
     */
    private int pages;

    /**
     * 当前页码
     */
    private int pageIndex;

    /**
     * 每页条数
     */
    private int pageSize;

    /**
     * 总条数
     */
    private int total;

    /**
     * 原始请求
     */
    private String originalRequest;

    /**
     * 原始响应
     */
    private String originalResponse;

    /**
     * 是否成功
     */
    public boolean success() {
        // Compares against the same constant the code field starts with.
        return code == SapCloudResources.SAP_CLOUD_RESPONSE_SUCCESS;
    }
}
