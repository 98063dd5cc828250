/*
 * Stand-in for the FilePicker library's picker screen (droidninja.filepicker.FilePickerActivity),
 * not served here. Started by FilePickerBuilder. It lists the files found under external storage
 * (recursively, skipping hidden folders and files): images, and videos too when the video picker
 * is on, for the photo picker; documents for the doc picker. The user ticks up to the maximum
 * count and "Done" returns their absolute paths as an ArrayList<String> under
 * FilePickerConst.KEY_SELECTED_MEDIA or KEY_SELECTED_DOCS (RESULT_OK; nothing ticked or back
 * gives RESULT_CANCELED). With camera support a "Camera" button takes a photo with the camera
 * app and adds it, ticked, to the list. The screen is built in code; the theme passed to
 * setActivityTheme is applied.
 */
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Finds candidate files by walking folders down from the external storage root with
 * File.listFiles, and stops after 16 folder levels or 5000 files; the FilePicker library instead
 * reads them from Android's MediaStore. The sorted results follow the photos taken here, and
 * duplicates reached through links are dropped by canonical path. Ticks live in the ListView's
 * checked positions and are read back as paths by getCheckedPaths. After the screen is re-created,
 * the list is rebuilt and re-ticked by path from saved state. A new camera photo reloads the whole
 * list and is then ticked if the maximum count allows it.
 */
public class FilePickerActivity extends Activity {

    static final String EXTRA_TYPE = "droidninja.filepicker.TYPE";
    static final String EXTRA_MAX_COUNT = "droidninja.filepicker.MAX_COUNT";
    static final String EXTRA_THEME = "droidninja.filepicker.THEME";
    static final String EXTRA_VIDEO = "droidninja.filepicker.VIDEO";
    static final String EXTRA_CAMERA = "droidninja.filepicker.CAMERA";

    static final int TYPE_MEDIA = 1;
    static final int TYPE_DOCS = 2;

    private static final String TAG = "FilePickerActivity";
    private static final String STATE_CAMERA_FILES = "camera_files";
    private static final String STATE_CHECKED = "checked";
    private static final int REQUEST_CAMERA = 1;
    /** Bounds of the storage walk: folder depth and number of files listed. */
    private static final int MAX_DEPTH = 16;
    private static final int MAX_FILES = 5000;

    private static final Set<String> IMAGE_EXTENSIONS = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif"));
    private static final Set<String> VIDEO_EXTENSIONS = new HashSet<>(Arrays.asList(
            "mp4", "3gp", "mkv", "webm", "avi", "mov", "m4v"));
    private static final Set<String> DOC_EXTENSIONS = new HashSet<>(Arrays.asList(
            "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "txt", "rtf", "odt", "ods", "odp",
            "csv"));

    private int type;
    private int maxCount;
    private boolean videoPicker;
    private final List<File> files = new ArrayList<>();
    /** Photos taken here, kept across a re-creation of the screen. */
    private final ArrayList<String> cameraFiles = new ArrayList<>();
    private ArrayAdapter<File> adapter;
    private ListView listView;
    private TextView header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        int theme = intent.getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);

        type = intent.getIntExtra(EXTRA_TYPE, TYPE_MEDIA);
        maxCount = Math.max(1, intent.getIntExtra(EXTRA_MAX_COUNT,
                FilePickerBuilder.DEFAULT_MAX_COUNT));
        videoPicker = intent.getBooleanExtra(EXTRA_VIDEO, false);
        boolean cameraSupport = type == TYPE_MEDIA && intent.getBooleanExtra(EXTRA_CAMERA, false);
        setTitle(type == TYPE_MEDIA ? "Select photos" : "Select documents");

        setContentView(buildContent(cameraSupport));

        ArrayList<String> checked = null;
        if (savedInstanceState != null) {
            ArrayList<String> taken = savedInstanceState.getStringArrayList(STATE_CAMERA_FILES);
            if (taken != null) {
                cameraFiles.addAll(taken);
            }
            checked = savedInstanceState.getStringArrayList(STATE_CHECKED);
        }
        loadFiles();
        if (checked != null) {
            setChecked(new HashSet<>(checked));
        }
        updateHeader();
    }

    private View buildContent(boolean cameraSupport) {
        int pad = dp(16);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        header = new TextView(this);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        header.setPadding(0, 0, 0, dp(8));
        root.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (cameraSupport) {
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (capture.resolveActivity(getPackageManager()) != null) {
                Button camera = new Button(this);
                camera.setText("Camera");
                camera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                                REQUEST_CAMERA);
                    }
                });
                root.addView(camera, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

        listView = new ListView(this);
        // No id: the ticks are restored by path in onCreate, not by row position.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<File>(this, android.R.layout.simple_list_item_multiple_choice,
                files) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setText(getItem(position).getName());
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listView.isItemChecked(position) && getCheckedPaths().size() > maxCount) {
                    listView.setItemChecked(position, false);
                    Toast.makeText(FilePickerActivity.this,
                            "You can select up to " + maxCount + " files", Toast.LENGTH_SHORT)
                            .show();
                }
                updateHeader();
            }
        });
        TextView empty = new TextView(this);
        empty.setText(type == TYPE_MEDIA ? "No photos found" : "No documents found");
        empty.setPadding(0, pad, 0, pad);
        root.addView(empty, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView.setEmptyView(empty);
        root.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithSelection();
            }
        });
        root.addView(done, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    /** Fills the list: the photos taken here first, then the storage walk, newest first. */
    private void loadFiles() {
        files.clear();
        List<File> found = new ArrayList<>();
        File root = Environment.getExternalStorageDirectory();
        if (root != null) {
            collect(root, 0, found, new HashSet<String>());
        }
        Collections.sort(found, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (type == TYPE_MEDIA) {
                    int byDate = Long.compare(b.lastModified(), a.lastModified());
                    if (byDate != 0) {
                        return byDate;
                    }
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        Set<String> listed = new HashSet<>();
        for (int i = cameraFiles.size() - 1; i >= 0; i--) {
            File taken = new File(cameraFiles.get(i));
            if (taken.isFile() && listed.add(key(taken))) {
                files.add(taken);
            }
        }
        for (File file : found) {
            if (listed.add(key(file))) {
                files.add(file);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /** The same file reached through a link is listed once. */
    private static String key(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    private void collect(File dir, int depth, List<File> out, Set<String> visited) {
        if (depth > MAX_DEPTH || out.size() >= MAX_FILES) {
            return;
        }
        try {
            // Symbolic links may lead back to a folder already walked.
            if (!visited.add(dir.getCanonicalPath())) {
                return;
            }
        } catch (IOException e) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collect(child, depth + 1, out, visited);
            } else if (child.isFile() && accepts(child.getName())) {
                out.add(child);
            }
            if (out.size() >= MAX_FILES) {
                return;
            }
        }
    }

    private boolean accepts(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        if (type == TYPE_DOCS) {
            return DOC_EXTENSIONS.contains(ext);
        }
        return IMAGE_EXTENSIONS.contains(ext) || (videoPicker && VIDEO_EXTENSIONS.contains(ext));
    }

    private ArrayList<String> getCheckedPaths() {
        ArrayList<String> paths = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < files.size(); i++) {
            if (checked != null && checked.get(i)) {
                paths.add(files.get(i).getAbsolutePath());
            }
        }
        return paths;
    }

    private void setChecked(Set<String> paths) {
        listView.clearChoices();
        int count = 0;
        for (int i = 0; i < files.size() && count < maxCount; i++) {
            if (paths.contains(files.get(i).getAbsolutePath())) {
                listView.setItemChecked(i, true);
                count++;
            }
        }
    }

    private void updateHeader() {
        header.setText(getTitle() + "  " + getCheckedPaths().size() + "/" + maxCount);
    }

    private void finishWithSelection() {
        ArrayList<String> paths = getCheckedPaths();
        if (paths.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putStringArrayListExtra(type == TYPE_MEDIA
                    ? FilePickerConst.KEY_SELECTED_MEDIA : FilePickerConst.KEY_SELECTED_DOCS, paths);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA || resultCode != RESULT_OK || data == null) {
            return;
        }
        // Without EXTRA_OUTPUT the camera app returns a small bitmap under "data".
        @SuppressWarnings("deprecation")
        Bitmap thumbnail = data.getParcelableExtra("data");
        if (thumbnail == null) {
            return;
        }
        File saved = savePhoto(thumbnail);
        if (saved == null) {
            Toast.makeText(this, "Could not save the photo", Toast.LENGTH_SHORT).show();
            return;
        }
        Set<String> checked = new HashSet<>(getCheckedPaths());
        cameraFiles.add(saved.getAbsolutePath());
        loadFiles();
        if (checked.size() < maxCount) {
            checked.add(saved.getAbsolutePath());
        }
        setChecked(checked);
        updateHeader();
    }

    private File savePhoto(Bitmap bitmap) {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return null;
        }
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return file;
            }
        } catch (IOException e) {
            Log.e(TAG, "saving the camera photo failed", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.w(TAG, "closing " + file, e);
                }
            }
        }
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "could not delete " + file);
        }
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(STATE_CAMERA_FILES, cameraFiles);
        outState.putStringArrayList(STATE_CHECKED, getCheckedPaths());
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
