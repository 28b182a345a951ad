/*
 * Manages the user's profile photo: it builds avatar and cover drawables and lets the user pick,
 * capture, crop, upload or remove a photo. Each drawable starts as a placeholder, and when the
 * profile has a picture URL it is returned inside a wrapper whose content is swapped once the
 * bitmap loads. A change starts in showPhotoDialog, which calls launchGalleryPicker (request 5433)
 * or launchCameraCapture (request 5432). The host activity's results come back through
 * onActivityResult, which creates photoFile and starts the crop, then decodes that same file when
 * the crop result arrives and passes it to uploadBitmap. photoUri is the only state carried across
 * recreation, through saveState and restoreState.
 */
package app.auth2;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.ads2.NotifyingToggle;
import app.ads2.ToggleListener;
import app.context.BaseApplication;
import app.context.PermissionRequester;
import app.logs.LogFlag;
import app.result.ApiResult;
import app.result.ResultListener;
import app.util.Assert;
import app.util.DeviceUtils;
import app.util.ViewUtils;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.utils.CircularBitmapDrawable;
import com.fenlerel.connect.client.utils.ConnectLog;
import com.fenlerel.connect.client.utils.CoverBitmapDrawable;
import com.fenlerel.connect.client.utils.DrawableWrapper;
import com.fenlerel.connect.client.utils.WebImageLoader;
import com.fenlerel.connect.common.beans.UserProfile;
import com.fenlerel.libfilemng.imagecropper.ImageCropFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import androidx.appcompat.content.res.AppCompatResources;
import app.dialogs.DialogUtils;
import ui.ThemeUtils;

public class ProfilePhotoHelper {

    /**
     * Upper bound in pixels for the crop output. Because the crop is square, a result is at most
     * 400 by 400.
     */
    private final static Point PHOTO_SIZE = new Point(400, 400);

    private final ProfileHost host;
    /**
     * Keyed by the boxed resource id. Repeat calls get back the same Drawable instance, so a
     * placeholder is shared by every view that uses it. A failed lookup stores nothing, so it is
     * retried on the next call.
     */
    private Map drawableCache = new HashMap<>();

    /**
     * The temp file the crop writes into. onActivityResult creates it before starting the crop and
     * reads it when the crop result comes back. It is deleted when the crop is cancelled, when a
     * new crop starts, and after an upload has been applied.
     */
    private File photoFile;
    /**
     * MediaStore entry the camera writes into. It is needed because a camera result may carry no
     * data URI, and then onActivityResult falls back to this value.
     */
    private Uri photoUri;

    public ProfilePhotoHelper(ProfileHost host) {
        this.host = host;
    }

    /**
     * Loads from the application context rather than the activity, so a cached drawable is not
     * tied to one screen. On Resources.NotFoundException it returns null, and the stack trace is
     * printed only when the UI log flag is on.
     */
    private Drawable getCachedDrawable(int drawableRid) {
        Drawable ret = (Drawable) drawableCache.get(drawableRid);
        if (ret == null) {
            try {
                ret = AppCompatResources.getDrawable(BaseApplication.getInstance(), drawableRid);
                drawableCache.put(drawableRid, ret);
            } catch (Resources.NotFoundException e) {
                if (LogFlag.CONNECT_UI_LOGS.enabled) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    public ProfileHost getHost() {
        return host;
    }

    public Context getContext() {
        return getHost().getActivity();
    }

    /**
     * Returns null when the host has no activity. With a non-empty cover URL it returns a wrapper
     * showing the bundled cover, which CoverBitmapDrawable replaces once the bitmap loads. A load
     * error leaves the bundled cover in place.
     */
    public Drawable getCoverDrawable(boolean filed) {
        Context context = getContext();
        if (context == null)
            return null;

        Drawable coverDrawable = AppCompatResources.getDrawable(context, R.drawable.cover);
        if (getProfileManager() != null) {
            String profileCoverPic = getProfileManager().getUserProfile().getProfileCoverPic();
            if (profileCoverPic != null && !profileCoverPic.isEmpty()) {
                DrawableWrapper wrapper = new DrawableWrapper(coverDrawable);
                // The load runs asynchronously: the wrapper goes back to the caller at once and is
                // updated in place when onLoaded fires.
                WebImageLoader.loadBitmap(profileCoverPic, new WebImageLoader.ImageCallback() {
                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        wrapper.setWrapped(new CoverBitmapDrawable(bitmap));
                    }

                    @Override
                    public void onError(Exception e) {
                        
                    }
                });
                return wrapper;
            }
        }

        return coverDrawable;
    }

    /**
     * drawableRid is resolved through ThemeUtils against the current context, and the result is
     * looked up in the cache to get the placeholder. The loaded bitmap becomes a
     * CircularBitmapDrawable that keeps a reference to the placeholder. Any Throwable, including a
     * missing profile manager, makes the method return null.
     */
    public Drawable getAvatarDrawable(int drawableRid) {
        try {
            final Drawable placeholder = getCachedDrawable(ThemeUtils.resolveDrawableId(getContext(), drawableRid));
            if (getProfileManager() != null) {
                String profilePic = getProfileManager().getUserProfile().getProfilePic();
                if (profilePic != null && !profilePic.isEmpty()) {
                    DrawableWrapper wrapper = new DrawableWrapper(placeholder);
                    WebImageLoader.loadBitmap(profilePic, new WebImageLoader.ImageCallback() {
                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            if (Assert.assertTrue(bitmap == null))
                                return;
                            wrapper.setWrapped(new CircularBitmapDrawable(bitmap, placeholder));
                        }

                        @Override
                        public void onError(Exception e) {
                            
                        }
                    });
                    return wrapper;
                }
            }
            return placeholder;
        } catch (Throwable e) {
            if (LogFlag.CONNECT_UI_LOGS.enabled) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * The avatar drawable named by a theme attribute, e.g. R.attr.headerAvatar.
     */
    public Drawable getDrawableForAttr(int attr) {
        return getAvatarDrawable(attr);
    }

    public Drawable getHeaderBackground(boolean filed) {
        return getCoverDrawable(filed);
    }

    /**
     * May be null. The drawable getters check for that, but showPhotoDialog,
     * removeProfilePicRemote and uploadBitmap dereference it directly, so they need a current
     * user.
     */
    public ProfileManager getProfileManager() {
        return getHost().getCurrentUser();
    }

    /**
     * Reads the key written by saveState. A null bundle or a missing key leaves the current
     * photoUri unchanged.
     */
    public void restoreState(Bundle savedInstanceState) {
        /*saved state*/
        if (savedInstanceState != null && savedInstanceState.getParcelable("photoUri") != null) {
            this.photoUri = savedInstanceState.getParcelable("photoUri");
        }
    }

    /**
     * Any failure here, such as a missing crop file or a failed temp file creation, is logged by
     * the catch below and the result is dropped. A crop result with result code RESULT_ERROR only shows an
     * error toast.
     */
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        try {
            // REQUEST_CROP: image crop result, 5433: gallery pick, 5432: camera capture
            if (requestCode == ImageCropFragment.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
                try (FileInputStream in = new FileInputStream(photoFile)) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    uploadBitmap(bitmap);
                }
            } else if (requestCode == ImageCropFragment.REQUEST_CROP && resultCode == ImageCropFragment.RESULT_ERROR) {
                Toast.makeText(getContext(), R.string.connect_alertImageCropError, Toast.LENGTH_SHORT).show();
            } else if (requestCode == ImageCropFragment.REQUEST_CROP && resultCode == Activity.RESULT_CANCELED && photoFile != null) {
                photoFile.delete();
            }

            // Checked separately from the crop branches above. Because the request codes differ, a
            // single result matches at most one of them.
            if (resultCode == Activity.RESULT_OK && (requestCode == 5433 || requestCode == 5432)) {
                Uri imageUri;
                // Gallery results carry the chosen URI in data. A camera result may come back with
                // no data, because its output went to EXTRA_OUTPUT, and then the saved photoUri is
                // used instead.
                if (data == null) {
                    imageUri = null;
                } else {
                    imageUri = data.getData();
                }
                if (imageUri == null && requestCode == 5432) {
                    imageUri = photoUri;
                }

                if (imageUri == null) {
                    ConnectLog.log("error taking photo");
                } else {
                    /*launch crop fragment*/

                    if (photoFile != null) {
                        photoFile.delete();
                    }
                    // createTempFile adds a unique part between the prefix and the suffix. An
                    // IOException here is caught by the outer catch, and in that case no crop is
                    // started.
                    photoFile = File.createTempFile(
                            "UserPhoto",  /* prefix */
                            ".png",         /* suffix */
                            BaseApplication.getInstance().getFilesDir()      /* directory */
                    );

                    // Each crop gets a fresh temp file in the app's files directory. The crop
                    // writes its output there, and the REQUEST_CROP branch above decodes that same file.
                    ImageCropFragment.of(imageUri, photoFile)
                            .asSquare()
                            .withMaxSize(PHOTO_SIZE.x, PHOTO_SIZE.y)
                            .start(getHost().getActivity());
                }
            }
        } catch (Throwable e) {
            ConnectLog.log("error handling on activity result for photo chooser", e);
        }
    }

    /**
     * Starts the activity from the host, so the result goes to the activity. The activity must
     * pass it on to onActivityResult.
     */
    private void startActivityForResult(Intent intent, int requestCode) {
        getHost().getActivity().startActivityForResult(intent, requestCode);
    }

    /**
     * Writes only a non-null photoUri. On restore the key is then missing and the field is left
     * alone.
     */
    public void saveState(Bundle outState) {
        /*save state*/
        if (this.photoUri != null)
            outState.putParcelable("photoUri", photoUri);
    }


    /**
     * The camera row is hidden when the device has no camera or is a TV, and the photos row is
     * hidden on a TV. The remove row is hidden when the profile has no picture. Each row starts
     * its action and then dismisses the dialog.
     */
    public void showPhotoDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // Inflated with no parent, because the dialog supplies its own container through setView.
        final View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.profile_photo_dialog, null);
        boolean hasCamera = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (!hasCamera || DeviceUtils.isTv()) {
            dialogView.findViewById(R.id.tvCamera).setVisibility(View.GONE);
        }
        if (DeviceUtils.isTv()) {
            ViewUtils.hideView((TextView) dialogView.findViewById(R.id.tvPhotos));
        }

        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();

        final View progressBar = dialogView.findViewById(R.id.progress_bar);
        ViewUtils.hideView(progressBar);

        ((TextView) dialogView.findViewById(R.id.tvPhotos)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchGalleryPicker();
                dialog.dismiss();
            }
        });

        ((TextView) dialogView.findViewById(R.id.tvCamera)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchCameraCapture();
                dialog.dismiss();
            }
        });

        final TextView remove = (TextView) dialogView.findViewById(R.id.tvRemove);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeProfilePicRemote();
                dialog.dismiss();
            }
        });

        if (TextUtils.isEmpty(getProfileManager().getUserProfile().getProfilePic())) {
            ViewUtils.hideView(remove);
        }

        DialogUtils.showDialog(dialog);
    }


    /**
     * The old URL is captured before the request so the image loader's stored error for it can be
     * cleared after success. The host then gets the updated profile. isCanceled returns false, so
     * the result is delivered whenever it arrives.
     */
    private void removeProfilePicRemote() {
        final String profilePicUrl = getProfileManager().getUserProfile().getProfilePic();

        getHost().getCurrentUser().removeProfilePic().execute(new ResultListener<UserProfile>() {
            @Override
            public void onResult(ApiResult<UserProfile> result) {
                if (result.getError() == null) {
                    WebImageLoader.clearError(profilePicUrl);
                    getHost().updateProfile(result.getValue(), null);
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.connect_err_generic), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public boolean isCanceled() {
                return false;
            }
        });
    }

    /**
     * Opens a chooser for any openable image. The result returns through onActivityResult with
     * request code 5433.
     */
    private void launchGalleryPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, getContext().getString(R.string.profile_choose_photo)), 5433);
    }

    private void launchCameraCapture() {
        // Runs with the permission outcome. A refusal does nothing. A grant inserts an empty
        // MediaStore image row to get a URI and passes it as EXTRA_OUTPUT, so the camera writes
        // the full image there. The result returns with request code 5432.
        ToggleListener toggleListener = new NotifyingToggle() {

            @Override
            public void applyChange(boolean granted) {
                if (!granted) {
                    return;
                }

                ContentResolver contentResolver = getHost().getActivity().getContentResolver();
                ContentValues contentValues = new ContentValues();

                // insert can return null. The camera result then has no URI to fall back on, and
                // onActivityResult logs "error taking photo".
                photoUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, ProfilePhotoHelper.this.photoUri);


                startActivityForResult(intent, 5432);
            }
        };

        String[] permissions;
        // Below API R, storage write is always requested, and camera is added when
        // checkCameraPermission is true. From R on, a false check reports a grant straight to the
        // listener without asking for anything; otherwise only CAMERA is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (BaseApplication.checkCameraPermission()) {
                permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            } else {
                permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            }
        }  else {
            if (!BaseApplication.checkCameraPermission()) {
                toggleListener.onChanged(true);
                return;
            }
            permissions = new String[]{Manifest.permission.CAMERA};
        }


        PermissionRequester.request(getHost().getActivity(), toggleListener, permissions);
    }

    /**
     * The online check comes before the null check, so an offline device shows the toast even for
     * a null bitmap. The bitmap is compressed to JPEG at quality 100 and Base64-encoded with
     * DEFAULT flags, which adds line breaks. It is then uploaded as image/jpeg.
     */
    private void uploadBitmap(final Bitmap bitmap) {
        if (!DeviceUtils.isOnline()) {
            Toast.makeText(getContext(), R.string.connect_err_no_internet, Toast.LENGTH_SHORT).show();
            return;
        }

        if (bitmap == null) {
            return;
        }

        final String profilePicUrl = getProfileManager().getUserProfile().getProfilePic();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String encoded = Base64.encodeToString(b, Base64.DEFAULT);

        this.getHost().getCurrentUser().uploadProfilePic(encoded, "image/jpeg").execute(new ResultListener<UserProfile>() {
            @Override
            public void onResult(ApiResult<UserProfile> result) {
                if (result.getError() == null) {
                    // The previous URL can be null when the profile had no picture, so its loader
                    // error is cleared only when a URL exists.
                    if (profilePicUrl != null) {
                        WebImageLoader.clearError(profilePicUrl);
                    }
                    // The host runs this callback after applying the profile. It reads the
                    // photoFile field at that moment, not at the time the upload started.
                    getHost().updateProfile(result.getValue(), ()->deletePhotoFile());
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.connect_err_generic), Toast.LENGTH_SHORT).show();
                }
            }

            private void deletePhotoFile() {
                photoFile.delete();
            }

            @Override
            public boolean isCanceled() {
                return false;
            }
        });
    }
}
