/*
 * Stand-in for the FilePicker library's builder (droidninja.filepicker.FilePickerBuilder), not
 * served here. The options chained on getInstance() are passed to FilePickerActivity, which
 * lists files under external storage and returns the chosen paths: pickPhoto with request code
 * FilePickerConst.REQUEST_CODE_PHOTO and extra KEY_SELECTED_MEDIA, pickFile with
 * REQUEST_CODE_DOC and KEY_SELECTED_DOCS. Each pick starts from the options chained since the
 * previous pick: the options go back to their defaults once a picker is started.
 */
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;

public class FilePickerBuilder {

    static final int DEFAULT_MAX_COUNT = 9;

    private static final FilePickerBuilder INSTANCE = new FilePickerBuilder();

    private int maxCount;
    private int theme;
    private boolean videoPicker;
    private boolean cameraSupport;

    private FilePickerBuilder() {
        reset();
    }

    public static FilePickerBuilder getInstance() {
        return INSTANCE;
    }

    /** Most files the user may tick; values below 1 are taken as 1. */
    public FilePickerBuilder setMaxCount(int maxCount) {
        this.maxCount = Math.max(1, maxCount);
        return this;
    }

    /** Theme of the picker screen (a style resource id; 0 keeps the manifest's theme). */
    public FilePickerBuilder setActivityTheme(int theme) {
        this.theme = theme;
        return this;
    }

    /** Photo picker only: list video files with the images. */
    public FilePickerBuilder enableVideoPicker(boolean enable) {
        this.videoPicker = enable;
        return this;
    }

    /** Photo picker only: offer taking a new photo with the camera app. */
    public FilePickerBuilder enableCameraSupport(boolean enable) {
        this.cameraSupport = enable;
        return this;
    }

    public void pickPhoto(Activity context) {
        start(context, FilePickerActivity.TYPE_MEDIA, FilePickerConst.REQUEST_CODE_PHOTO);
    }

    public void pickFile(Activity context) {
        start(context, FilePickerActivity.TYPE_DOCS, FilePickerConst.REQUEST_CODE_DOC);
    }

    private void start(Activity context, int type, int requestCode) {
        Intent intent = new Intent(context, FilePickerActivity.class);
        intent.putExtra(FilePickerActivity.EXTRA_TYPE, type);
        intent.putExtra(FilePickerActivity.EXTRA_MAX_COUNT, maxCount);
        intent.putExtra(FilePickerActivity.EXTRA_THEME, theme);
        intent.putExtra(FilePickerActivity.EXTRA_VIDEO, videoPicker);
        intent.putExtra(FilePickerActivity.EXTRA_CAMERA, cameraSupport);
        reset();
        context.startActivityForResult(intent, requestCode);
    }

    private void reset() {
        maxCount = DEFAULT_MAX_COUNT;
        theme = 0;
        videoPicker = false;
        cameraSupport = false;
    }
}
