/*
 * A plain holder filled through one setter per field. Only the document number, due date and
 * customer name have getters: the expandable list adapter matches rows by document number and
 * shows the customer name. The other fields are written but never read through this class. Every
 * field is null until its setter runs, except employeeID, which starts at 0.
 */
package com.ralviro.servicecall.documentUtility;

/**
 * A closed service-call document as the server lists it.
 */
public class Document {
    private String documentRemarks;
    private String customerIdentificationNumber;
    private String customerAddress;
    /**
     * Held as text; the adapter compares it with equals against a row's text, so the two must
     * match character for character.
     */
    private String documentNumber;
    /**
     * Text in day-first order, so comparing two due dates as strings does not put them in date
     * order.
     */
    private String documentDueDate;
    private String customerPhone;
    private String customerEmail;
    private String customerName;
    private String customerMobile;
    /**
     * The only numeric field; it stays 0 when setEmployeeID is never called.
     */
    private int employeeID;
    private String employeeName;

    /**
     * setting documentRemarks
     */
    public void setDocumentRemarks(String documentRemarks) {
        this.documentRemarks = documentRemarks;
    }

    /**
     * setting customerIdentificationNumber
     */
    public void setCustomerIdentificationNumber(String customerIdentificationNumber) {
        this.customerIdentificationNumber = customerIdentificationNumber;
    }

    /**
     * setting customerAddress
     */
    public void setCustomerAddress(String customerAddress) {
        this.customerAddress = customerAddress;
    }

    /**
     * getting documentNumber
     */
    public String getDocumentNumber() {
        return documentNumber;
    }

    /**
     * setting documentNumber
     */
    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    /**
     * getting documentDueDate (dd/MM/yyyy)
     */
    public String getDocumentDueDate() {
        return documentDueDate;
    }

    /**
     * setting documentDueDate
     */
    public void setDocumentDueDate(String documentDueDate) {
        this.documentDueDate = documentDueDate;
    }

    /**
     * setting customerPhone
     */
    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    /**
     * setting customerEmail
     */
    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    /**
     * getting customerName
     */
    public String getCustomerName() {
        return customerName;
    }

    /**
     * setting customerName
     */
    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    /**
     * setting customerMobile
     */
    public void setCustomerMobile(String customerMobile) {
        this.customerMobile = customerMobile;
    }

    /**
     * setting employeeID
     */
    public void setEmployeeID(int employeeID) {
        this.employeeID = employeeID;
    }

    /**
     * setting employeeName
     */
    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }
}
