package com.pribevan.mars.view.frame;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.view.frame.chrome.ChromeClient;

import java.io.File;

public class UJFileChooserActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // Both branches of onActivityResult answer request code 100.
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // API 21 is where WebChromeClient.onShowFileChooser delivers choices as Uri[]; older
        // versions use the single-Uri callback kept by ChromeClient.
        if(android.os.Build.VERSION.SDK_INT >=21)
        {
            if (requestCode == 100)
            {
                ValueCallback<Uri[]> mFilePathCallback_array = ChromeClient.getFileCallbackArray();

                // Nobody is waiting for a file, so the activity just closes without answering.
                if(mFilePathCallback_array == null)
                {
                    finish();
                    return;
                }

                // A cancelled pick normally comes back with no data; answering null tells the
                // WebView that no file was chosen.
                if(data == null || data.getData() == null)
                {
                    mFilePathCallback_array.onReceiveValue(null);
                    finish();
                    return;
                }

                // Select from gallery
                Uri uri = data.getData();
                // A path that cannot be resolved, such as a non-primary storage volume, is
                // answered with null, the same as a cancel.
                String filePath = getFilePathFromUri(uri);
                if (filePath == null) {
                    mFilePathCallback_array.onReceiveValue(null);
                    finish();
                    return;
                }

                File targetFile = new File(filePath);
                Uri resultUris[] = { Uri.fromFile(targetFile)};

                mFilePathCallback_array.onReceiveValue(resultUris);
                // Clears the callback so a later chooser starts fresh.
                ChromeClient.clearFileCallbackArray();
                ChromeClient.clearFileIntent();
            }
        }
        else
        {
            if (requestCode == 100) {
                ValueCallback<Uri> mFilePathCallback = ChromeClient.getFileCallback();
                ValueCallback<String[]> mFilePathCallback_array = ChromeClient.getStringArrayCallback();

                Uri mCapturedImageURI = null;

                // Neither older-style callback is pending, so there is nothing to answer.
                if (mFilePathCallback == null && mFilePathCallback_array == null) {
                    finish();
                    return;
                }
                // Only a RESULT_OK result with data yields a Uri; a cancel leaves it null and goes
                // to the else branch.
                if (data != null && resultCode == RESULT_OK) {
                    mCapturedImageURI = data.getData();
                }
                if (Build.VERSION.SDK_INT >= 19 && mCapturedImageURI != null) {

                    if (mFilePathCallback != null) {
                        String result = "file://" + getFilePathFromUri(mCapturedImageURI);
                        mFilePathCallback.onReceiveValue(Uri.parse(result));
                    } else if (mFilePathCallback_array != null) {
                        String result = getFilePathFromUri(mCapturedImageURI);
                        mFilePathCallback_array.onReceiveValue(new String[]{result});
                    }
                } else {
                    // Below API 19, or with no Uri, the single callback gets the raw Uri, which
                    // may be null. The String[] callback gets null.
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(mCapturedImageURI);
                    } else {
                        mFilePathCallback_array.onReceiveValue(null);
                    }
                }

                ChromeClient.clearStringArrayCallback();
                ChromeClient.clearFileCallback();
            }
        }
        // Reached on every path that did not return early, including request codes other than 100,
        // so the activity never lingers.
        finish();
        return;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //根據Uri判斷
    private boolean isExternalStorageUri(Uri uri) {
        // The three checks compare the Uri authority with the platform's external-storage,
        // downloads and media document providers.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }
    private boolean isDownloadsUri(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }
    private boolean isMediaUri(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    private String queryDataPath(Uri uri, String selection, String[] selectionArgs) {
        // MediaStore.Images.Media.DATA is the "_data" column, and this method uses it as a generic
        // file-path column for any provider it queries.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = MarsMain.Instance().GetContext().getContentResolver().query(uri, projection, selection, selectionArgs, null);
            // Only the first row is read. A null cursor or an empty result returns null, and the
            // cursor is closed in every case.
            if (cursor != null && cursor.moveToFirst()) {
                // Throws if the provider does not expose the column; the exception is not caught
                // here.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    private String getFilePathFromUri(Uri uri)
    {
        boolean isKitKat = Build.VERSION.SDK_INT >= 19;//大于系統 19 即為 4.4+的系統
        if (isKitKat && DocumentsContract.isDocumentUri(MarsMain.Instance().GetContext(), uri))
        {
            if (isExternalStorageUri(uri))
            {
                // For example, "primary:DCIM/a.jpg" splits into "primary" and "DCIM/a.jpg", giving
                // the external storage directory plus "/DCIM/a.jpg". Other volume ids fall through
                // to the final null.
                String[] docId = DocumentsContract.getDocumentId(uri).split(":");
                if ("primary".equalsIgnoreCase(docId[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + docId[1];
                }
            }
            else if (isDownloadsUri(uri))
            {
                // For example, "raw:/sdcard/Download/a.pdf" returns "/sdcard/Download/a.pdf", "42"
                // is queried as public_downloads/42, and a non-numeric id gives null.
                String id = DocumentsContract.getDocumentId(uri);
                // Newer devices give "raw:<path>" ids, or other ids that are not numbers and name no
                // row of public_downloads.
                if (id.startsWith("raw:"))
                    return id.substring(4);
                if (!TextUtils.isDigitsOnly(id))
                    return null;
                return queryDataPath(ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id)), null, null);
            }
            else if (isMediaUri(uri))
            {
                String[] docId = DocumentsContract.getDocumentId(uri).split(":");
                Uri qUri = null;
                // For example, "image:35" queries the external images table with _id = 35; "video"
                // and "audio" pick their own tables.
                switch (docId[0]) {
                    case "image":
                        qUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case "video":
                        qUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case "audio":
                        qUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        break;
                }
                return queryDataPath(qUri, "_id=?", new String[]{docId[1]});
            }
        }
        else if ("content".equalsIgnoreCase(uri.getScheme()))
        {
            // A content Uri that is not a document Uri is queried directly for its data column.
            return queryDataPath(uri, null, null);
        }
        else if ("file".equalsIgnoreCase(uri.getScheme()))
        {
            // A file Uri already carries its path.
            return uri.getPath();
        }

        // Any other scheme, or a document Uri from another provider, gives null, which
        // onActivityResult passes on as no file.
        return null;
    }

}
