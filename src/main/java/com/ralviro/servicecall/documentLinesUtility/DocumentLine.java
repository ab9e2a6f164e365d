package com.ralviro.servicecall.documentLinesUtility;

import java.io.Serializable;

/**
 * One line of a service-call document; equality and hashing depend only on documentNumber.
 */
public class DocumentLine implements Serializable {
    private String itemName;
    private int documentLineNumber;
    private String documentLineDescription;
    private String documentNumber;
    private int documentLineQuantity;

    /**
     * getting documentLineQuantity
     */
    public int getDocumentLineQuantity() {
        return documentLineQuantity;
    }

    /**
     * setting documentLineQuantity
     */
    public void setDocumentLineQuantity(int documentLineQuantity) {
        this.documentLineQuantity = documentLineQuantity;
    }

    /**
     * getting documentLineDescription
     */
    public String getDocumentLineDescription() {
        return documentLineDescription;
    }

    /**
     * setting documentLineDescription
     */
    public void setDocumentLineDescription(String documentLineDescription) {
        this.documentLineDescription = documentLineDescription;
    }

    /**
     * getting itemName
     */
    public String getItemName() {
        return itemName;
    }

    /**
     * setting itemName
     */
    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    /**
     * getting documentLineNumber
     */
    public int getDocumentLineNumber() {
        return documentLineNumber;
    }

    /**
     * setting documentLineNumber
     */
    public void setDocumentLineNumber(int documentLineNumber) {
        this.documentLineNumber = documentLineNumber;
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
     * Two lines of the same document are equal whatever their item, line number or quantity, and
     * the document numbers are compared ignoring case.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DocumentLine))
            return false;
        DocumentLine other = (DocumentLine) o;
        // Throws NullPointerException when this line's documentNumber is null.
        return getDocumentNumber().equalsIgnoreCase(other.getDocumentNumber());
    }

    /**
     * Derived from documentNumber alone, so all lines of one document share a hash. Each character
     * is folded as equalsIgnoreCase folds it, so numbers that differ only in case hash alike.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        for (char c : getDocumentNumber().toCharArray()) {
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(c));
        }
        return hash;
    }

}
