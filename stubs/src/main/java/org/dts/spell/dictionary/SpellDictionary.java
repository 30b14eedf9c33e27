// Stand-in for the jmyspell dictionary interface (no Maven package serves it).
package org.dts.spell.dictionary;

import java.util.List;

public interface SpellDictionary {

    boolean isCorrect(String word);

    List<String> getSuggestions(String word);
}
