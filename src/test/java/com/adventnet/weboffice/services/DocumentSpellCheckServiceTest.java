/*
 * Posts two words to the spell-check service and checks the answer. It must name the dictionary
 * language and list the misspelt word with a suggestion, and the correctly spelt word must not
 * appear.
 */
package com.adventnet.weboffice.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import support.WebAppHarness;

public class DocumentSpellCheckServiceTest {

    /** A misspelt word gets suggestions from the shipped dictionary (home/dict/en_US.zip); a known word none. */
    @Test
    public void misspeltWordGetsSuggestions() throws Exception {
        String page = new WebAppHarness().login().post("/DocumentSpellCheckService.do",
                Map.of("SPELL_CHECK_DOCUMENT_CONTENT", "hello wrold")).body();
        assertTrue(page, page.contains("ZOHO_DICTIONARY_LANGUAGE"));
        assertTrue(page, page.contains("wrold") && page.contains("world"));
        assertFalse(page, page.contains("hello"));
    }
}
