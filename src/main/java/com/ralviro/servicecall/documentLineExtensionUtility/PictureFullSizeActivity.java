/*
 * Shows one stored picture at full size from the bytes in the "pic" extra. On request it deletes
 * that picture's DocumentExtensions row by the "id" extra and closes, and the calling screen
 * reloads its pictures when it regains focus.
 */
package com.ralviro.servicecall.documentLineExtensionUtility;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ralviro.servicecall.R;
import com.ralviro.servicecall.sqlLite.SQLiteHelper;

public class PictureFullSizeActivity extends Activity {

    private SQLiteDatabase dbW;
    private ImageView mImageView;
    private int ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_full_size);

        Bundle bundle = getIntent().getExtras();
        byte[] byteArray = bundle.getByteArray("pic");
        // The id is the row's _id and is the only condition used by the delete.
        ID = bundle.getInt("id");

        SQLiteHelper slh = SQLiteHelper.getInstance(getApplicationContext());
        dbW = slh.getWritableDatabase();

        mImageView = (ImageView) findViewById(R.id.imageView);
        assert byteArray != null;
        mImageView.setImageBitmap(BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length));
    }

    public void deleteImage(View v) {
        // Only the database row is removed, and the screen closes right after.
        dbW.delete("DocumentExtensions", "_id = " + ID, null);
        finish();
    }
}
