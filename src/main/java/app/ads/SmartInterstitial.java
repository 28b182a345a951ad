/*
 * Keeps one AdMob interstitial loaded for an activity and shows it on request. reset() stores a
 * dash-separated provider chain and calls requestNext. requestNext walks the chain to the next
 * usable provider, where only admob with a non-null unit id counts, and starts a load unless one
 * began under 5 seconds ago. A failed load moves along the chain, while an exhausted chain, no
 * network or no usable provider posts a retry 30 seconds later. Each load is tagged with its start
 * time so only the newest callback counts, and a dismissal starts the next load.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Arrays;

import app.util.DeviceUtils;

public class SmartInterstitial {
    private enum Provider {
        admob, facebook, admost, none
    }

    private String adUnitId;
    /**
     * Null when reset got a null or empty string; then no provider is ever found and requests only
     * post retries.
     */
    private String[] adUnitChain;
    private DismissListener dismissListener;
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd; //admob interstitial
    private Activity activity;
    private Handler handler;
    private Runnable reloadTask;
    /**
     * Becomes admob only in onAdLoaded and is never set back; show() switches on it.
     */
    private Provider provider;
    /**
     * setRequestTime writes this together with requestTime; LoadCallback compares it to its
     * loadId.
     */
    private long lastLoadTime;
    private long requestTime;
    private State state;
    public enum State {
        NotInit, Init, Created, Loaded, Showing, Destroyed
    }

    public SmartInterstitial(Activity activity, String interstitialCode) {
        setState(State.NotInit);
        this.activity = activity;
        // -1 means nothing was requested yet, so shouldReload lets the first load start at once.
        setRequestTime(-1);
        setAdUnitId(interstitialCode);
        setProvider(Provider.none);
        this.handler = new Handler();
        this.reloadTask = new ReloadTask();
        setState(State.Init);
    }

    private void setState(State state) {
        this.state = state;
    }

    /**
     * Example: a request at 1000 ms checked at 4000 ms gives diff 3000, under 5000, so a load
     * still in flight is not duplicated.
     */
    private boolean shouldReload(long lastRequestTime) {
        long timeout = 5 * 1000L;
        boolean lost = lastRequestTime == -1;
        long diff = System.currentTimeMillis() - lastRequestTime;
        return lost || (!lost && diff > timeout) || (getState() == State.Showing);
    }

    private void requestNext(Activity activity, Provider prevProvider) {
        if (activity == null) {
            return;
        }

        // The failed provider was the chain's last, so retry in 30 seconds; a null chain or an
        // unknown last name gives null, which never matches.
        if (prevProvider == getLastProvider()) { //no hope
            scheduleReload();
            return;
        }
        if (! DeviceUtils.isNetworkAvailable(activity)) {
            scheduleReload();
            return;
        }

        // Looks at most three valid entries past prevProvider.
        Provider iProvider = findAvailableProvider(prevProvider); //+1 hope

        switch (iProvider) {
            case admob:
                if (shouldReload(getRequestTime())) {
                    loadAd(activity);
                    setState(State.Created);
                }
                // Created is set only when a new load starts. When the load is skipped, a callback
                // from the still-running earlier request still counts as current, because its
                // loadId still equals the latest request time.
                break;
            default:
                scheduleReload();
                break;
        }
    }

    private void loadAd(Context context) {
        // Writes requestTime and lastLoadTime, so callbacks of earlier loads stop matching.
        setRequestTime(System.currentTimeMillis());
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        InterstitialAd.load(context, getAdUnitId(), adRequest, new LoadCallback(getRequestTime()));
    }

    /**
     * Example: admob-facebook gives facebook; valueOf is case-sensitive, so an unknown name gives
     * null.
     */
    private Provider getLastProvider() {
        if (adUnitChain != null && adUnitChain.length > 0 ) {
            try {
                return Provider.valueOf(adUnitChain[adUnitChain.length-1]);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * A provider absent from the chain, such as none, gives index -1, so the scan starts at the
     * first entry. Example: admob, foo, facebook from admob skips foo and gives facebook.
     */
    private Provider nextProvider(Provider currentProvider) {
        if (getAdUnitChain() == null || currentProvider == null) {
            return currentProvider;
        }
        int currentPIdIndex = -1;

        for (int i=0; i<getAdUnitChain().length; i++) {
            if (currentProvider.name().equals(getAdUnitChain()[i])) {
                currentPIdIndex = i;
                break;
            }
        }

        Provider goTo = Provider.none;
        for (int j = currentPIdIndex + 1; j < getAdUnitChain().length; j++) {
            try {
                goTo = Provider.valueOf(getAdUnitChain()[j]);
                break;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                // An unknown name is skipped and the entry after it is tried.
            }
        }

        return goTo;
    }

    /**
     * Example: chain facebook-admob from none gives facebook, which never counts, then admob,
     * found if the unit id is non-null.
     */
    private Provider findAvailableProvider(Provider current) {
        boolean iFound = false;
        Provider iProvider = current;
        for (int i=0; i<3; i++) {
            iProvider = nextProvider(iProvider);
            switch (iProvider) {
                case admob:
                    if (hasAdUnitId()) iFound = true;
                    break;
            }
            if (iFound) {
                break;
            }
        }

        if (! iFound)
            iProvider = Provider.none;

        return iProvider;
    }

    private boolean hasAdUnitId() {
        return getAdUnitId() != null;
    }

    private String[] parseAdUnitChain(String interstitialCodeChain) {
        if (! TextUtils.isEmpty(interstitialCodeChain)) {
            return interstitialCodeChain.split("-");
        }
        return null;
    }

    private void cancelReload() {
        handler.removeCallbacks(reloadTask);
    }

    /**
     * Each call posts another run; cancelReload removes every pending one.
     */
    private void scheduleReload() {
        handler.postDelayed(reloadTask, 30*1000);
    }

    private class ReloadTask implements Runnable {
        @Override
        public void run() {
            if (activity != null) {
                requestNext(activity, Provider.none);
            }
        }
    }

    /**
     * Throws after destroy(). Returns false unless an ad is Loaded and non-null. Only on success
     * is the state moved to Showing.
     */
    public boolean show(DismissListener dismissListener) {
        if (getState() == State.Destroyed) {
            throw new IllegalStateException("Calling SmartInterstitial.show() after destroy().");
        }
        if (getState() != State.Loaded) {
            getState();
            return false;
        }

        this.dismissListener = dismissListener;
        boolean showing = false;

        switch (getProvider()) {
            case admob:
                if (interstitialAd != null) {
                    // Set before show() so a dismissal reaches dismissListener and starts the next
                    // load.
                    interstitialAd.setFullScreenContentCallback(new DismissCallback());
                    interstitialAd.show(activity);
                    showing = true;
                }
                break;

        }

        if (showing) {
            setState(State.Showing);
            return true;
        }

        return false;
    }

    /**
     * A null or empty string matches a null chain.
     */
    public boolean matchesChain(String adUnitChain) {
        return Arrays.equals(parseAdUnitChain(adUnitChain), this.adUnitChain);
    }

    /**
     * Nothing loads until this runs, since the constructor sets no chain and posts nothing.
     */
    public void reset(Activity activity, String adUnitChain) {
        this.activity = activity;
        cancelReload();
        setAdUnitChainFromString(adUnitChain);
        requestNext(activity, Provider.none);
    }

    /**
     * A pending retry then finds activity null and load callbacks fail isCurrentLoad; reset()
     * afterwards starts requesting again.
     */
    public void destroy() {
        setState(State.Destroyed);
        interstitialAd = null;
        activity = null;
    }

    private class LoadCallback extends InterstitialAdLoadCallback {
        private long loadId;

        /**
         * Accepted only while Created or Showing and only from the newest request. Example: loads
         * started at 1000 and 7000 leave lastLoadTime 7000, so the first load's callback is
         * ignored.
         */
        private boolean isCurrentLoad() {
            return (getState() == State.Created ||
                    getState() == SmartInterstitial.State.Showing) &&
                     getLastLoadTime() == loadId;
        }

        private LoadCallback(long loadId) {
            this.loadId = loadId;
        }
        @Override
        public void onAdLoaded(InterstitialAd ad) {
            if (isCurrentLoad()) {
                interstitialAd = ad;
                setState(State.Loaded);
                setProvider(Provider.admob);
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            if (isCurrentLoad()) {
                interstitialAd = null;
                // If admob was the chain's last entry, requestNext posts a 30-second retry
                // instead.
                requestNext(activity, Provider.admob);
            }
        }
    }

    private class DismissCallback extends FullScreenContentCallback {
        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            if (dismissListener != null) {
                dismissListener.onDismissed();
            }
            // The state is still Showing, so shouldReload passes and the next load is not held
            // back by the 5-second rule.
            requestNext(activity, Provider.none);
        }
    }

    public long getLastLoadTime() {
        return lastLoadTime;
    }

    public void setLastLoadTime(long lastLoadTime) {
        this.lastLoadTime = lastLoadTime;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(long requestTime) {
        setLastLoadTime(requestTime);
        this.requestTime = requestTime;
    }

    /*** SETTERS & GETTERS ***/
    public String[] getAdUnitChain() {
        return adUnitChain;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public Provider getProvider() {
        return provider;
    }

    public State getState() {
        return state;
    }

    public void setAdUnitChainFromString(String adUnitChainString) {
        setAdUnitChain(parseAdUnitChain(adUnitChainString));
    }

    public void setAdUnitChain(String[] adUnitChain) {
        this.adUnitChain = adUnitChain;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

}
