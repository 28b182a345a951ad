package app.lookup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.ads2.TimestampHolder;
import app.codec.CodecException;
import app.codec.DecodeException;
import app.codec.DictionaryReader;
import app.codec.FormatException;
import app.codec.RecordCursor;
import app.codec.RuleCollator;
import app.codec.WordMatcher;
import app.url.AudioRequest;
import app.url.DictUrl;
import app.url.QueryBuilder;
import app.util.FileCleaner;
import rtf.Document;

/**
 * The dictionary engine behind WordLookup. The dictionaries are the folders of
 * assets/dictionaries (R.string.i), each described by the properties of its HEADER;
 * DictBaseActivity copies them under the root folder, and one at a time is open there (files and
 * layout: app.codec.DictionaryReader). A database DownloadService downloaded, the file named by
 * the key under the root, is opened in their place.
 * <p>
 * load answers one request, given by its key: "dictionary" alone opens that dictionary, and
 * "dictionary?query" (QueryBuilder, QueryParser) also asks for
 * <ul>
 * <li>idx=n: the article of entry n;</li>
 * <li>txt=word (with word, search or none as its type): the article of the entry equal to the
 * word, letter case aside, or nothing;</li>
 * <li>name=topic: the article of a special topic;</li>
 * <li>special: the special-topics index (a document for RecordCursor);</li>
 * <li>list&amp;txt=word: the entries equal to the word, as a list document (links "?idx=n"),
 * after the index where the words beginning with it start;</li>
 * <li>suggest&amp;txt=word: only that index;</li>
 * <li>data&amp;rec=offset/length: the bytes of that record (a sound);</li>
 * <li>cache or size: nothing to cache, all is on the device.</li>
 * </ul>
 * An empty dictionary name means the open one, and a "msdict:" in front is dropped. The answer
 * comes as the events of DictionaryListener, to listener, on the thread that calls load (WordLookup
 * calls it on the main looper). Found articles come with the key "dictionary?article&amp;idx=n"
 * (and the fragment of the request, if any).
 * <p>
 * The getters without a file behind them read the open dictionary's properties; those a
 * dictionary does not set answer null (texts), 0 or "not set".
 */
public class DictionaryService {

	/**
	 * The product codes of the open dictionary, which its licence is bound to.
	 */
	public static class State {

		private final int width;

		private final int height;

		State(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}

	/**
	 * Takes the events of the requests (WordLookup passes them to the request being answered).
	 */
	public interface ServiceListener extends DictionaryListener {
	}

	/** The dictionaries in the assets, read once. */
	private static DictionaryInfo[] dictionaries;

	final Context context;

	/** Where the answers go. */
	ServiceListener listener;

	/** Where the answers of download go. */
	private final DictionaryListener downloadListener;

	private final Handler handler = new Handler(Looper.getMainLooper());

	/** The folder the dictionary folders are copied into; null until the storage is set. */
	private String root;

	private int storageMode;

	private DictionaryInfo current;

	private DictionaryReader reader;

	private boolean opening;

	/** Downloaded databases the server has newer ones of, with the time of their file then. */
	private final Map<String, Long> outdated = new HashMap<>();

	/** A request that came before the storage was set; resumeQueue answers it. */
	private String held;

	public DictionaryService(Context context, DictionaryListener downloadListener, ServiceListener listener) {
		this.context = context;
		this.downloadListener = downloadListener;
		this.listener = listener;
	}

	public Context getContext() {
		return context;
	}

	// The dictionaries

	public DictionaryInfo[] getDictionaries() {
		if (dictionaries == null)
			dictionaries = readDictionaries(context);
		return dictionaries;
	}

	/**
	 * A folder without a readable HEADER is no dictionary. Some asset managers
	 * list the files below a folder ("en/HEADER") rather than its folders ("en").
	 */
	private static DictionaryInfo[] readDictionaries(Context context) {
		String folder = context.getString(R.string.i);
		List<DictionaryInfo> found = new ArrayList<>();
		try {
			Set<String> names = new LinkedHashSet<>();
			for (String name : context.getAssets().list(folder))
				names.add(name.split("/")[0]);
			for (String name : names) {
				String path = folder + "/" + name;
				try (InputStream header = context.getAssets().open(path + "/HEADER")) {
					found.add(new DictionaryInfo(name, path, DictionaryReader.readProperties(header)));
				} catch (IOException | FormatException ex) {
					ex.printStackTrace();
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return found.toArray(new DictionaryInfo[0]);
	}

	/**
	 * The dictionary with this key (or folder name); the first one for an empty or null key; null
	 * when there is none, or the assets were not read yet.
	 */
	public static DictionaryInfo findDictionary(String key) {
		if (dictionaries == null || dictionaries.length == 0)
			return null;
		if (key == null || key.length() == 0)
			return dictionaries[0];
		for (DictionaryInfo dict : dictionaries) {
			if (dict.getKey().equals(key) || dict.shortName.equals(key))
				return dict;
		}
		return null;
	}

	/**
	 * The dictionary with the key name, or else the first of the language lang.
	 */
	public DictionaryInfo findDict(String name, String lang) {
		for (DictionaryInfo dict : getDictionaries()) {
			if (name != null ? dict.getKey().equals(name) : dict.getLanguage().equals(lang))
				return dict;
		}
		return null;
	}

	public boolean containsDict(String id) {
		return root != null && new File(root, id).isFile();
	}

	public int indexOf(DictionaryInfo dict) {
		DictionaryInfo[] all = getDictionaries();
		for (int i = 0; i < all.length; i++) {
			if (all[i] == dict)
				return i;
		}
		return -1;
	}

	/** The folder of dictionary i under the root. */
	public String getDictPath(int i) {
		return folderOf(getDictionaries()[i]).getPath();
	}

	private File folderOf(DictionaryInfo dict) {
		return new File(root + FileCleaner.getFolderName(dict.shortName));
	}

	/** Its downloaded database (a file named by its key), or all three files in its folder, are on the device. */
	private boolean isCopied(DictionaryInfo dict) {
		File folder = folderOf(dict);
		return containsDict(dict.getKey()) || new File(folder, "HEADER").isFile() && new File(folder, "REC_0").isFile()
				&& new File(folder, "REC_1").isFile();
	}

	/** The database of the dictionary with this key, one the server has, is not downloaded or is outdated. */
	public boolean needsDownload(String key) {
		DictionaryInfo dict = findDict(key, null);
		Long old = outdated.get(key);
		return dict != null && dict.getDownloadUrl() != null
				&& (!containsDict(key) || old != null && old == new File(root, key).lastModified());
	}

	/** The server has a newer database with this key: it needs downloading until its file is replaced. */
	public void setOutdated(String key) {
		outdated.put(key, new File(root, key).lastModified());
	}

	// The storage

	/** Keeps the dictionaries in this folder (external storage). */
	public void setRootDir(String dir) {
		root = dir;
		storageMode = 0;
	}

	/**
	 * Keeps the dictionaries in the app's folder on external storage (mode 0) or in its internal
	 * memory (mode 1, or when there is no external folder).
	 */
	public void setStorageMode(Context context, int mode) {
		File dir = mode == 0 ? context.getExternalFilesDir(null) : null;
		if (dir == null) {
			dir = context.getFilesDir();
			mode = 1;
		}
		root = dir.getPath();
		storageMode = mode;
	}

	/** 0 for external storage, 1 for internal memory. */
	public int getStorageMode(Context context) {
		return storageMode;
	}

	/** The root folder of the dictionaries. */
	public String getRootDir() {
		return root;
	}

	public String getDictDir() {
		return root;
	}

	public boolean isInitialized() {
		return root != null;
	}

	public String getCacheDir() {
		return context.getCacheDir().getPath();
	}

	// The open dictionary

	/**
	 * Opens the dictionary (closing the one open), then posts onStatusChanged to the main looper.
	 * A failure goes to listener.onError.
	 */
	public void loadDictionaryAsync(DictionaryInfo dict, Runnable onStatusChanged) {
		try {
			open(dict);
		} catch (IOException | CodecException | DictionaryException ex) {
			listener.onError(ex);
		}
		if (onStatusChanged != null)
			handler.post(onStatusChanged);
	}

	/**
	 * Makes dictionary i usable: opens it when its files are on the device, then posts done;
	 * reports MissingException to the download listener when they are not.
	 */
	public void download(int i, Runnable done) {
		DictionaryInfo dict = getDictionaries()[i];
		try {
			if (dict != current)
				open(dict);
			if (done != null)
				handler.post(done);
		} catch (IOException | CodecException | DictionaryException ex) {
			downloadListener.onError(ex);
		}
	}

	private void open(DictionaryInfo dict) throws IOException, CodecException, DictionaryException {
		cleanup();
		opening = true;
		try {
			File database = new File(root, dict.getKey());
			reader = new DictionaryReader(database.isFile() ? database : folderOf(dict));
			current = dict;
		} finally {
			opening = false;
		}
	}

	/** Closes the open dictionary. */
	public void cleanup() {
		if (reader != null)
			reader.close();
		reader = null;
		current = null;
	}

	public boolean isOpen() {
		return reader != null;
	}

	public boolean hasDictionaries() {
		return isOpen();
	}

	public boolean isReady() {
		return isOpen();
	}

	/** A dictionary is being opened. */
	public boolean isUpdating() {
		return opening;
	}

	public boolean isPaused() {
		return held != null;
	}

	/** The files of the open (or else the first) dictionary are not on the device yet. */
	public boolean needsLocalInstall() {
		DictionaryInfo dict = current != null ? current : findDictionary(null);
		return dict != null && !isCopied(dict);
	}

	public RuleCollator getCollation() {
		return reader != null ? reader.getCollator() : null;
	}

	/** The key of the open dictionary, null when none is open. */
	public String getCurrentLanguage() {
		return current != null ? current.getKey() : null;
	}

	public String getDictName() {
		return getCurrentLanguage();
	}

	/** The title of the open dictionary. */
	public String getLastDictName() {
		return current != null ? current.label : null;
	}

	/** The folder of the open dictionary, null when none is open. */
	public String getLocalDir() {
		return current != null ? folderOf(current).getPath() : null;
	}

	/** The folder of the open dictionary with a slash at the end, for the sound storage. */
	public String getDataDir() {
		return current != null ? getLocalDir() + "/" : null;
	}

	/** Number of files in the folder of the open dictionary. */
	public int getFileCount() {
		String[] files = current != null ? folderOf(current).list() : null;
		return files != null ? files.length : 0;
	}

	/** Number of entries in the word index of the open dictionary. */
	public int getDictCount() {
		return reader != null ? reader.getCount() : 0;
	}

	public int getWordCount() {
		return getDictCount();
	}

	public int getEntryCount() {
		return getDictCount();
	}

	/** The headword of entry i, null when it cannot be read. */
	public String getDictSubName(int i) {
		try {
			return reader != null && i >= 0 && i < reader.getCount() ? reader.getHeadword(i) : null;
		} catch (FormatException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/** The sort key of entry i, null when it cannot be read. */
	public String getDictNameAt(int i) {
		try {
			return reader != null && i >= 0 && i < reader.getCount() ? reader.getKey(i) : null;
		} catch (FormatException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/** The open dictionary has an entry equal to the word, letter case aside. */
	public boolean hasEntry(String word) {
		if (reader == null)
			return false;
		TimestampHolder found = new TimestampHolder();
		try {
			reader.find(word, found);
		} catch (FormatException ex) {
			ex.printStackTrace();
		}
		return found.value > 0;
	}

	/** Entry i of the open dictionary is on the device. */
	public boolean isInstalled(int i) {
		return reader != null && i < reader.getCount();
	}

	/** Entry i can be shown without the network; for a dictionary on the device, as isInstalled. */
	public boolean isUpdateAvailable(int i) {
		return isInstalled(i);
	}

	/** The introduction of the open dictionary (its "intro" record), for the About screen. */
	public Document openDefaultDocument() throws DecodeException {
		return openRecord("intro");
	}

	/** The closing text of the open dictionary (its "outro" record), for the About screen. */
	public Document openDocument() throws DecodeException {
		return openRecord("outro");
	}

	private Document openRecord(String name) throws DecodeException {
		if (reader == null)
			return null;
		try {
			return reader.readDocument(name);
		} catch (FormatException ex) {
			DecodeException failure = new DecodeException();
			failure.initCause(ex);
			throw failure;
		}
	}

	/** Product codes of the open dictionary, null when none is open. */
	public State getState() {
		return current != null ? new State(getStatus(), getEdition()) : null;
	}

	// Settings of the open dictionary (its properties)

	/** A property of the open dictionary, null when it has none or none is open. */
	public String getProperty(String name) {
		return reader != null ? reader.getProperty(name) : null;
	}

	private int getNumber(String name, int otherwise) {
		String value = getProperty(name);
		return value != null ? Integer.parseInt(value) : otherwise;
	}

	/** The product code its licence is bound to. */
	public int getStatus() {
		return getNumber("product", 0);
	}

	/** The edition code its licence is bound to. */
	public int getEdition() {
		return getNumber("edition", 0);
	}

	/** Days of the trial. */
	public int getDaysLimit() {
		return getNumber("days", 0);
	}

	/** Days between promo notifications, -1 when it does not set them. */
	public int getPromoDays() {
		return getNumber("promo.days", -1);
	}

	/**
	 * Word of the day notifications: set by the open dictionary, or else by the first one (as
	 * after a reboot, before anything is opened).
	 */
	public boolean isAutoSelectEnabled() {
		DictionaryInfo[] all = getDictionaries();
		DictionaryInfo dict = current != null ? current : all.length > 0 ? all[0] : null;
		return dict != null && dict.isAutoSelectEnabled();
	}

	/** The language of its words. */
	public String getPrimaryName() {
		return getProperty("language");
	}

	/** The hint of the search field. */
	public String getDefaultLookupText() {
		return getProperty("hint");
	}

	/** The hint of the search field while lookup help is offered. */
	public String getLookupHelpText() {
		return getProperty("hint.help");
	}

	/** The image at the top of the About screen. */
	public String getLogo() {
		return getProperty("logo");
	}

	/** The title of the drawer's first item. */
	public String getDrawerTitle() {
		return getProperty("drawer.title");
	}

	/** The text of the videos row of the unlock dialog. */
	public String getNotificationText() {
		return getProperty("notification");
	}

	/** Where its data lives on the server. */
	public String getRemoteRoot() {
		return getProperty("remote");
	}

	public String getLocalePath() {
		return getProperty("locale");
	}

	/** The folder of its saved pages. */
	public String getSnapshotDir() {
		return current != null ? getLocalDir() + "/snapshots" : null;
	}

	/** The ad unit of the home screen's card. */
	public String getHomeAdUnitId() {
		return getProperty("ad.home");
	}

	/**
	 * Source of its purchases (the key that signs them): the open dictionary's, or else the first
	 * one's, as billing starts before anything is opened.
	 */
	public String getAssetPath() {
		DictionaryInfo[] all = getDictionaries();
		DictionaryInfo dict = current != null ? current : all.length > 0 ? all[0] : null;
		return dict != null ? dict.getPurchaseSource() : null;
	}

	// Its products, by the plan they are sold in

	public String getUnzipDir() {
		return getProperty("sku.weekly");
	}

	public String getDictSubtitle() {
		return getProperty("sku.monthly");
	}

	public String getDictLabel() {
		return getProperty("sku.monthly.promo.alt");
	}

	public String getDictUrl() {
		return getProperty("sku.monthly.promo");
	}

	public String getDownloadUrl() {
		return getProperty("sku.quarterly");
	}

	public String getDictFileName() {
		return getProperty("sku.quarterly.promo");
	}

	public String getDataPath() {
		return getProperty("sku.yearly");
	}

	public String getIndexUrl() {
		return getProperty("sku.yearly.alt1");
	}

	public String getTempPath() {
		return getProperty("sku.yearly.alt2");
	}

	public String getVersionText() {
		return getProperty("sku.yearly.alt3");
	}

	public String getCachePath() {
		return getProperty("sku.yearly.promo");
	}

	public String getDictNameForUi() {
		return getProperty("sku.yearly.promo.alt1");
	}

	public String getDictStatus() {
		return getProperty("sku.yearly.promo.alt2");
	}

	public String getZipPath() {
		return getProperty("sku.extra");
	}

	public String getMetaPath() {
		return getProperty("sku.onetime.promo");
	}

	// Requests

	/**
	 * Answers one request (see the class comment).
	 */
	public void load(String request) {
		DictionaryListener l = listener;
		if (root == null) {
			held = request;
			l.onPause();
			return;
		}
		try {
			answer(request, l);
			l.onDone();
		} catch (IOException | CodecException | DictionaryException | AssertionError ex) {
			l.onError(ex);
		}
		l.onFinished();
	}

	/** Answers the request that waited for the storage, once it is set. */
	public void resumeQueue() {
		String request = held;
		held = null;
		if (request != null)
			load(request);
	}

	private void answer(String request, DictionaryListener l) throws IOException, CodecException, DictionaryException {
		if (request == null)
			request = "";
		AudioRequest url = AudioRequest.parse(request.startsWith("msdict:") ? request.substring(7) : request);
		getDictionaries();
		DictionaryInfo dict = url.getDictName().length() == 0 && current != null ? current : findDictionary(url.getDictName());
		if (dict == null)
			throw new DictionaryReader.MissingException(url.getDictName());
		if (dict != current)
			open(dict);
		l.onStart();
		if (url.getPath() == null)
			return;
		DictUrl query = DictUrl.parse(url.getPath());
		String text = query.getText() != null ? query.getText() : "";
		TimestampHolder found = new TimestampHolder();
		if (query.isData()) {
			byte[] data = query.getRecordOffset() >= 0 ? reader.readRecord(query.getRecordOffset(), query.getRecordLength()) : null;
			if (data == null)
				l.onResult(null, null, request);
			else
				l.onStreamReady(request, data.length, new ByteArrayInputStream(data));
		} else if (query.isSpecial()) {
			l.onResult(current.label, reader.readDocument("special"), request);
		} else if (query.getMethod() == 0) {
			l.onProgress(reader.find(text, found));
		} else if (query.getType() == 3) {
			int first = reader.find(text, found);
			l.onProgress(first);
			l.onResult(text, listOf(first, (int) found.value), request);
		} else if (query.getMethod() == 4 || query.getMethod() == 5) {
			l.onDownloadProgress(0, 0);
		} else if (query.getName() != null) {
			answerTopic(query.getName(), request, l);
		} else {
			int entry = query.getIndex();
			if (entry < 0 && query.getText() != null) {
				l.onMessage(text);
				entry = reader.find(text, found);
				l.onDownloadProgress(found.value, countBeginning(entry + (int) found.value, text));
				if (found.value == 0)
					entry = -1;
			}
			if (entry < 0 || entry >= reader.getCount()) {
				l.onResult(text, null, request);
				return;
			}
			QueryBuilder article = new QueryBuilder();
			article.setType((byte) 1);
			article.setIndex(entry);
			String key = current.getKey() + "?" + article
					+ (url.getFragment() != null ? "#" + url.getFragment() : "");
			String title = reader.getHeadword(entry);
			l.onMessage(title);
			l.onProgress(entry);
			l.onStatus(key);
			l.onResult(title, reader.readArticle(entry), key);
		}
	}

	private void answerTopic(String name, String request, DictionaryListener l) throws FormatException {
		RecordCursor topics = new RecordCursor(reader.readDocument("special"));
		TimestampHolder offset = new TimestampHolder();
		TimestampHolder length = new TimestampHolder();
		if (!topics.findRecord(name, offset, length)) {
			l.onResult(name, null, request);
			return;
		}
		String title = topics.valueByName(name);
		l.onMessage(title);
		l.onResult(title, reader.readDocument(offset.value, length.value), request);
	}

	/** Entries i from first on that begin with the word. */
	private int countBeginning(int first, String word) throws FormatException {
		int i = first;
		while (i < reader.getCount() && WordMatcher.matchPrefix(reader.getHeadword(i), word, reader.getCollator(), getPrimaryName()))
			i++;
		return i - first;
	}

	/** A list of links "?idx=n" to count entries from first on. */
	private Document listOf(int first, int count) throws FormatException {
		Document root = Document.create(0);
		Document list = root.addChild(8);
		for (int i = first; i < first + count; i++) {
			Document link = list.addChild(9).addChild(7);
			link.setAttribute(1, "?idx=" + i);
			link.addChild(1).setText(reader.getHeadword(i));
		}
		return root;
	}
}
