/*
 * Listens for upload-service broadcasts and keeps each file's UploadMarker flag in step with the
 * upload's outcome. Error, completion and cancel all clear the flag at once, so the file can be
 * queued again without waiting out UploadMarker's five-minute expiry. Only completion deletes the
 * local file, so failed or cancelled files stay on disk. Each callback handles only the first path
 * in its list, and copyFile is a standalone static helper.
 */
package net.ixmelor.ksiazkaserwisowa;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

public class UploadReceiver extends UploadServiceBroadcastReceiver {

    /**
     * Copies src to dst and never overwrites: returns false if dst exists or its missing parent
     * folders cannot be created, and true after the copy. src is left in place, and I/O failures
     * surface as IOException.
     */
    public static boolean copyFile(File src, File dst) throws IOException {

        Log.v("AndroidUploadService", "copyFile: " + "Moving file\n" + src.getAbsolutePath() + "\n to \n"  + dst.getAbsolutePath());

        if (dst.exists()) {

            Log.v("AndroidUploadService", "copyFile: " + "Destination file EXISTS." + "\n" + dst.getAbsolutePath());
            return false;

        } else {
            File dstDir = new File(dst.getParent());

            if (!dstDir.exists()) {
                boolean result = dstDir.mkdirs();
                Log.d("AndroidUploadService", "copyFile: Destination DIR doesn't exist, I'll create it.");
                if (!result) {
                    Log.e("AndroidUploadService", "copyFile: Creating DIR failed" + "\n" + dstDir.toString());
                    return false;
                } else {
                    Log.v("AndroidUploadService", "copyFile: Dir created:" + "\n" + dstDir.toString());
                }
            } else {
                Log.d("AndroidUploadService", "copyFile: Destination DIR already exists.");
            }

            FileChannel inChannel = new FileInputStream(src).getChannel();
            FileChannel outChannel = null;
            try
            {
                outChannel = new FileOutputStream(dst).getChannel();
                inChannel.transferTo(0, inChannel.size(), outChannel);

            }
            finally
            {
                // The finally closes both channels even if the transfer throws; outChannel stays
                // null when opening dst fails.
                if (inChannel != null)
                    inChannel.close();
                if (outChannel != null)
                    outChannel.close();
            }

            Log.v("AndroidUploadService", "copyFile: " + "File copied SUCCESSFULLY:" + "\n" + dst.toString());
            return true;
        }
    }


    @Override
    public void onProgress(Context context, UploadInfo uploadInfo) {
        // Dont do anything on progress
    }

    @Override
    public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
        // The file upload has failed; log the error and keep the image.
        File file = new File(uploadInfo.getFilesLeft().get(0));
        Log.v("AndroidUploadService", "There was an error uploading the image. It will stay in local storage until it is uploaded." + "File: " + "\n" + file.getAbsolutePath());

        UploadMarker uploadMarker = new UploadMarker(context, file);
        uploadMarker.clearUploadingFlag();
    }

    @Override
    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
        // If the upload is successful then the file is deleted from folder
        File file = new File(uploadInfo.getSuccessfullyUploadedFiles().get(0));
        Log.v("AndroidUploadService", "Upload completed. Following file is being deleted: " + "\n" + file.getAbsolutePath());

        UploadMarker uploadMarker = new UploadMarker(context, file);
        uploadMarker.clearUploadingFlag();

        // The uploaded file is removed from local storage only after its flag is cleared.
        file.delete();
    }

    @Override
    public void onCancelled(Context context, UploadInfo uploadInfo) {

        File file = new File(uploadInfo.getFilesLeft().get(0));
        UploadMarker uploadMarker = new UploadMarker(context, file);
        uploadMarker.clearUploadingFlag();

    }
}
