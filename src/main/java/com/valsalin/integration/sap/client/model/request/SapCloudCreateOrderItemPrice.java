/*
 * Wraps an order item's pricing elements so they serialize as {"results": [...]} under the item's
 * to_PricingElement key.
 */
package com.valsalin.integration.sap.client.model.request;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

import java.util.List;

@Data
public class SapCloudCreateOrderItemPrice {

    /**
     * 订单行项目定价明细
     */
    @JSONField(name = "results")
    private List<SapCloudOrderPricingElementDetail> orderItemPricingElementList;

}
