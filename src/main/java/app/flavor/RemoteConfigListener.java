/*
 * Callbacks through which fetchConfig reports the end of a fetch.
 */
package app.flavor;

public interface RemoteConfigListener {
    void onFetchComplete();
    void onFetchFailed();
}
