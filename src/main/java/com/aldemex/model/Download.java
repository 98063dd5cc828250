/*
 * Carries one file download's progress as a Parcelable. The sender fills it through the setters
 * and writeToParcel flattens it. On the receiving side CREATOR rebuilds it through the Parcel
 * constructor. The two sides agree only on field order, so the constructor must read in exactly
 * the order writeToParcel writes.
 */
package com.aldemex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Progress of a file download, sent by DownloadService to the chat screen: progress 100 is done,
 * progress 0 with no total size is a failure; position is the message's row.
 */
public class Download implements Parcelable {

    private int progress;
    private long currentFileSize;
    private long totalFileSize;
    private int position;

    public Download() {
    }

    /**
     * Reads in the order writeToParcel writes: int, long, long, int. Swapping two reads would
     * misread the bytes and shift every later field.
     */
    protected Download(Parcel in) {
        progress = in.readInt();
        currentFileSize = in.readLong();
        totalFileSize = in.readLong();
        position = in.readInt();
    }

    /**
     * Android rebuilds instances from a Parcel through this field, so it has to stay public,
     * static and named CREATOR.
     */
    public static final Creator<Download> CREATOR = new Creator<Download>() {
        @Override
        public Download createFromParcel(Parcel in) {
            return new Download(in);
        }

        @Override
        public Download[] newArray(int size) {
            return new Download[size];
        }
    };

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getCurrentFileSize() {
        return currentFileSize;
    }

    public void setCurrentFileSize(long currentFileSize) {
        this.currentFileSize = currentFileSize;
    }

    public long getTotalFileSize() {
        return totalFileSize;
    }

    public void setTotalFileSize(long totalFileSize) {
        this.totalFileSize = totalFileSize;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int describeContents() {
        // 0 declares that the flattened object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(progress);
        dest.writeLong(currentFileSize);
        dest.writeLong(totalFileSize);
        dest.writeInt(position);
    }
}
