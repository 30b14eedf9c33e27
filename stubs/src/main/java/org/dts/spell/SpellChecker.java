// Stand-in for the jmyspell spell checker (no Maven package serves it): checks words against a dictionary.
package org.dts.spell;

import org.dts.spell.dictionary.SpellDictionary;

public class SpellChecker {

    private final SpellDictionary dictionary;

    public SpellChecker(SpellDictionary dictionary) {
        this.dictionary = dictionary;
    }

    public boolean isCorrect(String word) {
        return dictionary.isCorrect(word);
    }
}
