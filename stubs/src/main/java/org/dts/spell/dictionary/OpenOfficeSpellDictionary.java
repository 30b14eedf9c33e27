// Stand-in for the jmyspell OpenOffice dictionary (no Maven package serves it): reads the .dic word
// list and the prefix / suffix rules of the .aff file in the dictionary zip it is given, and checks
// words against every form they allow. Suggestions are the known words one edit away.
package org.dts.spell.dictionary;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Expands each .dic entry with its flagged PFX and SFX rules into a set of whole words up front,
 * so each lookup is a plain set check. Unlike MySpell, a prefix and a suffix are never applied
 * together to one word, and suggestions try only the letters a to z rather than the TRY letters of
 * the .aff file.
 */
public class OpenOfficeSpellDictionary implements SpellDictionary {

    private final Set<String> words = new HashSet<String>();

    public OpenOfficeSpellDictionary(ZipFile zip, boolean skipAffixes) throws Exception {
        ZipEntry dic = null;
        ZipEntry aff = null;
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
            ZipEntry entry = e.nextElement();
            if (entry.getName().endsWith(".dic")) {
                dic = entry;
            } else if (entry.getName().endsWith(".aff")) {
                aff = entry;
            }
        }
        if (dic == null) {
            throw new IllegalArgumentException("No .dic file in " + zip.getName());
        }
        Charset charset = Charset.forName("ISO-8859-1");
        Map<Character, List<String[]>> rules = new HashMap<Character, List<String[]>>();
        if (aff != null && !skipAffixes) {
            for (String line : lines(zip, aff, charset)) {
                String[] f = line.trim().split("\\s+");
                if (f[0].equals("SET") && f.length > 1) {
                    charset = Charset.forName(f[1]);
                } else if ((f[0].equals("PFX") || f[0].equals("SFX")) && f.length >= 5) {
                    // kind, strip, add, condition
                    rules.computeIfAbsent(f[1].charAt(0), k -> new ArrayList<String[]>())
                            .add(new String[] {f[0], f[2].equals("0") ? "" : f[2], f[3].equals("0") ? "" : f[3].split("/")[0], f[4]});
                }
            }
        }
        List<String> entries = lines(zip, dic, charset);
        for (int i = 1; i < entries.size(); i++) {
            String[] parts = entries.get(i).trim().split("/", 2);
            String word = parts[0];
            if (word.isEmpty()) {
                continue;
            }
            words.add(word);
            if (parts.length > 1) {
                for (char flag : parts[1].toCharArray()) {
                    for (String[] rule : rules.getOrDefault(flag, new ArrayList<String[]>())) {
                        boolean suffix = rule[0].equals("SFX");
                        String condition = rule[3].equals(".") ? ".*" : suffix ? ".*" + rule[3] : rule[3] + ".*";
                        if (word.matches(condition) && (suffix ? word.endsWith(rule[1]) : word.startsWith(rule[1]))) {
                            words.add(suffix ? word.substring(0, word.length() - rule[1].length()) + rule[2]
                                    : rule[2] + word.substring(rule[1].length()));
                        }
                    }
                }
            }
        }
    }

    private static List<String> lines(ZipFile zip, ZipEntry entry, Charset charset) throws Exception {
        List<String> lines = new ArrayList<String>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(zip.getInputStream(entry), charset))) {
            for (String line; (line = in.readLine()) != null;) {
                lines.add(line);
            }
        }
        return lines;
    }

    public boolean isCorrect(String word) {
        return words.contains(word) || words.contains(word.toLowerCase())
                || (word.length() > 1 && words.contains(Character.toUpperCase(word.charAt(0)) + word.substring(1).toLowerCase()));
    }

    public List<String> getSuggestions(String word) {
        Set<String> found = new TreeSet<String>();
        String w = word.toLowerCase();
        for (int i = 0; i <= w.length(); i++) {
            String head = w.substring(0, i);
            if (i < w.length()) {
                check(found, head + w.substring(i + 1));
                if (i + 1 < w.length()) {
                    check(found, head + w.charAt(i + 1) + w.charAt(i) + w.substring(i + 2));
                }
            }
            for (char c = 'a'; c <= 'z'; c++) {
                check(found, head + c + w.substring(i));
                if (i < w.length()) {
                    check(found, head + c + w.substring(i + 1));
                }
            }
        }
        found.remove(w);
        return new ArrayList<String>(found);
    }

    private void check(Set<String> found, String candidate) {
        if (!candidate.isEmpty() && isCorrect(candidate)) {
            found.add(candidate);
        }
    }
}
