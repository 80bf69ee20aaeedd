/*
 * Checks that ArabicShaper gives Arabic letters their positional presentation forms, joins lam and
 * alef into one ligature, and reverses runs for display.
 */
package com.solsatra.android2d.igp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArabicShaperTest {

    @Test
    public void lettersTakeTheirPositionalForms() {
        // beh beh: initial then final; a lone beh stays isolated
        assertEquals("\ufe91\ufe90", ArabicShaper.shapeArabic("\u0628\u0628"));
        assertEquals("\ufe8f", ArabicShaper.shapeArabic("\u0628"));
    }

    @Test
    public void lamAlefMergesIntoOneLigature() {
        assertEquals("\ufefb", ArabicShaper.shapeArabic("\u0644\u0627"));
    }

    @Test
    public void latinAndArabicRunsAreReversed() {
        assertEquals("\ufe8fab ", ArabicShaper.shapeArabic("ab \u0628"));
        // A null input gives an empty string.
        assertEquals("", ArabicShaper.shapeArabic(null));
    }
}
