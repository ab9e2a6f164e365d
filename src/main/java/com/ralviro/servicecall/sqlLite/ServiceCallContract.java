package com.ralviro.servicecall.sqlLite;

import android.provider.BaseColumns;

/**
 * Table and column names shared with SQLiteHelper. onCreate only runs on a new database, so
 * changing a name here needs a DATABASE_VERSION bump, or existing databases keep the old columns.
 */
public final class ServiceCallContract {

    public ServiceCallContract() {
    }

    /* Inner class that defines the table contents */
    public static abstract class Documents implements BaseColumns {
        /**
         * BaseColumns supplies _ID, but this table is created without an _id column. Its key is
         * documentNumber.
         */
        public static final String TABLE_NAME = "Documents";
        public static final String COLUMN_NAME_DOCUMENT_NUMBER = "documentNumber";  //text - Document number.
        public static final String COLUMN_NAME_DOCUMENT_REMARKS = "documentRemarks";  //text - Document remarks.
        public static final String COLUMN_NAME_DOCUMENT_DUE_DATE = "documentDueDate";  //text - Document due date.
        public static final String COLUMN_NAME_CUSTOMER_IDENTIFICATION_NUMBER = "customerIdentificationNumber";  //text - Customer identification number.
        public static final String COLUMN_NAME_CUSTOMER_ADDRESS = "customerAddress";  //text - Customer address.
        public static final String COLUMN_NAME_CUSTOMER_PHONE = "customerPhone";  //text - Customer phone.
        public static final String COLUMN_NAME_CUSTOMER_EMAIL = "customerEmail";  //text - Customer email.
        public static final String COLUMN_NAME_CUSTOMER_NAME = "customerName";  //text - Customer name.
        public static final String COLUMN_NAME_DOCUMENT_STATUS = "documentStatus";  //int - Document status.
        public static final String COLUMN_NAME_CUSTOMER_MOBILE = "customerMobile";  //text - Customer mobile.
        public static final String COLUMN_NAME_EMPLOYEE_ID = "employeeID";  //int - Employee id.
        public static final String COLUMN_NAME_EMPLOYEE_NAME = "employeeName";  //text - Employee name.


    }

    /**
     * Here _ID is an autoincrementing key. documentNumber uses the same name as in Documents and
     * links each line to its document.
     */
    public static abstract class DocumentLines implements BaseColumns {
        public static final String TABLE_NAME = "DocumentLines";
        public static final String COLUMN_NAME_DOCUMENT_LINE_QUANTITY = "documentLineQuantity";  //int - Document line quantity.
        public static final String COLUMN_NAME_DOCUMENT_LINE_DESCRIPTION = "documentLineDescription";  //text - Document line description.
        public static final String COLUMN_NAME_DOCUMENT_LINE_NUMBER = "documentLineNumber";  //int - Document line number.
        /**
         * The stored column is "itemName", whatever the constant's name says.
         */
        public static final String COLUMN_NAME_CUSTOMER_ITEM_NAME = "itemName";  //text - Item name.
        public static final String COLUMN_NAME_DOCUMENT_NUMBER = "documentNumber";  //text - Document number.
        public static final String COLUMN_NAME_DOCUMENT_LINE_SERIAL_NUMBER = "documentLineSerialNumber";  //text - Document line serial number.
        public static final String COLUMN_NAME_DOCUMENT_LINE_REMARK = "documentLineRemark";  //text - Document line remark.
        /**
         * Stored as text, and it defaults to a single space when not set.
         */
        public static final String COLUMN_NAME_DOCUMENT_LINE_IS_VALID = "documentLineIsValid";  //text - Document line is valid.
        public static final String COLUMN_NAME_DOCUMENT_LINE_IS_DONE = "documentLineIsDone";  //text - Document line is done.
    }

    /**
     * Pictures attached to document lines, found by document number and line number.
     */
    public static abstract class DocumentExtensions implements BaseColumns {
        public static final String TABLE_NAME = "DocumentExtensions";
        public static final String COLUMN_NAME_DOCUMENT_EXTENSION_DOCUMENT_NUMBER = "documentExtensionDocumentNumber";  //text - DocumentExtension document number.
        public static final String COLUMN_NAME_DOCUMENT_EXTENSION_LINE_NUMBER = "documentExtensionLineNumber";  //int - DocumentExtension line number.
        public static final String COLUMN_NAME_DOCUMENT_EXTENSION_PICTURE = "documentExtensionPicture";  //blob - DocumentExtension picture.
    }
}
