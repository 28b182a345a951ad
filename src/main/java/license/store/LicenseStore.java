/*
 * Keeps a licence record as a process-wide singleton that initialize creates: a device id, a
 * registered flag, a key type with its key, and refresh data. On creation it loads the record from
 * a private file or, failing that, from a ".nomedia" file in a hashed folder on each storage path.
 * It then creates an id if none was found, may derive a new one, writes the record back to every
 * location and may start a SyncTask. SyncHandler applies a check's result and rewrites all copies,
 * while register and activate store a newly accepted key. Accessors and callbacks synchronise on
 * the instance.
 */
package license.store;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import app.util.DeviceUtils;
import app.util.StorageLocations;

public class LicenseStore {

    private static LicenseStore instance;
    /**
     * Listeners added before initialize are called once when the instance is created and then
     * cleared. Listeners added later are stored but never called.
     */
    private static List<ReadyListener> listeners = new ArrayList<>();
    /**
     * Held weakly, so methods that need a context return early or skip writing once it is gone.
     */
    private WeakReference<Context> contextRef;
    private Cipher cipher;
    private SecretKeySpec keySpec;
    private String storedId;
    private String folderName;
    private String registrationKey;
    private boolean registered;
    private int keyType;
    private int primaryCode;
    private int secondaryCode;
    private int tertiaryCode;
    /**
     * The format version of the loaded record: 0 for a record without a version field, and 3 for
     * records written here.
     */
    private int version = 3;

    /**
     * Set when the id should be derived again. pendingId holds the new id until a sync result
     * commits it.
     */
    private boolean needsRefresh = false;
    private String pendingId = null;
    /**
     * Time of the last server check in milliseconds. A type-2 key is checked again once more than
     * a day has passed.
     */
    private long lastCheckTime = 0;

    private LicenseStore(
            Context context,
            short primaryCode,
            short secondaryCode,
            short tertiaryCode,
            boolean newCopy,
            SyncCallback callback
    ) {
        this.contextRef = new WeakReference<>(context);
        this.primaryCode = primaryCode;
        this.secondaryCode = secondaryCode;
        this.tertiaryCode = tertiaryCode;
        // A new copy deletes every stored record first, so refreshState starts with a fresh id.
        if (newCopy) {
            this.deleteStoredFiles(context);
        }
        this.refreshState(callback);
    }

    public static LicenseStore getInstance() {
        return instance;
    }

    public static boolean isInstalled() {
        return getInstance() != null;
    }

    public static boolean isInitialized() {
        return isInstalled();
    }

    public static void initialize(
            Context context,
            short primaryCode,
            short secondaryCode,
            short tertiaryCode,
            boolean newCopy,
            SyncCallback callback
    ) {
        // Only the first call builds the instance, using the application context. Later calls do
        // nothing, whatever their arguments.
        if (instance == null) {
            instance = new LicenseStore(
                    context.getApplicationContext(),
                    primaryCode,
                    secondaryCode,
                    tertiaryCode,
                    newCopy,
                    callback
            );

            if (listeners.size() > 0) {
                for (ReadyListener listener : listeners) {
                    listener.onReady();
                }
                listeners.clear();
            }
        }
    }

    public static void addReadyListener(ReadyListener listener) {
        listeners.add(listener);
    }

    public static boolean isValidKey(String key) {
        // Accepts exactly 13 ASCII digits: "1234567890123" passes, while a 12-digit key or one
        // with a letter fails.
        if (key.length() != 13) {
            return false;
        } else {
            for (int i = 0; i < 13; ++i) {
                char c = key.charAt(i);
                if (c < '0' || c > '9') {
                    return false;
                }
            }
            return true;
        }
    }

    private boolean isUnknownKeyType(int type) {
        // Key types outside 0 to 2 force a sync in startSyncIfNeeded.
        return type != 0 && type != 1 && type != 2;
    }

    private boolean isRefreshDue() {
        long now = System.currentTimeMillis();
        // 86400000 ms is 24 hours. Because of abs(), a clock set back by more than a day also
        // counts as due.
        return Math.abs(now - lastCheckTime) > 86400000L;
    }

    private boolean loadFromStorage(Context context) {
        // Reads the private file first. Only if it yields no id are the external copies tried, in
        // storage-path order, stopping at the first one that gives an id.
        storedId = null;

        try {
            InputStream stream = context.openFileInput(".mssnDatabase2");
            // readState closes the stream itself and clears storedId on any read error.
            readState((FileInputStream) stream);
        } catch (FileNotFoundException e) {
        }

        if (storedId == null && DeviceUtils.isStorageAvailable(context)) {
            List<String> paths = StorageLocations.getStoragePaths(context, false);
            Iterator<String> it = paths.iterator();

            do {
                if (!it.hasNext()) break;
                String path = it.next();

                File file = getNoMediaFile(context, path);
                if (file.exists()) {
                    try {
                        FileInputStream stream = new FileInputStream(file);
                        readState(stream);
                    } catch (FileNotFoundException e) {
                    }
                }

            } while (storedId == null);
        }
        return storedId != null;
    }

    /**
     * A pending id that no sync has committed yet takes priority over the stored one.
     */
    public String getCurrentId() {
        synchronized (LicenseStore.this) {
            if (pendingId != null) {
                return pendingId;
            } else {
                return storedId;
            }
        }
    }

    /**
     * Returns the stored id only while a pending id exists, so a sync sends the old id next to the
     * new one; otherwise it returns null.
     */
    String getStoredIdValue() {
        synchronized (LicenseStore.this) {
            if (pendingId == null) {
                return null;
            } else {
                return storedId;
            }
        }
    }

    public int getPrimaryCode() {
        synchronized (LicenseStore.this) {
            return primaryCode;
        }
    }

    int getSecondaryCode() {
        synchronized (LicenseStore.this) {
            return secondaryCode;
        }
    }

    /**
     * Record layout: UTF id, boolean registered, int keyType, a UTF key only when keyType is not
     * 0, then an optional int version. For version 1 or above, a boolean needsRefresh and a long
     * lastCheckTime follow, and then an optional trailing int.
     */
    private void readState(FileInputStream fis) {
        InputStream is = fis;
        DataInputStream dis = null;

        try {
            if (cipher != null) {
                try {
                    // Mode 2 is Cipher.DECRYPT_MODE. If setup fails, the file is read as plain
                    // data.
                    cipher.init(2, keySpec);
                    is = new CipherInputStream(fis, cipher);
                } catch (Throwable e) {
                }
            }

            dis = new DataInputStream(is);
            storedId = dis.readUTF();
            registered = dis.readBoolean();
            keyType = dis.readInt();
            if (keyType != 0) {
                registrationKey = dis.readUTF();
            }

            // Reset so that a record ending before the version field counts as version 0, which
            // makes updateRefreshFlag request a refresh.
            version = 0;
            try {
                version = dis.readInt();
            } catch (Throwable e) {
            }

            if (version >= 1) {
                needsRefresh = dis.readBoolean();
                lastCheckTime = dis.readLong();
            }

            // A further int, if present, replaces the version
            try {
                version = dis.readInt();
            } catch (Throwable e) {
            }
        } catch (Throwable e) {
            // A failure in the required fields discards the id, so loadFromStorage moves on to the
            // next copy.
            storedId = null;
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }

            if (is != fis) {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Syncs only when the store is registered. It always syncs for an unknown key type, syncs for
     * type 2 when an id change is pending or the last check is over a day old, and never syncs for
     * types 0 and 1.
     */
    private void startSyncIfNeeded(SyncCallback callback) {
        synchronized (LicenseStore.this) {
            boolean doSync;
            if (!registered) {
                doSync = false;
            } else if (isUnknownKeyType(keyType)) {
                doSync = true;
            } else if (keyType == 2) {
                doSync = pendingId != null || isRefreshDue();
            } else {
                doSync = false;
            }

            if (doSync) {
                // Because the listener is a SyncHandler, the result is applied to this store
                // before the caller's callback runs.
                SyncTask task = new SyncTask(
                        new LicenseStore.SyncHandler(callback),
                        registrationKey,
                        getStoredIdValue(),
                        getCurrentId(),
                        getPrimaryCode(),
                        getSecondaryCode(),
                        true
                );
                task.start();
            }

        }
    }

    /**
     * Writes the private file only when an id exists. It then recreates the .nomedia copy on every
     * storage path, creating its folder and deleting any old file first.
     */
    private void writeAllFiles(Context context) {
        if (storedId != null) {
            try {
                FileOutputStream stream = context.openFileOutput(".mssnDatabase2", 0);
                writeState(stream);
            } catch (FileNotFoundException e) {
            }
        }

        if (DeviceUtils.isStorageAvailable(context)) {
            List<String> paths = StorageLocations.getStoragePaths(context, false);

            for (String path : paths) {
                File f = this.getNoMediaFile(context, path);
                File parent = f.getParentFile();
                parent.mkdirs();
                f.delete();

                try {
                    FileOutputStream stream = new FileOutputStream(f);
                    writeState(stream);
                } catch (FileNotFoundException e) {
                }
            }
        }
    }

    /**
     * Always writes the version-3 layout that readState expects, encrypted when the cipher could
     * be set up; mode 1 is Cipher.ENCRYPT_MODE. Closing the data stream also closes the streams
     * beneath it, which writes the final cipher block.
     */
    private void writeState(FileOutputStream stream) {
        DataOutputStream dataStream = null;

        try {
            OutputStream os = stream;
            if (cipher != null) {
                try {
                    cipher.init(1, keySpec);
                    os = new CipherOutputStream(stream, cipher);
                } catch (Throwable e) {
                }
            }

            dataStream = new DataOutputStream(os);
            dataStream.writeUTF(storedId);
            dataStream.writeBoolean(registered);
            dataStream.writeInt(keyType);
            if (keyType != 0) {
                dataStream.writeUTF(registrationKey);
            }

            dataStream.writeInt(3);
            dataStream.writeBoolean(needsRefresh);
            dataStream.writeLong(lastCheckTime);
            dataStream.close();
        } catch (Throwable e) {
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (IOException e1) {
                }
            }
        }
    }

    private void updateRefreshFlag() {
        // Records older than format 1 have no refresh fields, so a refresh is forced for them.
        if (version < 1) {
            needsRefresh = true;
        }
    }

    /**
     * Returns the SHA-1 of the input's ASCII bytes, Base64 encoded with flags 10 (URL_SAFE |
     * NO_WRAP). The result is a 28-character string with padding kept.
     */
    private String hashId(String input) {
        MessageDigest digest = null;

        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            Log.e("MSDict", "Error initializing SHA1 message digest");
        }

        try {
            digest.update(input.getBytes("ASCII"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return Base64.encodeToString(digest.digest(), 10);
    }

    private String randomId() {
        return UUID.randomUUID().toString();
    }

    private String createId() {
        String id = DeviceUtils.getDeviceId();
        // Without a device id, the hashed input is a random UUID, so each call gives a different
        // id.
        return hashId(id != null ? id : randomId());
    }

    private void deleteStoredFiles(Context context) {
        context.deleteFile(".mssnDatabase2");

        if (DeviceUtils.isStorageAvailable(context)) {
            List<String> paths = StorageLocations.getStoragePaths(context, false);

            for (String path : paths) {
                File file = this.getNoMediaFile(context, path);

                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    private void initCipher() {
        // Also sets folderName, the hashed package name with a leading '.', which getNoMediaFile
        // needs. This must therefore run before any storage path is used.
        folderName = "." + hashId(((Context) this.contextRef.get()).getPackageName());
        byte[] keyData = "KEY_PLACEHOLDER".getBytes();

        // The AES key is the MD5 digest of the passphrase
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] generatedKey = digest.digest(keyData);
            // If MD5 fails, keyData stays as the raw passphrase bytes.
            SecretKeySpec tmpKey = new SecretKeySpec(generatedKey, "AES");
            keyData = tmpKey.getEncoded();
        } catch (Throwable e) {
        }

        keySpec = new SecretKeySpec(keyData, "AES");

        try {
            cipher = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        }
    }

    /**
     * The order of steps matters: the cipher and folder name must exist before loading, and the
     * record is written back to every location before any sync starts.
     */
    private synchronized void refreshState(SyncCallback callback) {
        Context context = (Context) contextRef.get();
        if (context == null) {
            return;
        }

        initCipher();

        // When nothing could be loaded, the store starts unregistered with a new id.
        if (!loadFromStorage(context)) {
            storedId = createId();
            registered = false;
            keyType = 0;
            registrationKey = null;
            version = 3;
        } else if (storedId == null) {
            storedId = createId();
            version = 3;
        }

        updateRefreshFlag();

        // Derives the id again. If it matches, nothing changes. An unregistered store, or one
        // whose key is not type 2, adopts it at once. A registered type-2 key keeps it pending
        // until a sync result arrives, and the pending id itself causes that sync.
        if (needsRefresh) {
            pendingId = createId();
            if (pendingId.equals(storedId)) {
                needsRefresh = false;
                pendingId = null;
            } else if (!registered || keyType != 2) {
                storedId = pendingId;
                needsRefresh = false;
                pendingId = null;
            }
        }

        writeAllFiles(context);
        startSyncIfNeeded(callback);
    }

    private final File getNoMediaFile(Context context, String path) {
        // For example, path "/sdcard" becomes "/sdcard/" followed by folderName and "/.nomedia".
        if (!path.endsWith("/")) {
            path += "/";
        }
        File file = new File(path + folderName + "/.nomedia");
        return file;
    }

    synchronized void activate(String key) {
        this.registrationKey = key;
        // 2 for a 13-digit numeric key, 1 for any other key
        if (isValidKey(key)) {
            keyType = 2;
        } else {
            keyType = 1;
        }

        // If the context is gone, the key is kept in memory only and no copy is rewritten.
        registered = true;
        Context context = (Context) contextRef.get();
        if (context != null) {
            writeAllFiles(context);
        }

    }

    public synchronized boolean isRegistered() {
        // Each call may start a server check for a type-2 or unknown key, with no callback to
        // report its result.
        startSyncIfNeeded(null);
        return registered;
    }

    /**
     * Whether a key is stored, without the server check that isRegistered may start.
     */
    public synchronized boolean isRedeemRegistered() {
        return registered && keyType != 0;
    }

    /**
     * Sends a new key to the licence server. The key is stored only when the server accepts it
     * (result 0); a refusal or a failed check leaves the store as it is.
     */
    public void register(final String key, final SyncCallback callback) {
        // The ids sent to the server are read when the task is built.
        SyncTask task = new SyncTask(new SyncListener() {
            @Override
            public void onSyncResult(int result) {
                if (result == 0) {
                    activate(key);
                }
                callback.onResult(result == 0);
            }

            @Override
            public void onError(Throwable error) {
                callback.onResult(false);
            }
        }, key, getStoredIdValue(), getCurrentId(), getPrimaryCode(), getSecondaryCode(), false);
        task.start();
    }

    /**
     * Applies the result of a background check. Any pending id is committed whatever the result,
     * and a non-zero result unregisters the store and drops the key. After the callback runs, the
     * check time is recorded and all copies are rewritten.
     */
    private class SyncHandler implements SyncListener {
        private SyncCallback callback;

        SyncHandler(SyncCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSyncResult(int result) {
            synchronized (LicenseStore.this) {
                Context context = (Context) contextRef.get();
                if (context == null) {
                    return;
                }

                if (pendingId != null) {
                    storedId = pendingId;
                    needsRefresh = false;
                    pendingId = null;
                }

                boolean valid = result == 0;
                if (!valid) {
                    keyType = 0;
                    registrationKey = null;
                    registered = false;
                }

                if (callback != null) {
                    callback.onResult(valid);
                }
                lastCheckTime = System.currentTimeMillis();
                writeAllFiles(context);
            }
        }

        @Override
        public void onError(Throwable error) {
        }
    }

    public interface ReadyListener {
        void onReady();
    }
}
