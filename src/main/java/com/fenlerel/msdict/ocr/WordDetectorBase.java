/*
 * Base for detection processors: it holds the overlay they draw on and the listener that receives
 * words, splits recognized text into candidate words, and passes those words to the listener one
 * at a time.
 */
package com.fenlerel.msdict.ocr;

import android.text.TextUtils;

import com.fenlerel.msdict.ocr.ui.camera.GraphicOverlay;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class WordDetectorBase
{
    public interface WordListener
    {
        public void onWordFound(String word);
    }

    private WordListener listener;

    GraphicOverlay overlay;

    WordDetectorBase(GraphicOverlay overlay, WordListener listener)
    {
        this.overlay = overlay;
        this.listener = listener;
    }

    private boolean containsDigit(String s) {
        Pattern p = Pattern.compile("\\d");
        Matcher m = p.matcher(s);
        if (m.find())
            return true;
        return false;
    }

    ArrayList extractWords(String txt)
    {
        ArrayList validWords = new ArrayList();

        if (txt == null)
            return validWords;

        // \W matches anything except ASCII letters, digits and underscore, and underscore is added
        // to the split set. For example, "Hello, w0rld_ab x" splits into Hello, an empty piece,
        // w0rld, ab and x, and only Hello and ab pass the length and digit checks.
        String[] words = txt.split("[\\W_]");
        for (String w : words)
        {
            if (!TextUtils.isEmpty(w) && w.length() >= 2)
            {
                if (!containsDigit(w))
                    validWords.add(w.trim());
            }
        }

        return validWords;
    }

    void notifyListener(ArrayList txtList)
    {
        if (txtList == null)
            return;

        for (String txt : (ArrayList<String>)txtList)
        {
            listener.onWordFound(txt);
        }
    }

    public void release()
    {
        overlay.clear();
    }
}
