/*
 * Runs the dictionary engine against the sample dictionary files. Before each test it copies them
 * from the app's assets into the service's root. The tests check listing, searching, article
 * documents, links, the topic tree, audio data and errors from damaged files. Each request goes
 * through ask. It points the shared Dispatcher at a fresh Answer, loads that Answer's key, and
 * requires the Answer's completion callback by the time load returns. The Dispatcher is the
 * service's listener, so whichever Answer it points at records what the request received. Tests
 * that damage files rely on the per-test copy to start again from the undamaged sample.
 */
package app.lookup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;

import com.fenlerel.msdict.viewer.DictionaryInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.codec.DictionaryReader;
import app.codec.DecodeException;
import app.codec.FormatException;
import app.codec.InflaterDecoder;
import app.codec.RecordCursor;
import app.codec.RuleCollator;
import app.codec.WordMatcher;
import app.url.AudioRequest;
import app.url.DictUrl;
import app.url.QueryBuilder;
import rtf.Document;

/**
 * The engine on the sample dictionary, driven the way WordLookup drives it: a key per request,
 * the events passed to the request's ArticleCallback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DictionaryServiceTest {

    /** Passes the service's events to the request being answered, as WordLookup does. */
    static class Dispatcher implements DictionaryService.ServiceListener {
        /**
         * The Answer that receives every event; ask replaces it before each load, so events from
         * one request never reach an earlier Answer.
         */
        ArticleCallback active;

        public void onStart() { active.onStart(); }
        public void onPause() { active.onPause(); }
        public void onMessage(String message) { active.onMessage(message); }
        public void onStatus(String status) { active.onStatus(status); }
        public void onProgress(int progress) { active.onProgress(progress); }
        public void onDownloadProgress(long loaded, long total) { active.onDownloadProgress(loaded, total); }
        public void onResult(String query, Document doc, String index) { active.onResult(query, doc, index); }
        public void onStreamReady(String query, int length, InputStream stream) { active.onStreamReady(query, length, stream); }
        public void onDone() { active.onDone(); }
        public void onCancel() { active.onCancel(); }
        public void onError(Throwable error) { active.onError(error); }
        public void onFinished() { active.onFinished(); }
    }

    /** What one request was answered. */
    static class Answer extends ArticleCallback {
        /**
         * Each field stays null, false or -1 until its callback runs, so a test can tell "not
         * called" from a real value such as index 0 or count 0.
         */
        String title, key, notFound;
        Document doc;
        int index = -1, start = -1;
        long exact = -1, prefix = -1;
        byte[] data;
        Throwable error;
        boolean ready, finished;

        Answer(String key) {
            super(key);
        }

        @Override
        protected Context getContext() {
            return RuntimeEnvironment.getApplication();
        }

        /**
         * Called with the article's title, its document and the key that reopens it, such as
         * en?article&idx=6 for "cat".
         */
        @Override public void onArticleLoaded(String title, Document doc, String key) { this.title = title; this.doc = doc; this.key = key; }
        @Override public void onArticleIndex(int index) { this.index = index; }
        @Override public void fetchSuggestions(int start) { this.start = start; }
        @Override public void onResultCounts(long exact, long prefix) { this.exact = exact; this.prefix = prefix; }
        @Override public void onNotFound(String key) { notFound = key; }
        @Override public void onDictionaryReady() { ready = true; }
        @Override public void onFailure(Throwable error) { this.error = error; }
        @Override public void onCompleted() { finished = true; }

        /**
         * Reads the whole stream at once; the assertion ties the announced length to the number of
         * bytes actually delivered.
         */
        @Override
        public void onDataReceived(String key, int length, InputStream stream) {
            data = readAll(stream);
            assertEquals(length, data.length);
        }
    }

    /**
     * A fresh service and a fresh copy of the files are made before every test, so damage done by
     * one test is overwritten before the next.
     */
    DictionaryService service;
    Dispatcher dispatcher = new Dispatcher();
    File folder;

    @Before
    public void installSample() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        service = new DictionaryService(context, dispatcher, dispatcher);
        // The files are copied only after the storage mode is set, into the en folder under the
        // root the service reports.
        service.setStorageMode(context, 1);
        // What DictBaseActivity.copyDictionaryFiles does
        folder = new File(service.getRootDir(), "en");
        folder.mkdirs();
        AssetManager assets = context.getAssets();
        // Each asset under dictionaries/en is copied byte for byte; FileOutputStream truncates an
        // existing file, so a cut REC_1 from an earlier test is fully restored.
        for (String name : assets.list("dictionaries/en")) {
            try (InputStream in = assets.open("dictionaries/en/" + name); OutputStream out = new FileOutputStream(new File(folder, name))) {
                out.write(readAll(in));
            }
        }
    }

    /**
     * Reads to end of stream: read returns -1 there, which ends the loop. Any IOException becomes
     * an AssertionError, so this can be called from callbacks that declare no checked exceptions.
     */
    static byte[] readAll(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (IOException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * The finished check right after load makes every request, including failed and missed ones,
     * prove that onCompleted arrived before load returned.
     */
    Answer ask(String key) {
        Answer answer = new Answer(key);
        dispatcher.active = answer;
        service.load(answer.begin());
        assertTrue("every request ends", answer.finished);
        return answer;
    }

    /**
     * Follows getNext from doc itself, which is included when its kind matches. Kind 7 is the code
     * the sample writes for links, and kind 3 is the code it writes for spans such as the
     * headword.
     */
    static List<Document> nodes(Document doc, int kind) {
        List<Document> found = new ArrayList<>();
        for (Document n = doc; n != null; n = n.getNext())
            if (n.kind() == kind)
                found.add(n);
        return found;
    }

    @Test
    public void theSampleIsListedAndItsWordsAreInCollationOrder() {
        DictionaryInfo[] dictionaries = service.getDictionaries();
        // Two entries: the English sample and the Spanish one SampleDictionary writes beside it.
        assertEquals(2, dictionaries.length);
        assertEquals("en", dictionaries[0].getKey());
        assertEquals("en", dictionaries[0].shortName);
        assertEquals("Sample English Dictionary", dictionaries[0].label);

        Answer open = ask("en");
        assertTrue(open.ready);
        assertNull(open.error);
        assertEquals("en", service.getCurrentLanguage());
        assertEquals(SampleDictionary.WORDS.length, service.getDictCount());
        assertFalse(service.needsLocalInstall());

        RuleCollator collator = service.getCollation();
        List<String> words = new ArrayList<>();
        for (int i = 0; i < service.getDictCount(); i++)
            words.add(service.getDictSubName(i));
        // A strict "< 0" for each neighbouring pair shows the list is ordered and holds no equal
        // headwords.
        for (int i = 1; i < words.size(); i++)
            assertTrue(words.get(i - 1) + " < " + words.get(i), collator.compare(words.get(i - 1).getBytes(StandardCharsets.UTF_8),
                    words.get(i).getBytes(StandardCharsets.UTF_8), true, true) < 0);
        assertEquals("apple", words.get(0));
        // Letter case is set aside at the first level, so "English" sorts as "english", after
        // "dog" and before "family".
        assertEquals("English", words.get(words.indexOf("dog") + 1));
        assertEquals("write", words.get(words.size() - 1));
    }

    @Test
    public void exactSearchPrefixSearchAndMiss() {
        // exact, letter case aside
        Answer cat = ask("en?search&txt=Cat");
        // "Cat" finds "cat" because the lookup ignores letter case, and the returned key reopens
        // the article by its index.
        assertEquals("cat", cat.title);
        assertEquals("cat", service.getDictSubName(cat.index));
        assertEquals("en?article&idx=" + cat.index, cat.key);
        assertEquals(1, cat.exact);
        assertTrue(service.hasEntry("CAT"));

        // prefix: the words that begin with "ca" follow where the search starts
        Answer list = ask("en?list&txt=ca");
        Answer suggest = ask("en?suggest&txt=ca");
        assertEquals(list.index, suggest.start);
        List<String> prefixed = new ArrayList<>();
        // Walks forward from the suggestion start while the prefix still matches. In the sorted
        // list "cake" and "cat" match, and the walk stops at "city".
        for (int i = suggest.start; WordMatcher.matchPrefix(service.getDictSubName(i), "ca", service.getCollation(), "en"); i++)
            prefixed.add(service.getDictSubName(i));
        assertEquals(List.of("cake", "cat"), prefixed);
        assertTrue(WordMatcher.matchTruncation("dictionary", "dict*"));
        assertFalse(WordMatcher.matchTruncation("dictionary", "*tion"));

        // a word with a space, through the builder
        QueryBuilder builder = new QueryBuilder();
        builder.setMode((byte) 2);
        builder.setQuery("ice cream");
        assertEquals("ice cream", ask("en?" + builder).title);

        // a miss
        Answer miss = ask("en?search&txt=zebra");
        assertNull(miss.doc);
        assertNull(miss.error);
        assertEquals("en?search&txt=zebra", miss.notFound);
        assertEquals(0, miss.exact);
    }

    @Test
    public void theArticleOfAWordIsADocumentWithItsStyles() throws Exception {
        Answer cat = ask("en?txt=cat");
        Document doc = cat.doc;
        assertEquals(0, doc.kind());
        // The first kind-3 node is the "hw" span. That style sets style flag 2, so the mask keeps
        // that bit.
        Document headword = nodes(doc, 3).get(0);
        assertEquals("cat", headword.firstChild().toString());
        assertEquals(2, headword.getProperties().styleFlags & 2);
        // The content is the kind-12 body. Its first child is the part-of-speech-and-definition
        // paragraph, and the example is in a later paragraph, so it is checked on the whole body.
        Document body = doc.content();
        assertEquals(12, body.kind());
        assertTrue(body.firstChild().toString().contains("a small animal with soft fur"));
        assertTrue(body.toString().contains("The cat sat on the mat."));

        Answer byIndex = ask("en?article&open&idx=" + cat.index);
        assertEquals(doc.toString(), byIndex.doc.toString());

        assertNotNull(service.openDefaultDocument());
        // Of the sample's intro and outro records, only the outro contains "tests", so this passes
        // only if openDocument returns that text.
        assertTrue(service.openDocument().toString().contains("tests"));
    }

    @Test
    public void linksLeadToAnotherArticleAndToATopic() {
        Answer kitten = ask("en?txt=kitten");
        String seeAlso = null;
        // Keeps the last link that is not audio. "kitten" has no sound, and its one such link is
        // the "See also" note.
        for (Document link : nodes(kitten.doc, 7))
            if (!DictUrl.isAudio(link.getAttribute(1)))
                seeAlso = link.getAttribute(1);
        assertEquals("?txt=cat", seeAlso);
        // resolve combines the relative link with the key of the article it appeared in, giving a
        // full request key for the same dictionary.
        Answer cat = ask(AudioRequest.resolve(AudioRequest.parse(kitten.key), seeAlso).toString());
        assertEquals("cat", cat.title);

        Answer go = ask("en?txt=go");
        // "go" has no sound and no "See also" note, so its first link is the topic link
        // ?article&open&name=irregular-verbs.
        String topic = nodes(go.doc, 7).get(0).getAttribute(1);
        Answer verbs = ask(AudioRequest.resolve(AudioRequest.parse(go.key), topic).toString());
        assertEquals("Irregular verbs", verbs.title);
        assertTrue(verbs.doc.toString().contains("went"));
    }

    @Test
    public void theSpecialTopicsIndexIsARecordTree() {
        // The special record is a tree of three top-level entries: two links and a "Grammar" group
        // holding two more links.
        Answer index = ask("en?special&locate&idx=0");
        RecordCursor topics = new RecordCursor(index.doc);
        assertEquals(3, topics.childCount());
        assertEquals("irregular-verbs", topics.nameAt(0));
        assertEquals("Irregular verbs", topics.valueAt(0));
        assertTrue(topics.hasChildren(1));
        assertEquals("Grammar", topics.nameAt(1));
        // child(1) descends into the "Grammar" group, whose first entry is the plurals link.
        RecordCursor grammar = topics.child(1);
        assertEquals("plurals", grammar.nameAt(0));

        // a leaf as SearchResultsFragment links it
        QueryBuilder builder = new QueryBuilder();
        builder.setType((byte) 1);
        builder.setName(grammar.nameAt(0));
        builder.setKind((byte) 1);
        Answer plurals = ask("en?" + builder);
        assertEquals("Plurals", plurals.title);
        assertTrue(plurals.doc.toString().contains("children"));
    }

    @Test
    public void theSoundOfAWordIsItsWaveFile() throws IOException {
        Answer cat = ask("en?txt=cat");
        String sound = null;
        for (Document link : nodes(cat.doc, 7))
            if (DictUrl.isAudio(link.getAttribute(1)))
                sound = link.getAttribute(1);
        // Only "cat" is written with a sound link, so this finds it.
        assertNotNull(sound);
        Answer played = ask(AudioRequest.resolve(AudioRequest.parse(cat.key), sound).toString());
        // The bytes played are the raw wave file, without the five-byte element header it was
        // stored under.
        assertArrayEquals(SampleDictionary.wav(), played.data);
        assertEquals("RIFF", new String(played.data, 0, 4, StandardCharsets.US_ASCII));
    }

    /**
     * The timeout turns a decoder that waits forever on cut input into a failure instead of a hung
     * build.
     */
    @Test(timeout = 20000)
    public void damagedOrMissingFilesGiveTheirErrorsAndEveryRequestEnds() throws IOException {
        File rec0 = new File(folder, "REC_0");
        File rec1 = new File(folder, "REC_1");
        byte[] index = readAll(new java.io.FileInputStream(rec0));
        // The undamaged bytes are kept so each case can restore the file before the next case.
        byte[] data = readAll(new java.io.FileInputStream(rec1));

        // REC_1 cut short
        try (RandomAccessFile file = new RandomAccessFile(rec1, "rw")) {
            // Cutting 100 bytes leaves REC_1 shorter than the block table in HEADER says, so
            // opening fails with an error named after that file.
            file.setLength(data.length - 100);
        }
        Answer truncated = ask("en");
        assertTrue(truncated.error instanceof FormatException);
        assertEquals("REC_1", truncated.error.getMessage());
        assertFalse(service.isOpen());

        // a block whose compressed bytes are broken
        byte[] broken = data.clone();
        // Fills most of the last 600 bytes of REC_1, where its final blocks lie, with 0xFF.
        // "write" is the last article written, so its text sits in that part of the data.
        for (int i = broken.length - 600; i < broken.length - 10; i++)
            broken[i] = (byte) 0xFF;
        SampleDictionary.save(rec1, broken);
        Answer badBlock = ask("en?txt=write");
        assertTrue(badBlock.error instanceof FormatException);
        assertEquals("REC_1", badBlock.error.getMessage());
        SampleDictionary.save(rec1, data);
        // cleanup after restoring, so the next case opens the files anew.
        service.cleanup();

        // a compressed stream cut short ends with an error, not a wait for more input
        byte[] half = java.util.Arrays.copyOf(SampleDictionary.deflate(data, 0, data.length), 200);
        InflaterDecoder decoder = new InflaterDecoder();
        // The first 200 bytes of a raw deflate stream of all the data stop mid-stream, so
        // inflating must end in a DecodeException.
        decoder.decodeBlock(half, 0, half.length - 1, (byte) 0, half, half.length - 1);
        try {
            decoder.inflate(new byte[100000]);
            throw new AssertionError("decoded a cut stream");
        } catch (DecodeException expected) {
        }

        // a page whose table points past its end
        byte[] badPage = index.clone();
        // A page begins with a 2-byte count, then 6 bytes per entry. Offset 2+6+4 is the high byte
        // of the second entry's headword offset, so that offset becomes at least 0xFF00 = 65280,
        // well past the page's end. "apple" lies on that first page.
        badPage[2 + 6 + 4] = (byte) 0xFF;
        SampleDictionary.save(rec0, badPage);
        Answer page = ask("en?txt=apple");
        assertTrue(page.error instanceof FormatException);
        assertEquals("REC_0", page.error.getMessage());
        assertNull(page.doc);
        service.cleanup();

        // no files at all
        SampleDictionary.save(rec0, index);
        assertTrue(new File(folder, "HEADER").delete());
        Answer missing = ask("en");
        assertTrue(missing.error instanceof DictionaryReader.MissingException);
        assertEquals(1, ((DictionaryException) missing.error).getCode());
        assertTrue(service.needsLocalInstall());
    }
}
