package app.auth2;

import android.app.Activity;

import com.fenlerel.connect.common.beans.UserProfile;

/**
 * What ProfilePhotoHelper needs from the session: the activity to start the pickers from, the
 * signed-in user and a way to store the profile the server answered.
 */
public interface ProfileHost {
    Activity getActivity();

    ProfileManager getCurrentUser();

    void updateProfile(UserProfile userProfile, Runnable runnable);
}
