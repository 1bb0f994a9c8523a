/*
 * Wraps the pricing element rows so that they are written as an object holding a results array,
 * which the order request nests under to_PricingElement.
 */
package com.valsalin.integration.sap.client.model.request;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

import java.util.List;

/**
 * 定价元素
 **/
@Data
public class SapCloudOrderPricingElement {

    /**
     * fastjson writes this list under the key results.
     */
    @JSONField(name = "results")
    private List<SapCloudOrderPricingElementDetail> orderPricingElementDetailList;

}
