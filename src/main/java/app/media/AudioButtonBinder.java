package app.media;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Links an audio button to a pronunciation request: while the sound still has to be fetched (the
 * dictionary is not ready on the device) the spinner stands in for the button, and the button
 * comes back when the sound starts.
 */
public class AudioButtonBinder {

    public static AudioPlaybackCallback bind(final Activity activity, final View button, final ProgressBar progress, boolean ready) {
        if (!ready) {
            button.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.VISIBLE);
        }
        return new AudioPlaybackCallback() {
            @Override
            public void onStart() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);
                        button.setVisibility(View.VISIBLE);
                    }
                });
            }
        };
    }
}
