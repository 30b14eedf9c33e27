package com.adventnet.weboffice.util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dts.spell.dictionary.SpellDictionary;

/** Splits a document's text into words and finds those that the dictionary does not know. */
public class SpellCheckUtil {

    private static final Pattern TAG = Pattern.compile("<[^>]*>|&[a-zA-Z]+;|&#\\d+;");
    private static final Pattern WORD = Pattern.compile("[\\p{L}']+");

    private final SpellDictionary dictionary;

    public SpellCheckUtil(SpellDictionary dictionary) {
        this.dictionary = dictionary;
    }

    /** The words of the content, markup left out, in their order. */
    public ArrayList filterWords(String content) {
        ArrayList words = new ArrayList();
        Matcher m = WORD.matcher(TAG.matcher(content == null ? "" : content).replaceAll(" "));
        while (m.find()) {
            String word = m.group().replaceAll("^'+|'+$", "");
            if (word.length() > 0) {
                words.add(word);
            }
        }
        return words;
    }

    /** One entry for each word that is misspelt: the word, then its position among the words. */
    public ArrayList spellCheck(ArrayList words) {
        ArrayList bad = new ArrayList();
        for (int i = 0; i < words.size(); i++) {
            String word = (String) words.get(i);
            if (!dictionary.isCorrect(word)) {
                ArrayList entry = new ArrayList();
                entry.add(word);
                entry.add(Integer.valueOf(i));
                bad.add(entry);
            }
        }
        return bad;
    }
}
