/*
 * A plain holder for one bank row: an id, a bank name and an IFSC code, all as public mutable
 * fields.
 */
package com.mobile.androidapprecharge;

public class IfscEntry {

    public String id;
    public String bankName;
    public String ifscCode;

    public IfscEntry(String id, String bankName, String ifscCode) {
        this.id = id;
        this.bankName = bankName;
        this.ifscCode = ifscCode;
    }
}
