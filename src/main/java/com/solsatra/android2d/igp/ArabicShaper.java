package com.solsatra.android2d.igp;

public final class ArabicShaper
{
    /**
     * When false, shapeArabic returns its argument untouched, null included.
     */
    private static boolean shapingEnabled = true;
    /**
     * Holds 43 entries filled by the static block and scanned linearly; the bound 43 in the scan
     * loop must match the array length.
     */
    private static ArabicFormEntry[] formTable;
    private static final String lamAlefIsolatedSeq = Character.toString('\ufedf') + Character.toString('\ufe8e');
    private static final String lamAlefFinalSeq = Character.toString('\ufee0') + Character.toString('\ufe8e');
    private static final String lamAlefIsolated = Character.toString('\ufefb');
    private static final String lamAlefFinal = Character.toString('\ufefc');

    /**
     * Only the 28 listed base letters count, so spaces, digits, backward-only letters and
     * presentation forms all return false; the loop bound 28 must equal the array length.
     */
    private static final boolean connectsToNext(final char c) {
        final char[] forwardJoiningLetters = { '\u062c', '\u062d', '\u062e', '\u0647', '\u0639', '\u063a', '\u0641', '\u0642', '\u062b', '\u0635',
                '\u0636', '\u0637', '\u0643', '\u0645', '\u0646', '\u062a', '\u0644', '\u0628', '\u064a', '\u0633',
                '\u0634', '\u0638', '\u067e', '\u0686', '\u06a9', '\u06af', '\u06cc', '\u0626' };
        boolean isForwardJoining = false;
        for (int i = 0; i < 28; ++i) {
            if (c == forwardJoiningLetters[i]) {
                isForwardJoining = true;
                break;
            }
        }
        return isForwardJoining;
    }

    public static final String shapeArabic(String arabicText) {
        if (ArabicShaper.shapingEnabled) {
            if (arabicText == null) {
                arabicText = "";
            }
            else {
                final int length = arabicText.length();
                final char[] shapedChars = new char[length];
                final char[] charArray = arabicText.toCharArray();
                for (int i = 0; i < length; ++i) {
                    final char c = charArray[i];
                    // Chars outside this range and the listed extras, such as spaces and digits,
                    // are copied as they are. A char inside the range with no table entry ends the
                    // scan with j at 43 and is also copied.
                    if ((c >= '\u0621' && c <= '\u064a') || c == '\u067e' || c == '\u0686' || c == '\u0698' || c == '\u06a9' || c == '\u06af' || c == '\u06cc' || c == '\u06c0') {
                        int j;
                        for (j = 0; j < 43; ++j) {
                            if (ArabicShaper.formTable[j].letter == charArray[i]) {
                                break;
                            }
                        }
                        boolean nextAccepts;
                        // nextAccepts means the next char accepts a join: it either joins forward itself or
                        // is a letter that joins only backward. The last char never joins forward.
                        if (i == length - 1) {
                            nextAccepts = false;
                        }
                        else if (connectsToNext(charArray[i + 1])) {
                            nextAccepts = true;
                        }
                        else {
                            final char followingChar = charArray[i + 1];
                            // Letters that join only to the preceding letter
                            final char[] backwardJoiningLetters = { '\u0627', '\u0623', '\u0625', '\u0622', '\u062f', '\u0630', '\u0631',
                                    '\u0632', '\u0648', '\u0624', '\u0629', '\u0649', '\u0698', '\u06c0' };
                            boolean isBackwardJoining = false;
                            for (int k = 0; k < 14; ++k) {
                                if (followingChar == backwardJoiningLetters[k]) {
                                    isBackwardJoining = true;
                                    break;
                                }
                            }
                            if (isBackwardJoining) {
                                nextAccepts = true;
                            }
                            else {
                                nextAccepts = false;
                            }
                        }
                        boolean prevJoins;
                        // prevJoins means the previous char joins toward this one. The first char has
                        // nothing before it.
                        if (i == 0) {
                            prevJoins = false;
                        }
                        else {
                            // Only the forward list is checked, so a backward-only letter before
                            // this one leaves prevJoins false and this letter starts a new joined
                            // group.
                            prevJoins = connectsToNext(charArray[i - 1]);
                        }
                        if (j < 43) {
                            if (prevJoins && nextAccepts) {
                                shapedChars[i] = ArabicShaper.formTable[j].medialForm;
                            }
                            if (prevJoins && !nextAccepts) {
                                shapedChars[i] = ArabicShaper.formTable[j].finalForm;
                            }
                            if (!prevJoins && nextAccepts) {
                                shapedChars[i] = ArabicShaper.formTable[j].initialForm;
                            }
                            if (!prevJoins && !nextAccepts) {
                                shapedChars[i] = ArabicShaper.formTable[j].isolatedForm;
                            }
                        }
                        else {
                            shapedChars[i] = charArray[i];
                        }
                    }
                    else {
                        shapedChars[i] = charArray[i];
                    }
                }
                // This string has the same length as the input; the replacements below can make it
                // shorter.
                String joinedText = "";
                for (int l = 0; l < shapedChars.length; ++l) {
                    joinedText += shapedChars[l];
                }
                final String spacedText = joinedText.replace('\u200c', ' ');
                // Each pair shrinks from two chars to one. The two sequences differ in their first
                // char, so the order of the two replacements does not change the result.
                final String mergedText = spacedText.replace(ArabicShaper.lamAlefIsolatedSeq, ArabicShaper.lamAlefIsolated).replace(ArabicShaper.lamAlefFinalSeq, ArabicShaper.lamAlefFinal);
                arabicText = reorderRuns(mergedText);
            }
        }
        return arabicText;
    }

    // Splits the text into Latin/digit runs and Arabic runs and reverses the order of the runs
    private static final String reorderRuns(String shapedText) {
        // reorderedText holds the finished runs, newest first, and currentRun is the run being
        // built. type is 0 for an Arabic run and 1 for a Latin/digit run; it starts at 0, so
        // leading Arabic chars extend the first run.
        String reorderedText = "";
        String currentRun = "";
        final char[] charArray = shapedText.toCharArray();
        int type = 0;
        for (int i = 0; i < charArray.length; ++i) {
            final char c = charArray[i];
            // Every char from 'A' to 'z' counts, including the punctuation between the two letter
            // ranges. Character.isDigit also accepts non-ASCII digits, and because this test comes
            // before the Arabic one, those digits join Latin/digit runs.
            final boolean isLatinLetter = c <= 'z' & c >= 'A';
            final boolean isLatinRunChar = c == '!' | Character.isDigit(c) | isLatinLetter;
            if (isLatinRunChar && type != 1) {
                reorderedText = currentRun + reorderedText;
                currentRun = "" + charArray[i];
                type = 1;
            }
            else {
                final boolean isArabicChar = charArray[i] >= '\u0621';
                if (isArabicChar && type != 0) {
                    reorderedText = currentRun + reorderedText;
                    currentRun = "" + charArray[i];
                    type = 0;
                }
                else {
                    // Chars of neither kind, such as spaces, stay with whichever run is open and
                    // move with it when the runs are reversed.
                    currentRun = currentRun + charArray[i];
                }
            }
        }
        return currentRun + reorderedText;
    }

    static {
        // Each entry gives the base letter, then its final, initial, medial and isolated forms,
        // matching the constructor's parameter order. The lookup takes the first match, so a
        // repeated letter would hide any later entry for it.
        ArabicShaper.formTable = new ArabicFormEntry[] {
                new ArabicFormEntry('\u0630', '\ufeac', '\ufeab', '\ufeac', '\ufeab'),
                new ArabicFormEntry('\u062f', '\ufeaa', '\ufea9', '\ufeaa', '\ufea9'),
                new ArabicFormEntry('\u062c', '\ufe9e', '\ufe9f', '\ufea0', '\ufe9d'),
                new ArabicFormEntry('\u062d', '\ufea2', '\ufea3', '\ufea4', '\ufea1'),
                new ArabicFormEntry('\u062e', '\ufea6', '\ufea7', '\ufea8', '\ufea5'),
                new ArabicFormEntry('\u0647', '\ufeea', '\ufeeb', '\ufeec', '\ufee9'),
                new ArabicFormEntry('\u0639', '\ufeca', '\ufecb', '\ufecc', '\ufec9'),
                new ArabicFormEntry('\u063a', '\ufece', '\ufecf', '\ufed0', '\ufecd'),
                new ArabicFormEntry('\u0641', '\ufed2', '\ufed3', '\ufed4', '\ufed1'),
                new ArabicFormEntry('\u0642', '\ufed6', '\ufed7', '\ufed8', '\ufed5'),
                new ArabicFormEntry('\u062b', '\ufe9a', '\ufe9b', '\ufe9c', '\ufe99'),
                new ArabicFormEntry('\u0635', '\ufeba', '\ufebb', '\ufebc', '\ufeb9'),
                new ArabicFormEntry('\u0636', '\ufebe', '\ufebf', '\ufec0', '\ufebd'),
                new ArabicFormEntry('\u0637', '\ufec2', '\ufec3', '\ufec4', '\ufec1'),
                new ArabicFormEntry('\u0643', '\ufeda', '\ufedb', '\ufedc', '\ufed9'),
                new ArabicFormEntry('\u0645', '\ufee2', '\ufee3', '\ufee4', '\ufee1'),
                new ArabicFormEntry('\u0646', '\ufee6', '\ufee7', '\ufee8', '\ufee5'),
                new ArabicFormEntry('\u062a', '\ufe96', '\ufe97', '\ufe98', '\ufe95'),
                new ArabicFormEntry('\u0627', '\ufe8e', '\ufe8d', '\ufe8e', '\ufe8d'),
                new ArabicFormEntry('\u0644', '\ufede', '\ufedf', '\ufee0', '\ufedd'),
                new ArabicFormEntry('\u0628', '\ufe90', '\ufe91', '\ufe92', '\ufe8f'),
                new ArabicFormEntry('\u064a', '\ufef2', '\ufef3', '\ufef4', '\ufef1'),
                new ArabicFormEntry('\u0633', '\ufeb2', '\ufeb3', '\ufeb4', '\ufeb1'),
                new ArabicFormEntry('\u0634', '\ufeb6', '\ufeb7', '\ufeb8', '\ufeb5'),
                new ArabicFormEntry('\u0638', '\ufec6', '\ufec7', '\ufec8', '\ufec5'),
                new ArabicFormEntry('\u0632', '\ufeb0', '\ufeaf', '\ufeb0', '\ufeaf'),
                new ArabicFormEntry('\u0648', '\ufeee', '\ufeed', '\ufeee', '\ufeed'),
                new ArabicFormEntry('\u0629', '\ufe94', '\ufe93', '\ufe94', '\ufe93'),
                new ArabicFormEntry('\u0649', '\ufef0', '\ufeef', '\ufef0', '\ufeef'),
                new ArabicFormEntry('\u0631', '\ufeae', '\ufead', '\ufeae', '\ufead'),
                new ArabicFormEntry('\u0624', '\ufe86', '\ufe85', '\ufe86', '\ufe85'),
                new ArabicFormEntry('\u0621', '\ufe80', '\ufe80', '\ufe80', '\ufe80'),
                new ArabicFormEntry('\u0626', '\ufe8a', '\ufe8b', '\ufe8c', '\ufe89'),
                new ArabicFormEntry('\u0623', '\ufe84', '\ufe83', '\ufe84', '\ufe83'),
                new ArabicFormEntry('\u0622', '\ufe82', '\ufe81', '\ufe82', '\ufe81'),
                new ArabicFormEntry('\u0625', '\ufe88', '\ufe87', '\ufe88', '\ufe87'),
                new ArabicFormEntry('\u067e', '\ufb57', '\ufb58', '\ufb59', '\ufb56'),
                new ArabicFormEntry('\u0686', '\ufb7b', '\ufb7c', '\ufb7d', '\ufb7a'),
                new ArabicFormEntry('\u0698', '\ufb8b', '\ufb8a', '\ufb8b', '\ufb8a'),
                new ArabicFormEntry('\u06a9', '\ufb8f', '\ufb90', '\ufb91', '\ufb8e'),
                new ArabicFormEntry('\u06af', '\ufb93', '\ufb94', '\ufb95', '\ufb92'),
                new ArabicFormEntry('\u06cc', '\ufbfd', '\ufef3', '\ufef4', '\ufbfc'),
                new ArabicFormEntry('\u06c0', '\ufba5', '\ufba4', '\ufba5', '\ufba4') };
    }
}
