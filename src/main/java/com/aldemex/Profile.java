/*
 * Shows the signed-in user's name, first virtual number, email, intro and social media providers,
 * and lets the user change the name, the intro and the profile picture. Every change ends in
 * changeDetails. It sends the edited fields to the server, along with the encoded picture held in
 * img when one has been chosen. It then replaces the user with the server's copy and stores it
 * with Utils.updateGlobalUser. A picture arrives from the gallery or the camera through
 * showImgOptions, the permission callback and onActivityResult, which share the option, bitmap and
 * img fields. The picture shown at start is read from a file in app-private storage.
 */
package com.aldemex;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldemex.adapters.SocialMediaProviderAdapter;
import com.aldemex.common.ApiClient;
import com.aldemex.common.ApiInterface;
import com.aldemex.common.Utils;
import com.aldemex.model.Meta;
import com.aldemex.model.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class Profile extends FragmentActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private TextView tvName;
    private TextView tvStatus;
    private ImageButton ibBack;
    private ImageView ivContactImage;
    private TextView tvContactName;
    private TextView tvContactNumber;
    private ImageView ivBtnEdit;
    private TextView tvEmail;
    private User user;
    private LinearLayout llEditPic;
    private ExpandableHeightListView lvExpandable;
    private SocialMediaProviderAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * The last picked or captured picture, kept so that changeDetails can display it once the
     * server accepts the upload.
     */
    private Bitmap bitmap;
    private TextView tvUserStatus;
    private AlertDialog.Builder imgOption;
    /**
     * Records which source the picture dialog chose, 0 for gallery or 1 for camera, so that
     * onRequestPermissionsResult can launch it after the permission prompt. The starting value 2
     * matches neither source.
     */
    private int option = 2;
    /**
     * Holds the Base64 JPEG of the chosen picture, or the marker "noImage" when none has been
     * picked. changeDetails attaches it whenever it is not the marker, and nothing resets it.
     * After one picture, every later name or status edit sends that same picture again.
     */
    private String img = "noImage";
    /**
     * The request code passed to requestPermissions and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_TAKE_PHOTO = 124;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setLanguage(Profile.this);
        setContentView(R.layout.activity_profile);
        user = Utils.getGlobalUser(this);
        setupView();
    }

    private void setupView(){
        //ToolBar
        toolbar           = (Toolbar)findViewById(R.id.tb_profile);
        tvName            = (TextView)toolbar.findViewById(R.id.tvUserName);
        tvName.setText(getResources().getString(R.string.profile));
        tvStatus          = (TextView)toolbar.findViewById(R.id.tvUserStatus);
        tvStatus.setVisibility(View.GONE);
        ibBack            = (ImageButton)toolbar.findViewById(R.id.ibBack);
        ibBack.setOnClickListener(this);
        ivContactImage    = (ImageView)findViewById(R.id.ivContactImage);
        tvContactName     = (TextView)findViewById(R.id.tvContactName);
        tvContactNumber   = (TextView)findViewById(R.id.tvVirtualNumber);
        ivBtnEdit         = (ImageView)findViewById(R.id.ivBtnEdit);
        ivBtnEdit.setOnClickListener(this);
        llEditPic         = (LinearLayout)findViewById(R.id.llEditPic);
        llEditPic.setOnClickListener(this);
        tvEmail           = (TextView)findViewById(R.id.tvEmail);
        tvUserStatus      = (TextView)findViewById(R.id.tvStatus);
        tvUserStatus.setOnClickListener(this);
        progressDialog = Utils.getProgressDialog(this);
        lvExpandable      = (ExpandableHeightListView)findViewById(R.id.lvExpandable);
        Utils.setListViewHeightBasedOnChildren(lvExpandable);
        lvExpandable.setExpanded(true);
        // A user without virtual numbers shows no number; the rest is shown all the same.
        try {
            tvContactName.setText(user.getName());
            if (!user.getVirtual_numbers().isEmpty()) {
                tvContactNumber.setText(user.getVirtual_numbers().get(0).getNumber());
            }
            tvEmail.setText(user.getEmail());
            // A null intro keeps whatever text the layout gives the status view.
            if(user.getIntro() != null){
                tvUserStatus.setText(user.getIntro());
            }
            adapter = new SocialMediaProviderAdapter(this, user.getSocialMediaProviders());
            lvExpandable.setAdapter(adapter);
            lvExpandable.setExpanded(true);
        }catch (Exception e){

        }
        // Runs outside the try block, so the picture still loads when filling in the user's fields
        // throws.
        loadImageFromStorage();
    }

    @Override
    public void onClick(View v) {
        if(v == ibBack){
            finish();
        }
        if(v == ivBtnEdit){
            editNameAlert();
        }
        if(v == llEditPic){
            showImgOptions();
        }
        if(v == tvUserStatus){
            statusEditAlert();
        }
    }

    /**
     * Asks for a new name in a plain EditText. OK passes the raw text, empty or not, to
     * changeDetails, which is where empty input gets refused.
     */
    private void editNameAlert(){
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setMessage(getResources().getString(R.string.edit_name));
            final EditText input = new EditText(this);
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    String name = input.getText().toString();
                    changeDetails(name, true);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
    }

    /**
     * Works like editNameAlert but edits the intro line, so the text goes to changeDetails with
     * isNameEdit false.
     */
    private void statusEditAlert(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setMessage(getResources().getString(R.string.edit_status));
        final EditText input = new EditText(this);
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String s = input.getText().toString();
                changeDetails(s, false);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Validates the text, then sends one update. Empty text is refused with a toast specific to
     * its field and nothing is sent, while text made only of spaces is not empty and does get
     * sent. A status edit sends the current name together with the new intro, since both branches
     * put a name in the body. A name edit sends only the name and leaves intro out. The picture
     * path reuses this method with isNameEdit true and the unchanged name.
     */
    private void changeDetails(final String value, final boolean isNameEdit){
        if(value.isEmpty() && isNameEdit) {
            Utils.showToast(this, getResources().getString(R.string.empty_name_field));
        }
        else if(value.isEmpty() && !isNameEdit) {
            Utils.showToast(this, getResources().getString(R.string.empty_field));
        }else{
            // The progress dialog is shown only on the sending branch, and it is dismissed on
            // every response and on failure.
            progressDialog.show();
            ApiInterface apiInterface = ApiClient.getAuthenticateApiToken(Profile.this);
            JsonObject details = new JsonObject();
            if(!isNameEdit) {
                details.addProperty("name", user.getName());
                details.addProperty("intro", value);
            }else{
                details.addProperty("name", value);
            }
            if(!img.equals("noImage")) {
                details.addProperty("image", img);
            }
            Call<JsonObject> call = apiInterface.sendUserDetails(details);
            call.enqueue(new retrofit2.Callback<JsonObject>() {
                 @Override
                 public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                     if (response.code() == 200) {
                         Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);
                         if (meta.getCode() == 200) {
                             // The picture is displayed and handed to the storage helper only
                             // after the server accepts it. A rejected upload leaves the shown
                             // picture unchanged and saves nothing.
                             if(!img.equals("noImage")) {
                                 ivContactImage.setImageBitmap(bitmap);
                                 Utils.imageSaveToInternalStorage(bitmap, Profile.this);
                             }
                             // For a picture-only change, value is the unchanged name, so the
                             // label receives the same name back.
                             if(isNameEdit) {
                                 tvContactName.setText(value);
                             }else{
                                 tvUserStatus.setText(value);
                             }
                             Gson gson = new Gson();
                             JsonElement jsonElement = response.body().get("data");
                             JsonObject data = jsonElement.getAsJsonObject();
                             // The field takes the server's version too, so a later edit sends
                             // the new name.
                             user = gson.fromJson(data,User.class);
                             Utils.updateGlobalUser(Profile.this,user);
                             Utils.showToast(Profile.this, getResources().getString(R.string.success_update));
                         }else{
                             Utils.showToast(Profile.this, getResources().getString(R.string.default_error));
                         }
                     }else{
                         Utils.showToast(Profile.this, getResources().getString(R.string.default_error));
                     }
                     progressDialog.dismiss();
                 }
                 @Override
                 public void onFailure(Call<JsonObject> call, Throwable t) {
                     Utils.showToast(Profile.this, getResources().getString(R.string.server_error));
                     progressDialog.dismiss();
                 }
             });
        }
    }

    /**
     * Item 0 is the gallery and item 1 the camera, and the choice is stored in option before
     * anything launches. On Android 6 and later, camera and storage-read permissions are checked
     * together whichever source is picked. If either is missing, both are requested and
     * onRequestPermissionsResult resumes from option. Older versions grant permissions at install,
     * so the chosen source launches directly.
     */
    public void showImgOptions(){
        final String[] options = new String[]{
                getResources().getString(R.string.gallery),
                getResources().getString(R.string.camera)};
        imgOption = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        imgOption.setTitle(getResources().getString(R.string.select_option));
        imgOption.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0){
                    Profile.this.option = 0;
                }else if(which == 1){
                    Profile.this.option = 1;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] PERMISSIONS = {
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                    };

                    if (hasPermissions(Profile.this, PERMISSIONS)) {
                        if(which == 0){
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(intent, 2);
                        }else if(which == 1){
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            startActivityForResult(intent, 0);
                        }
                    } else {
                        // Nothing is launched here; the permission callback launches the source
                        // once the prompt is answered.
                        ActivityCompat.requestPermissions(Profile.this, PERMISSIONS, PERMISSIONS_REQUEST_TAKE_PHOTO);
                    }
                } else {
                    if(which == 0){
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(intent, 2);
                    }else if(which == 1){
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(intent, 0);
                    }
                }
            }
        });
        imgOption.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the camera and 2 is the gallery. Without an output URI the camera
        // returns only a small thumbnail under "data".
        if(requestCode == 0 && resultCode == RESULT_OK) {
            bitmap = (Bitmap) data.getExtras().get("data");
            img = encodeTobase64(bitmap);
            // The upload goes through changeDetails as a name edit that repeats the current name,
            // so only the picture changes.
            changeDetails(user.getName(),true);
        }
        if (requestCode == 2 && resultCode == RESULT_OK) {
            Uri fileUri = data.getData();
            try {
                // A file that is no picture decodes to null and leaves the picture as it was.
                Bitmap picked = decodeUri(fileUri);
                if (picked != null) {
                    bitmap = picked;
                    img = encodeTobase64(bitmap);
                    changeDetails(user.getName(),true);
                }
            } catch (IOException ex) {
                // An unreadable gallery file shows a files error toast and leaves bitmap and img
                // untouched.
                ex.printStackTrace();
                Utils.showToast(this, getResources().getString(R.string.files_error));
            }
        }
    }
    /**
     * Reads the image twice, first only its size and then its pixels at a reduced sample size,
     * opening a fresh stream each time because the first one is used up. The scale doubles while
     * both halved sides stay at 1000 or more. For 4000x3000, halving to 2000x1500 keeps both sides
     * at or above 1000, so the scale becomes 2. The next halving to 1000x750 fails, so the picture
     * decodes at about 2000x1500. A 1500x1500 image keeps a scale of 1. When no size can be read,
     * the sides are -1, -1/2 is 0, and the loop stops at once.
     */
    private Bitmap decodeUri(Uri selectedImage) throws IOException
    {
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // Try-with-resources closes each stream, even when decoding throws.
        try (InputStream in = getContentResolver().openInputStream(selectedImage)) {
            BitmapFactory.decodeStream(in, null, o);
        }
        final int REQUIRED_SIZE = 1000;
        int width_tmp = o.outWidth;
        int height_tmp = o.outHeight;
        int scale = 1;
        while (true)
        {
            if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
            {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }
        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        try (InputStream in = getContentResolver().openInputStream(selectedImage)) {
            return BitmapFactory.decodeStream(in, null, o2);
        }
    }

    /**
     * Compresses at JPEG quality 100 and encodes with NO_WRAP, so the result is a single line with
     * no line breaks that fits in a JSON string value. Camera thumbnails are small, and gallery
     * pictures are bounded by decodeUri's sampling.
     */
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOS);
        String imageB64 = Base64.encodeToString(byteArrayOS.toByteArray(), Base64.NO_WRAP);
        return imageB64;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_TAKE_PHOTO) {
            // Only the chosen source's result is checked before it is launched: CAMERA (first)
            // for the camera, storage (second) for the gallery; a denial does nothing.
            if (grantResults.length > 1
                    && grantResults[option == 0 ? 1 : 0] == PackageManager.PERMISSION_GRANTED
                    ) {
                // Launches with the same request codes as showImgOptions, so onActivityResult
                // treats both paths alike.
                if (option == 0){
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, 2);
                } else if(option == 1){
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, 0);
                }
            }
        }
    }

    /**
     * Returns false at the first permission that is not granted. Below Android 6, or with a null
     * context or a null permission list, it returns true without checking anything.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads me.jpg from the app-private images directory returned by getDir. A missing file shows
     * the default user drawable. A file that does not decode yields a null bitmap, which leaves
     * the image view empty. Any other read error is only logged.
     */
    private void loadImageFromStorage()
    {

        ContextWrapper cw = new ContextWrapper(this);
        File directory = cw.getDir("images", Context.MODE_PRIVATE);
        try {
            File f=new File(directory, "me.jpg");
            FileInputStream in = new FileInputStream(f);
            Bitmap b = BitmapFactory.decodeStream(in);
            in.close();
            ivContactImage.setImageBitmap(b);
        }
        catch (FileNotFoundException e)
        {
            ivContactImage.setImageDrawable(getResources().getDrawable(R.drawable.user));
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        exitAppAnimate();
    }

    /**
     * Examines only the running task at index 1, and calls finishAffinity when that task's base
     * activity string contains this package name. With fewer than two tasks nothing happens.
     */
    private void exitAppAnimate() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(Integer.MAX_VALUE);

        for (int i = 0; i < taskInfo.size(); i++) {
            String pkgName = getPackageName();
            int index = taskInfo.get(i).baseActivity.toShortString().indexOf(pkgName);
            if( i == 1){
                final boolean packageFound = (index > - 1);
                if (packageFound) {
                    finishAffinity();
                    break;
                }
            }
        }
    }

}
