/*
 * Tests the product client: a lookup by code and a paged change-window list, both on A_Product
 * with descriptions, sales data and units expanded. The checks cover how the sales unit and its
 * quantity numerator are chosen, which sales entries are kept, and which input is rejected before
 * any request.
 */
package com.valsalin.integration.sap.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valsalin.integration.sap.client.SapClientTestSupport;
import com.valsalin.integration.sap.client.model.response.SapCloudProduct;
import com.valsalin.integration.sap.client.model.response.SelectSapCloudResponse;

import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Jobs 9 and 10: products.
 */
class SapCloudProductClientTest extends SapClientTestSupport {

    /**
     * Every product query starts with this; the filter follows.
     */
    private static final String EXPAND = "A_Product?$expand=to_Description,to_SalesDelivery,to_ProductUnitsOfMeasure&$filter=";

    @Autowired
    private SapCloudProductClient productClient;

    /**
     * Builds one product row with base unit EA and one description, splicing in the given sales
     * and unit rows.
     */
    private static String product(String code, String salesDelivery, String units) {
        return """
                {"Product":"%s","BaseUnit":"EA","to_Description":{"results":[{"ProductDescription":"Widget %s"}]},
                 "to_SalesDelivery":{"results":[%s]},"to_ProductUnitsOfMeasure":{"results":[%s]}}""".formatted(code, code, salesDelivery, units);
    }

    @Test
    void productByCodeWorksOutItsSalesUnit() {
        // Unit entries: EA with numerator 1 and BOX with numerator 12.
        String units = "{\"AlternativeUnit\":\"EA\",\"QuantityNumerator\":\"1\"},{\"AlternativeUnit\":\"BOX\",\"QuantityNumerator\":\"12\"}";
        // P'1 has a PAL entry marked for deletion and a lowercase box entry; P2 has an empty sales
        // unit and its own BaseUnit KG.
        answer(results(2, product("P'1", "{\"SalesMeasureUnit\":\"PAL\",\"IsMarkedForDeletion\":true},{\"SalesMeasureUnit\":\"box\"}", units)
                + "," + product("P2", "{\"SalesMeasureUnit\":\"\",\"BaseUnit\":\"KG\"}", units)));

        SelectSapCloudResponse<List<SapCloudProduct>> response = productClient.selectSapCloudProductByCode("P'1");

        assertEquals(EXPAND + "(Product eq 'P''1')&$inlinecount=allpages", CALLS.get(0).path());
        assertEquals("productUrl", CALLS.get(0).url());
        SapCloudProduct product = response.getContent().get(0);
        // The description comes from the description entry.
        assertEquals("Widget P'1", product.getProductDescription());
        // The entry marked for deletion is dropped, leaving one.
        assertEquals(1, product.getSapCloudProductSalesDelivery().size());
        assertEquals("12", product.getQuantityNumerator());
        // Sales unit box matches unit entry BOX regardless of case, giving numerator 12 and the
        // unit entry's name.
        assertEquals("BOX", product.getQuantityUnitName());
        // a sales unit that no unit entry names falls back to the base unit
        assertEquals("1", response.getContent().get(1).getQuantityNumerator());
        assertEquals("EA", response.getContent().get(1).getQuantityUnitName());
        assertEquals(2, response.getTotal());

        // An empty code is rejected before any request, so the call count stays at 1.
        assertThrows(IllegalArgumentException.class, () -> productClient.selectSapCloudProductByCode(""));
        assertEquals(1, CALLS.size());
    }

    @Test
    void productListIsPagedByWindow() throws Exception {
        // a product without descriptions is still read
        answer(results(45, product("P1", "", "").replace("{\"ProductDescription\":\"Widget P1\"}", "")));

        // the window is sent in UTC whatever the JVM's time zone
        SelectSapCloudResponse<List<SapCloudProduct>> response = inShanghai(() -> productClient.selectSapCloudProductList(
                Date.from(Instant.parse("2024-03-01T00:00:00Z")), Date.from(Instant.parse("2024-03-02T12:00:00Z")), 2, 20));

        // Page 2 of size 20 skips 20.
        assertEquals(EXPAND + "(LastChangeDateTime ge datetimeoffset'2024-03-01T00:00:00') and (LastChangeDateTime le datetimeoffset'2024-03-02T12:00:00')"
                + "&$top=20&$skip=20&$inlinecount=allpages", CALLS.get(0).path());
        // With no sales entries the unit is the base unit EA.
        assertEquals("EA", response.getContent().get(0).getQuantityUnitName());
        // Without description entries the description is null.
        assertNull(response.getContent().get(0).getProductDescription());
        // 45 rows at 20 per page give 3 pages.
        assertEquals(3, response.getPages());
        assertEquals(45, response.getTotal());

        // A null window with page 0 is rejected.
        assertThrows(IllegalArgumentException.class, () -> productClient.selectSapCloudProductList(null, null, 0, 20));
    }
}
