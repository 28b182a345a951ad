package app.media;

/**
 * Told when a pronunciation starts playing.
 */
public interface AudioPlaybackCallback {

    void onStart();
}
