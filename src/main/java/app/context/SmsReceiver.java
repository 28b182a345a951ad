package app.context;

import android.content.BroadcastReceiver;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.prefs.PrefsStore;

abstract public class SmsReceiver extends BroadcastReceiver {
    /**
     * Listeners are held weakly so registering does not keep them alive. The copy-on-write list
     * tolerates changes during iteration.
     */
    private static List listeners = new CopyOnWriteArrayList<>();
    private static final String SMS_KEY_PREF_NAME = "lastReceivedSmsData";
    private static final String SMS_KEY_PREF_SMS = "lastSmsKey";

    /**
     * No duplicate check, so the same listener can be added twice.
     */
    public static void addListener(SmsListener listener) {
        listeners.add(new WeakReference(listener));
    }

    private static void initSmsStore() {
        PrefsStore.clear(SMS_KEY_PREF_NAME, SMS_KEY_PREF_SMS);
    }

    /**
     * Returns the default when nothing is stored.
     */
    public static String getLastSmsMessage() {
        return PrefsStore.getPrefs(SMS_KEY_PREF_NAME).getString(SMS_KEY_PREF_SMS, "");
    }

    /**
     * Listeners are matched by identity, not equals.
     */
    public static void removeListener(SmsListener listener) {
        for (int i = 0; i < listeners.size(); i++) {
            WeakReference<SmsListener> ref = (WeakReference<SmsListener>) listeners.get(i);
            if (ref.get() == listener) {
                listeners.remove(i);
                i--;
            }
        }
    }

    public static void startSmsRetriever() {
        // The stored last message is cleared before the retriever starts, so getLastSmsMessage
        // returns the default until a new message is saved.
        initSmsStore();
        SmsRetriever.getClient(BaseApplication.getInstance()).startSmsRetriever();
    }

    public interface SmsListener {
    }
}
