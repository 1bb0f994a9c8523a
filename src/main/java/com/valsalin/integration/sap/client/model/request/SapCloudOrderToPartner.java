/*
 * Holds a sales order's partner entries, which fastjson writes as a list under the key results,
 * each entry with capitalized Customer and PartnerFunction keys.
 */
package com.valsalin.integration.sap.client.model.request;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

import java.util.List;

@Data
public class SapCloudOrderToPartner {

    @JSONField(name = "results")
    private List<SapCloudOrderToPartnerDetail> orderToPartnerDetailList;

    @Data
    public static class SapCloudOrderToPartnerDetail {

        @JSONField(name = "Customer")
        private String customer;

        /**
         * Each new entry starts as SH unless a caller sets another value.
         */
        @JSONField(name = "PartnerFunction")
        private String partnerFunction = "SH";
    }
}
