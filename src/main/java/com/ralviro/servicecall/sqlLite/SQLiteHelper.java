/*
 * Creates and versions the app's local SQLite database of documents, their lines and pictures
 * attached to lines, through one shared SQLiteOpenHelper. The create statements are built by
 * joining the column names from ServiceCallContract with type strings. Rows in the three tables
 * are related only by matching document number and line number values; no foreign keys are
 * declared. Whenever the stored version differs from DATABASE_VERSION, upward or downward, all
 * three tables are dropped and recreated, so local data is not kept across a version change.
 */
package com.ralviro.servicecall.sqlLite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {


    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 12;
    public static final String DATABASE_NAME = "ServiceCall.db";
    /**
     * Each type string starts with a space so it can be appended straight after a column name.
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String BLOB_TYPE = " BLOB";
    /**
     * Documents are keyed by the document number text; status defaults to 0 when an insert leaves
     * it out.
     */
    private static final String SQL_CREATE_DOCUMENTS =
            "CREATE TABLE " + ServiceCallContract.Documents.TABLE_NAME + " (" +
                    ServiceCallContract.Documents.COLUMN_NAME_DOCUMENT_NUMBER + " TEXT PRIMARY KEY " + COMMA_SEP +
                    ServiceCallContract.Documents.COLUMN_NAME_DOCUMENT_REMARKS + TEXT_TYPE + COMMA_SEP +
                    ServiceCallContract.Documents.COLUMN_NAME_DOCUMENT_DUE_DATE + TEXT_TYPE + COMMA_SEP +
                    ServiceCallContract.Documents.COLUMN_NAME_CUSTOMER_IDENTIFICATION_NUMBER + TEXT_TYPE + COMMA_SEP +
                    ServiceCallContract.Documents.COLUMN_NAME_CUSTOMER_ADDRESS + TEXT_TYPE + COMMA_SEP +
                    ServiceCallContract.Documents.COLUMN_NAME_CUSTOMER_PHONE + TEXT_TYPE + COMMA_SEP +
                    ServiceCallContract.Documents.COLUMN_NAME_CUSTOMER_EMAIL + TEXT_TYPE + COMMA_SEP +
                    ServiceCallContract.Documents.COLUMN_NAME_CUSTOMER_NAME + TEXT_TYPE + COMMA_SEP +
                    ServiceCallContract.Documents.COLUMN_NAME_DOCUMENT_STATUS + INTEGER_TYPE + " DEFAULT 0 " + COMMA_SEP +
                    ServiceCallContract.Documents.COLUMN_NAME_CUSTOMER_MOBILE + TEXT_TYPE + COMMA_SEP +
                    ServiceCallContract.Documents.COLUMN_NAME_EMPLOYEE_ID + INTEGER_TYPE + COMMA_SEP +
                    ServiceCallContract.Documents.COLUMN_NAME_EMPLOYEE_NAME + TEXT_TYPE + " )";
    /**
     * Lines get an autoincrement _ID from BaseColumns and carry their document's number in a plain
     * text column; isValid and isDone default to a one-space string rather than null.
     */
    private static final String SQL_CREATE_DOCUMENT_LINES =
            "CREATE TABLE " + ServiceCallContract.DocumentLines.TABLE_NAME + " (" +
                    ServiceCallContract.DocumentLines._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    ServiceCallContract.DocumentLines.COLUMN_NAME_DOCUMENT_LINE_QUANTITY + INTEGER_TYPE + COMMA_SEP +
                    ServiceCallContract.DocumentLines.COLUMN_NAME_DOCUMENT_LINE_DESCRIPTION + TEXT_TYPE + COMMA_SEP +
                    ServiceCallContract.DocumentLines.COLUMN_NAME_DOCUMENT_LINE_NUMBER + INTEGER_TYPE + COMMA_SEP +
                    ServiceCallContract.DocumentLines.COLUMN_NAME_CUSTOMER_ITEM_NAME + TEXT_TYPE + COMMA_SEP +
                    ServiceCallContract.DocumentLines.COLUMN_NAME_DOCUMENT_NUMBER + TEXT_TYPE + COMMA_SEP +
                    ServiceCallContract.DocumentLines.COLUMN_NAME_DOCUMENT_LINE_SERIAL_NUMBER + TEXT_TYPE + COMMA_SEP +
                    ServiceCallContract.DocumentLines.COLUMN_NAME_DOCUMENT_LINE_REMARK + TEXT_TYPE + COMMA_SEP +
                    ServiceCallContract.DocumentLines.COLUMN_NAME_DOCUMENT_LINE_IS_VALID + TEXT_TYPE + " DEFAULT \' \' " + COMMA_SEP +
                    ServiceCallContract.DocumentLines.COLUMN_NAME_DOCUMENT_LINE_IS_DONE + TEXT_TYPE + " DEFAULT \' \' " + " )";
    /**
     * Each extension row holds one picture blob tied to a document number and a line number.
     */
    private static final String SQL_CREATE_DOCUMENT_EXTENTION =
            "CREATE TABLE " + ServiceCallContract.DocumentExtensions.TABLE_NAME + " (" +
                    ServiceCallContract.DocumentExtensions._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    ServiceCallContract.DocumentExtensions.COLUMN_NAME_DOCUMENT_EXTENSION_DOCUMENT_NUMBER + TEXT_TYPE + COMMA_SEP +
                    ServiceCallContract.DocumentExtensions.COLUMN_NAME_DOCUMENT_EXTENSION_LINE_NUMBER + INTEGER_TYPE + COMMA_SEP +
                    ServiceCallContract.DocumentExtensions.COLUMN_NAME_DOCUMENT_EXTENSION_PICTURE + BLOB_TYPE + " )";
    /**
     * IF EXISTS lets the drops run even where a table is absent.
     */
    private static final String SQL_DELETE_DOCUMENTS =
            "DROP TABLE IF EXISTS " + ServiceCallContract.Documents.TABLE_NAME;
    private static final String SQL_DELETE_DOCUMENT_LINES =
            "DROP TABLE IF EXISTS " + ServiceCallContract.DocumentLines.TABLE_NAME;
    private static final String SQL_DELETE_DOCUMENT_EXTENSIONS =
            "DROP TABLE IF EXISTS " + ServiceCallContract.DocumentExtensions.TABLE_NAME;
    /**
     * The single shared helper, created lazily by getInstance.
     */
    private static SQLiteHelper sInstance;

    /**
     * synchronized so two threads calling at first use cannot both create a helper; every later
     * caller receives the same object.
     */
    public static synchronized SQLiteHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new SQLiteHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Private, so getInstance is the only way to obtain a helper.
     */
    private SQLiteHelper(Context context) {
        // Null selects the default cursor factory; SQLiteOpenHelper compares the version passed
        // here with the stored one to choose onCreate, onUpgrade or onDowngrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs only when the database file is first created; the order of the three statements
        // does not matter because no table references another.
        sqLiteDatabase.execSQL(SQL_CREATE_DOCUMENTS);
        sqLiteDatabase.execSQL(SQL_CREATE_DOCUMENT_LINES);
        sqLiteDatabase.execSQL(SQL_CREATE_DOCUMENT_EXTENTION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Discard all data and recreate the tables
        sqLiteDatabase.execSQL(SQL_DELETE_DOCUMENTS);
        sqLiteDatabase.execSQL(SQL_DELETE_DOCUMENT_LINES);
        sqLiteDatabase.execSQL(SQL_DELETE_DOCUMENT_EXTENSIONS);
        // Reuses onCreate so upgraded and fresh databases end up with identical schemas.
        onCreate(sqLiteDatabase);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades rebuild the same way; without this override SQLiteOpenHelper's default
        // onDowngrade throws instead.
        onUpgrade(db, oldVersion, newVersion);
    }


}
