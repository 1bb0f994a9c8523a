/*
 * Holds one SAP customer-product record, with dates read by fastjson in the "yyyy-MM-dd HH:mm:ss"
 * pattern and the other accessors generated by Lombok. equals and hashCode are written by hand, so
 * two records match when their five codes agree ignoring case and both validity dates are equal.
 * The last change time is left out of both methods.
 */
package com.valsalin.integration.sap.client.model.response;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * sap客户产品信息
 */
@Data
public class SapCloudCustomerProduct {
    /**
     * 代表属性(客户编码)
     */
    private String customer;
    /**
     * 销售组织
     */
    private String salesOrganization;
    /**
     * 分销渠道
     */
    private String distributionChannel;
    /**
     * 产品分组
     */
    private String salesGroupNum;
    /**
     * 产品代码
     */
    private String productNum;
    /**
     * 有效期的开始日期
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date effStartDate;
    /**
     * 有效期的结束日期
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date effEndDate;
    /**
     * 最后修改日期
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date lastChangeDateTime;

    /**
     * 编码不区分大小写比较，不比较最后修改日期
     */
    @Override
    public boolean equals(Object source) {
        if (source == null) {
            // A null argument never matches a record.
            return false;
        }
        // A subclass instance also passes this test.
        if (source instanceof SapCloudCustomerProduct target) {
            // StringUtils.equalsIgnoreCase treats two nulls as equal, so "c001" matches "C001" and
            // null matches null. Dates must be exactly equal, down to the millisecond.
            return StringUtils.equalsIgnoreCase(this.customer, target.getCustomer())
                    && StringUtils.equalsIgnoreCase(this.salesOrganization, target.getSalesOrganization())
                    && StringUtils.equalsIgnoreCase(this.distributionChannel, target.getDistributionChannel())
                    && StringUtils.equalsIgnoreCase(this.salesGroupNum, target.getSalesGroupNum())
                    && StringUtils.equalsIgnoreCase(this.productNum, target.getProductNum())
                    && Objects.equals(this.effStartDate, target.getEffStartDate())
                    && Objects.equals(this.effEndDate, target.getEffEndDate());
        }
        // An object of any other type is unequal.
        return false;
    }

    /**
     * 与equals一致：编码忽略大小写，不含最后修改日期
     */
    @Override
    public int hashCode() {
        // Lower-casing with Locale.ROOT gives the same hash for codes that equals treats as equal,
        // such as "ABC" and "abc". A null code stays null, which Objects.hash accepts.
        return Objects.hash(StringUtils.lowerCase(customer, Locale.ROOT), StringUtils.lowerCase(salesOrganization, Locale.ROOT),
                StringUtils.lowerCase(distributionChannel, Locale.ROOT), StringUtils.lowerCase(salesGroupNum, Locale.ROOT),
                StringUtils.lowerCase(productNum, Locale.ROOT), effStartDate, effEndDate);
    }
}
