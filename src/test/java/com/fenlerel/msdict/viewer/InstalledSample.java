package com.fenlerel.msdict.viewer;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.lookup.WordLookup;

/**
 * The state the app's first start leaves (DictBaseActivity copies each dictionary's HEADER, REC_0
 * and REC_1 from the assets to its folder under the dictionary root), for components Android
 * starts later on their own.
 */
public class InstalledSample {

    /** Returns the folder of the first dictionary (the sample "en"). */
    public static File copy(Context context) throws IOException {
        File root = new File(WordLookup.getInstance(context).getRootDir());
        for (DictionaryInfo dict : WordLookup.getInstance(context).getDictionaries()) {
            File folder = new File(root, dict.shortName);
            folder.mkdirs();
            for (String name : new String[] {"HEADER", "REC_0", "REC_1"}) {
                try (InputStream in = context.getAssets().open(dict.getFilePath() + "/" + name);
                        OutputStream out = new FileOutputStream(new File(folder, name))) {
                    in.transferTo(out);
                }
            }
        }
        return new File(root, "en");
    }
}
