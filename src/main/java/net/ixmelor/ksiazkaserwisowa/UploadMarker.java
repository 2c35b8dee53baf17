package net.ixmelor.ksiazkaserwisowa;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

/**
 * UPLOAD:
 *
 *      *
 *      * Logic for managing upload flags for pictures waiting for upload
 *      *
 *      * In the moment of going into upload, each file gets a flag that includes current time.
 *      * If the flag is more than 5 minutes old and file wasn't deleted (it should be in most cases) SOMETHING WENT WRONG.
 *      * In this case, the flag should be treated as not set and uploading can be retried
 *      *
 *      * Note: If the upload is in progress, the flag is NOT updated.
 *
 *
 *
 */

public class UploadMarker extends Application {
    /**
     * Flags are stored in the "uploading" preferences, keyed by the file's absolute path. The
     * value is Unix time in seconds when the flag was set.
     */
    SharedPreferences sharedPref;
    File file;

    public UploadMarker(Context context, File file) {
        sharedPref = context.getSharedPreferences("uploading", Context.MODE_PRIVATE);
        this.file = file;
    }



    /**
     * Returns true only for a flag at most 300 seconds old. An older flag is removed as a side
     * effect, so a retry proceeds.
     */
    public boolean isBeingUploaded() {
        long flagTimestamp = sharedPref.getLong(file.getAbsolutePath(), -1);

        long currentTimestamp = System.currentTimeMillis()/1000;
        // For example, a flag set at 1000 checked at 1301 gives age 301, which is over 300, so it
        // is treated as stale.
        long age = currentTimestamp - flagTimestamp;

        if (flagTimestamp == -1) {
            // NO upload flag set, this file is not being uploaded
            Log.v("UploadMarker", "File is NOT marked as in-upload: " + file.getAbsolutePath());
            return false;

        } else if (age > 5 * 60) {
            // Upload flag is more than 5 minutes old. Probably timed out.
            // Return FALSE and delete flag
            Log.v("UploadMarker", "File probably timed-out, clearing in-upload flag: " + file.getAbsolutePath());
            Log.v("UploadMarker", "Flag timestamp: " + flagTimestamp + " age (current-flagTimestamp): " + age + " file: " + file.getAbsolutePath());
            clearUploadingFlag();
            return false;
        } else {
            // Upload flag is set and is at most 5 minutes old. Assume this is being uploaded.
            Log.v("UploadMarker", "File is marked as in-upload: " + file.getAbsolutePath());
            Log.v("UploadMarker", "Flag timestamp: " + flagTimestamp + " age (current-flagTimestamp): " + age + " file: " + file.getAbsolutePath());
            return true;
        }
    }


    public void setUploadingFlag() {
        long currentTimestamp = System.currentTimeMillis()/1000;

        // apply() updates the in-memory preferences at once and writes to disk later, so a
        // following isBeingUploaded call in this process already sees the flag.
        sharedPref.edit().putLong(file.getAbsolutePath(), currentTimestamp).apply();
        Log.v("UploadMarker", "Setting upload flag (timestamp: " + currentTimestamp + ") for file: " + file.getAbsolutePath());
    }

    public void clearUploadingFlag() {
        Log.v("UploadMarker", "Clearing upload flag for file: " + file.getAbsolutePath());
        sharedPref.edit().remove(file.getAbsolutePath()).apply();
    }
}
