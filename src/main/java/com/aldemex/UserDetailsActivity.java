/*
 * Collects the display name and an optional profile photo, then sends them to the server. The
 * photo comes from the gallery (request 2) or the camera (request 0); on Android M and later, both
 * camera and storage permissions are checked first. The option field carries the chosen source
 * across the permission prompt. The photo is kept both as a bitmap and as a Base64 JPEG string in
 * img. On success the returned user is saved with its first virtual number, the counters, contacts
 * and nicknames are reset, device details are reported, and home opens with isDBReset true.
 */
package com.aldemex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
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
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.aldemex.common.ApiClient;
import com.aldemex.common.ApiInterface;
import com.aldemex.common.Utils;
import com.aldemex.model.Meta;
import com.aldemex.model.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This activity can be used to set user profile photo and name
 */
public class UserDetailsActivity extends FragmentActivity implements View.OnClickListener{
    private CircleImageView civUserImage;
    private ImageView ivUserImage;
    private EditText etName;
    private Button btnNext;
    private ProgressDialog progressDialog;

    /**
     * The value "noImage" means no photo was picked; then the request leaves out the image field
     * and no photo is saved locally.
     */
    private String img = "noImage";
    /**
     * Kept so the photo can be saved to internal storage once the server accepts the details.
     */
    private Bitmap bitmap;
    /**
     * Request code that onRequestPermissionsResult matches to recognise this app's permission
     * request.
     */
    private static final int PERMISSIONS_REQUEST_TAKE_PHOTO = 124;
    private AlertDialog.Builder imgOption;
    /**
     * 0 means gallery and 1 means camera. The starting value 2 matches neither branch in the
     * permission callback.
     */
    private int option = 2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setLanguage(this);
        setContentView(R.layout.activity_user_details);
        setUpView();
    }

    private void setUpView(){
        etName = (EditText) findViewById(R.id.etName);
        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
        ivUserImage = (ImageView) findViewById(R.id.ivUserImage);
        ivUserImage.setOnClickListener(this);
        civUserImage = (CircleImageView) findViewById(R.id.civUserImage);
        civUserImage.setOnClickListener(this);
        progressDialog = Utils.getProgressDialog(this);

        // Enter moves focus to the Next button and consumes the key, so it never adds a newline;
        // it does not submit.
        etName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    etName.clearFocus();
                    btnNext.requestFocus();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if(v == btnNext) {
            // A name made only of spaces counts as empty, but the value sent later is the
            // untrimmed text.
            if (etName.getText().toString().trim().isEmpty()) {
                etName.setError(getResources().getString(R.string.empty_name_field));
            } else {
                sendUserDetails();
            }
        }
        if(v == civUserImage){
            showImgOptions();
        }
    }

    /**
     * Back is ignored, so this screen can only be left by submitting the details.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }

    /* Show options to select image from Gallery or Camera */
    public void showImgOptions() {

        final String[] items = {getResources().getString(R.string.gallery), getResources().getString(R.string.camera)};

        imgOption = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        imgOption.setTitle(getResources().getString(R.string.select_option));
        imgOption.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Remembers the choice so the permission callback can open the same source after
                // the prompt.
                if(which == 0)
                    option = 0;
                else if(which == 1)
                    option = 1;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Both permissions are checked together. If either is missing, both are
                    // requested, and the chosen source opens from the permission callback instead
                    // of here.
                    String[] PERMISSIONS = {android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE};
                    if (!hasPermissions(UserDetailsActivity.this, PERMISSIONS)) {
                        ActivityCompat.requestPermissions(UserDetailsActivity.this, PERMISSIONS, PERMISSIONS_REQUEST_TAKE_PHOTO );
                    } else {
                        if (which == 0) {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            // Request code 2 is the gallery and 0 is the camera; onActivityResult
                            // branches on these same codes.
                            startActivityForResult(intent, 2);
                        } else if (which == 1) {
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            startActivityForResult(cameraIntent, 0);
                        }
                    }
                } else {
                    // Below Android M, permissions are granted at install time, so the source
                    // opens directly.
                    if (which == 0) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(intent, 2);
                    } else if (which == 1) {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(cameraIntent, 0);
                    }
                }
            }
        });
        imgOption.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if (requestCode == 0 && resultCode == RESULT_OK){
            // A camera intent with no output location returns only a small thumbnail in the "data"
            // extra.
            Bitmap photo = (Bitmap) imageReturnedIntent.getExtras().get("data");
            civUserImage.setImageBitmap(photo);
            img = encodeTobase64(photo);
            bitmap = photo;
        }
        if (requestCode == 2 && resultCode == RESULT_OK) {

            // Picked images are decoded down-sampled, so large gallery photos keep memory use
            // bounded.
            Uri selectedImage = imageReturnedIntent.getData();
            try {
                // A file that is no picture decodes to null and leaves the photo as it was.
                Bitmap picked = decodeUri(selectedImage);
                if (picked != null) {
                    bitmap = picked;
                    civUserImage.setImageBitmap(bitmap);
                    img = encodeTobase64(bitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Utils.showToast(this, getResources().getString(R.string.files_error));
            }
        }
    }

    /**
     * The first pass reads only the image size, so no pixels are loaded. The scale doubles while
     * both halved sides stay at least 1000. Example: 4000x3000 becomes 2000x1500 at scale 2, then
     * stops because 750 < 1000. The stream is opened twice because the first decode consumes it.
     */
    private Bitmap decodeUri(Uri selectedImage) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(selectedImage)) {
            BitmapFactory.decodeStream(in, null, o);
        }

        final int REQUIRED_SIZE = 1000;
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        while (true) {
            if (width_tmp / 2 < REQUIRED_SIZE
                    || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        try (InputStream in = getContentResolver().openInputStream(selectedImage)) {
            return BitmapFactory.decodeStream(in, null, o2);
        }
    }

    /**
     * Compresses at JPEG quality 100. NO_WRAP keeps line breaks out of the string placed in the
     * JSON request.
     */
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String imageEncoded = Base64.encodeToString(b,Base64.NO_WRAP);
        return imageEncoded;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_TAKE_PHOTO: {
                // Only the chosen source's result is checked: CAMERA (first) for the camera,
                // storage (second) for the gallery.
                if (grantResults.length > 1 && grantResults[option == 0 ? 1 : 0] == PackageManager.PERMISSION_GRANTED) {

                    if(option == 0){
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(intent, 2);
                    } else if(option == 1){
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(cameraIntent, 0);
                    }
                }
                return;
            }
        }
    }

    /**
     * Returns true below Android M, or when context or the permission list is null. Otherwise it
     * stops with false at the first permission not granted.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The progress dialog is shown here and dismissed in both callbacks, including when the server
     * rejects the request.
     */
    private void sendUserDetails() {
        progressDialog.show();
        ApiInterface service = ApiClient.getAuthenticateApiToken(this);
        JsonObject params  = new JsonObject();
        params.addProperty("name", etName.getText().toString());
        if(!img.equals("noImage")){
            params.addProperty("image", img);
        }
        Call<JsonObject> call = service.sendUserDetails(params);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // If either status is not 200, the dialog closes without any message and the user
                // stays on this screen.
                if(response.code() == 200){
                    Meta meta = new Gson().fromJson(response.body().get("meta"), Meta.class);
                    if(meta.getCode() == 200){
                        if(!img.equals("noImage")){
                        // The bitmap is written only when a photo was chosen, matching the image
                        // field that was sent.
                        Utils.imageSaveToInternalStorage(bitmap, UserDetailsActivity.this);
                    }
                    User user = new Gson().fromJson(response.body().get("data").getAsJsonObject(), User.class);
                        // The first virtual number in the response becomes the active one, both
                        // for the device report and for the id and number saved on the user.
                        sendDeviceDetails(user.getVirtual_numbers().get(0).getId()); // Get and save device details

                    user.setVirtual_no_id(user.getVirtual_numbers().get(0).getId());
                    user.setVirtual_no(user.getVirtual_numbers().get(0).getNumber());

                    Utils.updateGlobalUser(UserDetailsActivity.this, user);// Update Globbal user details at the time of registration


                        Utils.setBadgeCount(0, UserDetailsActivity.this); // Make the badge count of chat 0
                        Utils.setMissBadgeCount(0, UserDetailsActivity.this); // Make the badge count of miss call log 0
                        Utils.updateContacts(UserDetailsActivity.this, null); // Update contacts at the time of registration
                        Utils.updateNicknames(UserDetailsActivity.this, null); // Update nicknames at the time of registration




                        Intent intent = new Intent(UserDetailsActivity.this, HomeActivity.class);
                        // Unlike the splash route, which passes false, this passes true on the
                        // first home launch after registration.
                        intent.putExtra("isDBReset", true);
                        startActivity(intent);
                        finish();
                    }
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Utils.showToast(UserDetailsActivity.this, getResources().getString(R.string.server_error));
                progressDialog.dismiss();
            }
        });

    }

    /**
     * Reports the device as type "gcim". Both callbacks are empty, so the result never affects
     * navigation.
     */
    private void sendDeviceDetails(int virtual_no_id) {
        PackageManager pm = this.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionName = packageInfo.versionName;
        String buildNo = String.valueOf(packageInfo.versionCode);
        ApiInterface service = ApiClient.getAuthenticateApiToken(this);
        JsonObject params = new JsonObject();

        params.addProperty("virtual_number_id", virtual_no_id);
        params.addProperty("device_type", "gcim");
        // Sent as "BRAND : MODEL", and the app version below as "versionCode : versionName", for
        // example "12 : 1.3".
        params.addProperty("device_model", Build.BRAND+" : "+Build.MODEL);
        params.addProperty("os_version", Build.VERSION.RELEASE);
        params.addProperty("app_version", buildNo+" : " +versionName);

        Log.d("Device Details", params.toString());
        Call<JsonObject> call = service.saveDeviceInfo(params);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }
}
