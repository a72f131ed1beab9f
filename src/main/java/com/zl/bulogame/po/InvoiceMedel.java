/*
 * Holds an invoice's type and heading, is Serializable so it can be passed as one object, and
 * parse builds one from a server JSON object.
 */
package com.zl.bulogame.po;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceMedel implements Serializable {

    private static final long serialVersionUID = -7539534917660018431L;
    private int invoiceType;
    private String invoiceHead;
    private String invoiceTypeName;

    public int getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(int invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceHead() {
        return invoiceHead;
    }

    public void setInvoiceHead(String invoiceHead) {
        this.invoiceHead = invoiceHead;
    }

    public String getInvoiceTypeName() {
        return invoiceTypeName;
    }

    public void setInvoiceTypeName(String invoiceTypeName) {
        this.invoiceTypeName = invoiceTypeName;
    }

    /**
     * Returns null for a null or empty object, so callers must check the result. It fills
     * invoiceHead from invoice_name and invoiceTypeName from invoice_type and never sets
     * invoiceType, which stays 0. A missing key throws JSONException to the caller.
     */
    public static InvoiceMedel parse(JSONObject infoJsonObject)
            throws JSONException {
        InvoiceMedel medel = null;
        if (infoJsonObject != null && infoJsonObject.length() > 0) {
            medel = new InvoiceMedel();
            medel.invoiceHead = infoJsonObject.getString("invoice_name");
            medel.invoiceTypeName = infoJsonObject.getString("invoice_type");
        }
        return medel;
    }
}
