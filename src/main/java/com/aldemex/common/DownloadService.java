package com.aldemex.common;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.aldemex.ChatActivity;
import com.aldemex.model.Download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a chat attachment. Extras: "url" (the message's file URL, whose original_file_name
 * query parameter names the file), "id" (the message id) and "position" (the message's row). The
 * file is saved as KeyValues.folder_main/<name> on external storage, where the chat screen looks
 * for it. Progress goes out as local broadcasts ChatActivity.MESSAGE_PROGRESS with a Download in
 * "download": updates while loading (progress below 100), progress 100 once the file is in place,
 * progress 0 with total size 0 when the download failed.
 */
public class DownloadService extends IntentService {

    private static final String TAG = "DownloadService";

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra("url");
        int id = intent.getIntExtra("id", 0);
        int position = intent.getIntExtra("position", 0);

        long size = downloadFile(url, position);
        if (size >= 0) {
            Log.d(TAG, "message " + id + " downloaded");
            sendProgress(100, size, size, position);
        } else {
            Log.e(TAG, "message " + id + " not downloaded: " + url);
            sendProgress(0, 0, 0, position);
        }
    }

    /**
     * Returns the size of the saved file, or -1 when nothing was saved.
     */
    private long downloadFile(String url, int position) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        File partFile = null;
        try {
            // Same name as ChatMessageAdapter computes: the last path segment of
            // original_file_name.
            String fileName = Uri.parse(url).getQueryParameter("original_file_name");
            if (fileName != null) {
                fileName = new File(fileName).getName();
            }
            if (fileName == null || fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
                Log.e(TAG, "no file name in " + url);
                return -1;
            }

            File directory = new File(Environment.getExternalStorageDirectory(), KeyValues.folder_main);
            if (!directory.exists() && !directory.mkdirs()) {
                Log.e(TAG, "cannot create " + directory);
                return -1;
            }
            File destination = new File(directory, fileName);
            // Loaded under another name first, so the chat does not take a half-loaded file
            // for a downloaded one.
            partFile = new File(directory, fileName + ".part");

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "HTTP " + connection.getResponseCode());
                return -1;
            }

            long totalFileSize = connection.getContentLength();
            long currentFileSize = 0;
            int lastProgress = -1;
            long lastSent = 0;

            inputStream = connection.getInputStream();
            outputStream = new FileOutputStream(partFile);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
                currentFileSize += read;

                int progress = 0;
                if (totalFileSize > 0) {
                    // 100 is kept for the finished file.
                    progress = (int) Math.min(99, currentFileSize * 100 / totalFileSize);
                }
                long now = System.currentTimeMillis();
                if (progress != lastProgress || now - lastSent >= 1000) {
                    // An unknown size goes out as -1, so an update never reads as a failure.
                    sendProgress(progress, currentFileSize, totalFileSize > 0 ? totalFileSize : -1, position);
                    lastProgress = progress;
                    lastSent = now;
                }
            }
            outputStream.flush();
            outputStream.close();
            outputStream = null;

            if (totalFileSize > 0 && currentFileSize != totalFileSize) {
                Log.e(TAG, "incomplete: " + currentFileSize + " of " + totalFileSize);
                return -1;
            }
            if (destination.exists()) {
                destination.delete();
            }
            if (!partFile.renameTo(destination)) {
                Log.e(TAG, "cannot move the file to " + destination);
                return -1;
            }
            partFile = null;
            return currentFileSize;
        } catch (Exception e) {
            Log.e(TAG, "download failed: " + e.toString());
            return -1;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            if (connection != null) {
                connection.disconnect();
            }
            if (partFile != null && partFile.exists()) {
                partFile.delete();
            }
        }
    }

    private void sendProgress(int progress, long currentFileSize, long totalFileSize, int position) {
        Download download = new Download();
        download.setProgress(progress);
        download.setCurrentFileSize(currentFileSize);
        download.setTotalFileSize(totalFileSize);
        download.setPosition(position);

        Intent intent = new Intent(ChatActivity.MESSAGE_PROGRESS);
        intent.putExtra("download", download);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
