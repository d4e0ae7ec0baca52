/*
 * Lets the user replace or remove a profile picture from a fragment: a tap on the photo or on the
 * text under it checks the storage permission, then a three-item dialog starts the camera, the
 * gallery picker or a delete confirmation. Camera and gallery results come back through
 * onActivityResult, which decodes the image down to about 500 pixels, turns it upright from its
 * EXIF orientation, encodes it as Base64 PNG and pushes it through the fragment's account manager;
 * deleting pushes a request with no image. The camera's target path is kept in mCapturedPhotoUri
 * between starting the capture and receiving its result, so both calls must reach the same
 * instance. The flows only finish when the fragment passes its onActivityResult and
 * onRequestPermissionsResult calls into the public methods here.
 */
package com.talvario.drivewell.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import androidx.exifinterface.media.ExifInterface;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.ProfilePhotoRequest;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * This class is responsible for giving user possibility to choose his avatar from camera or gallery.
 */
public class ProfilePhotoHandler {

    public final String TAG = "ProfilePhotoHandler";
    /**
     * Upper bound in pixels for both width and height of the decoded picture; onActivityResult and
     * downsampleBitmapApi29 pass it as the requested size.
     */
    public final int PROFILE_PICTURE_SIZE = 500;
    /**
     * Request code for the gallery picker; onActivityResult matches on it to take the picked image
     * from the result intent's data.
     */
    public final int SELECT_PICTURE_RESULT_CODE = 22;
    /**
     * Request code for the camera; that result carries no image, so onActivityResult reads the
     * file named by mCapturedPhotoUri instead.
     */
    public final int CAMERA_REQUEST = 204;


    public TextView mUnderPhotoText;
    public RoundedImageView mProfilePhoto;
    public DwFragment mFragment;
    /**
     * Resource shown when no photo URL is given; setDefaultPhoto replaces it.
     */
    public int mDefaultPhotoResId = R.drawable.photo_default;
    public String PROFILE_PHOTO_PATH;
    /**
     * Holds an absolute file path, not a content URI, of the temp file the camera writes into; set
     * by createImagePathForCapturedPhoto and read back when the camera result arrives.
     */
    public String mCapturedPhotoUri;


    public void toast(int res) {
        Toast.makeText(mFragment.getActivity(), mFragment.getString(res), Toast.LENGTH_LONG).show();
    }

    /**
     * Shown instead of a new system prompt when Utils reports the storage permission request as
     * denied; the OK button only closes it.
     */
    private void showPermissionDeniedDialog() {
        new AlertDialog.Builder(mFragment.getActivity())
                .setTitle(R.string.permission_required)
                .setMessage(R.string.media_permission_denied_info)
                .setPositiveButton(R.string.OK, (dialog, which) -> { })
                .show();
    }

    public void openGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK,
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The result is handled by onActivityResult under SELECT_PICTURE_RESULT_CODE, with the
        // picked image's URI in the intent data.
        mFragment.startActivityForResult(intent, SELECT_PICTURE_RESULT_CODE);
    }

    public void openCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If the temp file can't be created, the camera is not started.
        try {
            // The camera app writes the full-size photo to this FileProvider URI; the grant flags
            // let it open the URI for writing although the URI belongs to this app.
            Uri photoURI = createImagePathForCapturedPhoto();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
         } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        mFragment.startActivityForResult(intent, CAMERA_REQUEST);
    }

    /**
     * Creates an empty .jpg in the app's external cache directory and returns a content URI for
     * it. createTempFile adds random characters after the timestamp prefix, so two captures in the
     * same second still get different files.
     */
    private Uri createImagePathForCapturedPhoto() throws IOException {
        Context context = mFragment.getContext();
        String imageFileName = "IMAGE_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CANADA).format(new Date());
        File photoFile = File.createTempFile(imageFileName, ".jpg", context.getExternalCacheDir());
        // Kept so onActivityResult can decode the file and read its EXIF data directly from disk.
        mCapturedPhotoUri = photoFile.getAbsolutePath();
        // The authority must match a FileProvider declared in the app manifest, otherwise
        // getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, "com.talvario.enterprise.driveright.sharefileprovider", photoFile);
    }

    /**
     * Copies the image behind the given uri into a PNG temp file in the cache dir and returns its path.
     */
    private String makeTempFile(String uri) {
        FileOutputStream stream = null;
        try {
            // Decodes the whole image into memory and re-encodes it as PNG; any failure, including
            // a URI that cannot be opened, is logged and gives null.
            Bitmap bitmap = BitmapFactory.decodeStream(mFragment.getActivity().getContentResolver()
                    .openInputStream(Uri.parse(uri)));
            File file = File.createTempFile("profile_picture", "png", mFragment.getActivity().getCacheDir());
            stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return file.getPath();
        } catch (Exception e) {
            CLog.e(TAG, e.toString(), null);
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    CLog.e(TAG, e.toString(), null);
                }
            }
        }
    }

    public void showImageIntentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getActivity());
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index of the tapped item in R.array.edit_image_options, so that
                // array's order must stay camera, gallery, delete.
                switch (which) {
                    case 0:
                        openCameraIntent();
                        break;
                    case 1:
                        openGalleryIntent();
                        break;
                    case 2:
                        deletePicture();
                        break;
                }
            }
        };

        builder.setItems(R.array.edit_image_options, listener);
        Dialog dialog = builder.create();
        // Has to be requested before the dialog is shown; the item list then appears without a
        // title bar.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    public ProfilePhotoHandler(DwFragment fragment) {
        mFragment = fragment;
        // Builds the path from the shared external storage root plus a profile folder; nothing is
        // created on disk here.
        PROFILE_PHOTO_PATH = Environment.getExternalStorageDirectory() + File.separator + "profile" + File.separator;
    }

    /**
     * Both views get the same listener, so tapping the photo or the text under it runs the same
     * permission check in onAddPhoto.
     */
    public void photoInit(RoundedImageView profilePhoto, TextView underPhotoText) {
        mProfilePhoto = profilePhoto;
        mProfilePhoto.setOnClickListener(getClickListener());
        mUnderPhotoText = underPhotoText;
        mUnderPhotoText.setOnClickListener(getClickListener());
    }

    public void setProfilePhotoImage(String profilePhotoUrl) {
        // A null URL loads the current default resource instead; Picasso loads asynchronously,
        // while the view is made visible right away in both cases.
        if (profilePhotoUrl != null) {
            CLog.v(TAG, "setProfilePhotoImage url");
            Picasso.with(mFragment.getActivity())
                    .load(profilePhotoUrl)
                    .into(mProfilePhoto, null);
        } else {
            Picasso.with(mFragment.getActivity())
                    .load(mDefaultPhotoResId)
                    .into(mProfilePhoto, null);
        }
        mProfilePhoto.setVisibility(View.VISIBLE);
    }


    private void onAddPhoto() {
        // Returns silently when the fragment is detached, because every branch below needs the
        // activity.
        if (mFragment.getActivity() == null) return;
        // Granted goes straight to the option dialog; a request already denied shows the
        // explanation dialog; otherwise the system prompt is shown and its answer comes back
        // through onRequestPermissionsResult under code 202.
        boolean photoPermissionsGranted = androidx.core.content.ContextCompat.checkSelfPermission(mFragment.getActivity(), WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (photoPermissionsGranted) {
            showImageIntentDialog();
        } else if (Utils.permissionRequestDenied(mFragment.getActivity(), WRITE_EXTERNAL_STORAGE)) {
            showPermissionDeniedDialog();
        } else {
            String permissions[] = {WRITE_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
            androidx.core.app.ActivityCompat.requestPermissions(mFragment.getActivity(), permissions, 202);
        }
    }

    /**
     * Queries the content resolver and reads the DATA column of the first row. With no cursor it
     * falls back to the URI's own path; if the column is absent or the read throws, the empty
     * string is returned.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = mFragment.getContext().getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        }
        else {
            cursor.moveToFirst();
            String path = "";
            try {
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                path = cursor.getString(idx);
            } catch (Exception e) {
            }
            cursor.close();
            return path;
        }
    }

    /**
     * Acts only on RESULT_OK and only for the camera and gallery request codes, so a cancelled
     * pick does nothing. The chosen image is decoded down to PROFILE_PICTURE_SIZE, rotated
     * upright, encoded as Base64 PNG and pushed as a ProfilePhotoRequest.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            mFragment.getModel().onStart();
            Bitmap newBitmap = null;
            String filePath = null;
            if (requestCode == CAMERA_REQUEST) {
                // mCapturedPhotoUri is a plain path; filePath is used for the EXIF rotation, while
                // the bitmap is decoded straight from the stored path.
                filePath = getRealPathFromURI(Uri.parse(mCapturedPhotoUri));
                newBitmap = downsampleBitmap(PROFILE_PICTURE_SIZE, PROFILE_PICTURE_SIZE, mCapturedPhotoUri);
            } else if (requestCode == SELECT_PICTURE_RESULT_CODE) {
                try {
                    // getColumnIndexOrThrow raises IllegalArgumentException when the provider has
                    // no DATA column; filePath then stays null.
                    filePath = getRealPathFromURI(mFragment.getActivity(), data.getData());
                } catch (IllegalArgumentException e) {
                    CLog.e(TAG, e.toString(), null);
                }
                // From Android 10 on, the gallery image is read through a file descriptor from the
                // content resolver rather than by its file path.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    newBitmap = downsampleBitmapApi29(mFragment.getContext(), data.getData());
                } else {
                    newBitmap = downsampleBitmap(PROFILE_PICTURE_SIZE, PROFILE_PICTURE_SIZE, filePath);
                }
           }

            if (newBitmap != null) {
                // Rotation reads EXIF data from filePath; if that throws, the error is logged and
                // the unrotated bitmap is uploaded.
                try {
                    newBitmap = rotateBitmap(newBitmap, filePath);
                } catch (Exception e) {
                    CLog.e(TAG, e.getMessage(), null);
                }
            }

            if (newBitmap != null) {
                String result;
                try {
                    result = bitmapToString(newBitmap);
                } catch (OutOfMemoryError e) {
                    CLog.e(TAG, e.getMessage(), null);
                    return;
                }
                ProfilePhotoRequest profilePhotoRequest = new ProfilePhotoRequest(result);
                mFragment.getModel().getAccountManager().pushProfilePhoto(profilePhotoRequest, null);
            }
        }
    }

    /**
     * Maps the EXIF Orientation tag (1 to 8, default 1 when absent) to a matrix of rotation and
     * mirroring. Orientation 1 and any unknown value return the input bitmap unchanged; every
     * other value builds a new bitmap through the matrix.
     */
    private Bitmap rotateBitmap(Bitmap newBitmap, String profilePhotoUri) throws IOException {
        ExifInterface exif = new ExifInterface(profilePhotoUri);
        String orientation = "Orientation";
        final int rotationOrientation = exif.getAttributeInt(orientation, 1);
        Matrix matrix = new Matrix();

        // For example, orientation 6 rotates by 90 degrees, so a 500x375 bitmap stored sideways
        // comes back as 375x500.
        switch(rotationOrientation) {
            default:
                return newBitmap;
            case 2:
                matrix.setScale(-1.0F, 1.0F);
                break;
            case 3:
                matrix.setRotate(180.0F);
                break;
            case 4:
                matrix.setRotate(180.0F);
                matrix.postScale(-1.0F, 1.0F);
                break;
            case 5:
                matrix.setRotate(90.0F);
                matrix.postScale(-1.0F, 1.0F);
                break;
            case 6:
                matrix.setRotate(90.0F);
                break;
            case 7:
                matrix.setRotate(-90.0F);
                matrix.postScale(-1.0F, 1.0F);
                break;
            case 8:
                matrix.setRotate(270.0F);
                break;
        }

        // Filtering is on so the transformed pixels are smoothed; the input bitmap is not recycled
        // here.
        Bitmap rotatedBitmap = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(), newBitmap.getHeight(), matrix, true);
        return rotatedBitmap;
    }


    /**
     * Asks for confirmation first; only the positive button resets the view to the default image
     * and pushes a request with a null image, while Cancel just closes the dialog.
     */
    public void deletePicture(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getActivity());

        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                setProfilePhotoImage(null);
                ProfilePhotoRequest profilePhotoRequest = new ProfilePhotoRequest(null);
                mFragment.getModel().getAccountManager().pushProfilePhoto(profilePhotoRequest, null);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setTitle(R.string.delete_profile_picture_dialog_title);

        AlertDialog connectDeviceDialog = builder.create();
        connectDeviceDialog.show();
    }


    /*
    * Converting bitmap image to a png compressed Base64 string for upload.
     */
    public String bitmapToString(Bitmap result) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; Base64.DEFAULT wraps the
        // encoded output with line breaks.
        result.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Logic for creating decode options (uses size of incoming bitmap, which gets recycled)
     * that scale the image down to the requested size
     */
    private BitmapFactory.Options createBitmapOptions(Bitmap bitmap, int reqHeight, int reqWidth){
        // Reads the size of the full decode and then recycles it, so callers must not touch that
        // bitmap afterwards.
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        bitmap.recycle();
        int one = 1;
        // size is how many times wider the image is than requested, rounded down; inSampleSize
        // becomes the largest power of two not above it, and any remainder is left to density
        // scaling.
        int size = width/reqWidth;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = one;
        options.inDensity = one;
        options.inTargetDensity = one;
        // For a 2000x3000 image and a 500x500 request, size is 4 and inSampleSize grows 1, 2, 4
        // and stops, matching size exactly, so the sampled image is 500x750.
        while(options.inSampleSize * 2  <= size){
            options.inSampleSize *= 2;
        }
        // For a width of 1500, size is 3 while inSampleSize stays 2, so density 3 to target 2 asks
        // the decoder to scale by a further 2/3.
        if(options.inSampleSize != size){
            options.inTargetDensity = options.inSampleSize;
            options.inDensity = size;
        }
        int imgWidth = width / options.inSampleSize;
        int imgHeight = height / options.inSampleSize;
        // If the sampled image still exceeds the request, the side that overshoots proportionally
        // more sets the final scale, replacing the densities set above. In the 500x750 case,
        // 500*500 is less than 750*500, so inDensity 750 and inTargetDensity 500 decode it at
        // about 333x500.
        if ((imgWidth > reqWidth) || (imgHeight > reqHeight)) {
            if (imgWidth * reqHeight > imgHeight * reqWidth) {
                options.inDensity = imgWidth;
                options.inTargetDensity = reqWidth;
            }
            else {
                options.inDensity = imgHeight;
                options.inTargetDensity = reqHeight;
            }
        }
        return options;
    }

    /**
     * Decodes the file scaled down to the requested size.
     */
    public Bitmap downsampleBitmap(int reqHeight, int reqWidth, String fileName) {
        // The first decode is full size and only serves to measure the image before
        // createBitmapOptions recycles it; a file that cannot be decoded gives null.
        Bitmap bm = BitmapFactory.decodeFile(fileName);
        if (bm == null) {
            return null;
        }
        BitmapFactory.Options options = createBitmapOptions(bm, reqHeight, reqWidth);
        // Second decode of the same file, with sampling and density scaling applied.
        bm = BitmapFactory.decodeFile(fileName, options);
        // Density 0 is Bitmap.DENSITY_NONE, so the bitmap is not scaled again for screen density
        // when drawn.
        bm.setDensity(0);
        return bm;
    }

    /**
     * Decodes the image behind the content uri scaled down to the profile picture size.
     */
    public Bitmap downsampleBitmapApi29(Context context, Uri uri) {
        Bitmap image = null;
        // The descriptor is closed by try-with-resources after both decodes; a failure to open it
        // is logged and null is returned.
        try (ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r")) {
            if (parcelFileDescriptor != null) {
                image = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
                if (image != null) {
                    BitmapFactory.Options options = createBitmapOptions(image, PROFILE_PICTURE_SIZE, PROFILE_PICTURE_SIZE);
                    // Decodes the same descriptor a second time with the scaling options; the
                    // first, full-size bitmap has already been recycled by createBitmapOptions.
                    image = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, options);
                }
            }
        } catch (IOException e) {
            CLog.e(TAG, e.getMessage(), null);
        }
        return image;
    }

    public void setDefaultPhoto(int resId) {
        mDefaultPhotoResId = resId;
    }

    public View.OnClickListener getClickListener() {
        // Each call returns a new listener, and all of them lead to onAddPhoto.
        return (View view) -> onAddPhoto();
    }

    /**
     * Handles only request code 202 from onAddPhoto; the first grant result decides between the
     * option dialog and a warning toast, and an empty result array counts as refused.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 202:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    showImageIntentDialog();
                } else {
                    toast(R.string.photo_permission_rejected_warning);
                }
                break;
        }
    }

    /**
     * Writes the bitmap into the shared image collection through MediaStore under the title Title
     * and returns the URI that insertImage reports.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Unlike the single-argument overload, this asks only for the DATA column, returns null when
     * there is no cursor and lets a missing column throw IllegalArgumentException to the caller;
     * the cursor is closed on every path.
     */
    public String getRealPathFromURI(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(uri,  proj, null, null, null);
            if (cursor == null) {
                return null;
            }
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
