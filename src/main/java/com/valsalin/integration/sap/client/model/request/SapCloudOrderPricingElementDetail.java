package com.valsalin.integration.sap.client.model.request;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

/**
 * 定价元素
 **/
@Data
public class SapCloudOrderPricingElementDetail {

    /**
     * 条件类型
     */
    @JSONField(name = "ConditionType")
    private String conditionType;

    /**
     * 利润的百分比,金额数值
     */
    @JSONField(name = "ConditionRateValue")
    private String conditionRateValue;


    /**
     * 条件基价值
     */
    @JSONField(name = "ConditionQuantity")
    private String conditionQuantity;

    /**
     * 条件基价值单位
     */
    @JSONField(name = "ConditionQuantityUnit")
    private String conditionQuantityUnit;

}
