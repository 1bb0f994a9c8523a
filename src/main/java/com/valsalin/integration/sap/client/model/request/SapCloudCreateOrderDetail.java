/*
 * Wraps a sales order's item list so fastjson serializes it as an object holding a "results"
 * array.
 */
package com.valsalin.integration.sap.client.model.request;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

import java.util.List;

@Data
public class SapCloudCreateOrderDetail {

    /**
     * 销售订单项目
     */
    @JSONField(name = "results")
    private List<SapCloudCreateOrderItem> orderItemList;

}
