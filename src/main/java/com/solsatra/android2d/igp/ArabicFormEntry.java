/*
 * Holds one letter with its final, initial, medial and isolated forms, from which ArabicShaper
 * picks one according to whether the neighbouring chars join.
 */
package com.solsatra.android2d.igp;

final class ArabicFormEntry
{
    public char finalForm;
    public char initialForm;
    public char isolatedForm;
    public char letter;
    public char medialForm;

    public ArabicFormEntry(final char letter, final char finalForm, final char initialForm, final char medialForm, final char isolatedForm) {
        this.letter = letter;
        this.finalForm = finalForm;
        this.initialForm = initialForm;
        this.medialForm = medialForm;
        this.isolatedForm = isolatedForm;
    }
}
