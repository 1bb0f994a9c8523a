/*
 * Lombok data holder for one ledger line item on a customer account, carrying the accounting
 * document keys, the amount in company code currency and its debit or credit code.
 */
package com.valsalin.integration.sap.client.model.response;

import lombok.Data;

import java.math.BigDecimal;

@Data
public class SapCloudCustomerAccountResponse {

    private String ID;

    private String SourceLedger;

    private String CompanyCode;

    private String FiscalYear;

    private String AccountingDocument;

    private String LedgerGLLineItem;

    private String Ledger;

    private String Customer;

    private String GLAccount;

    private String FinancialAccountType;

    /**
     * A primitive, so an absent value reads as false.
     */
    private boolean IsReversed;

    /**
     * BigDecimal keeps the amount exact instead of rounding it as a binary floating-point value
     * would.
     */
    private BigDecimal AmountInCompanyCodeCurrency;

    private String DebitCreditCode;

    private String CompanyCodeCurrency;
}
