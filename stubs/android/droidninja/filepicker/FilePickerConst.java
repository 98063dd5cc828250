/*
 * Stand-in for the FilePicker library's constants (droidninja.filepicker.FilePickerConst), not
 * served here: the request codes FilePickerBuilder starts FilePickerActivity with and the extras
 * the chosen paths come back under (ArrayList<String> of absolute file paths).
 */
package droidninja.filepicker;

public final class FilePickerConst {

    public static final int REQUEST_CODE_PHOTO = 233;
    public static final int REQUEST_CODE_DOC = 234;

    public static final String KEY_SELECTED_MEDIA = "SELECTED_PHOTOS";
    public static final String KEY_SELECTED_DOCS = "SELECTED_DOCS";

    private FilePickerConst() {
    }
}
