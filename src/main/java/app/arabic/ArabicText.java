/*
 * Matches Arabic text while ignoring diacritics and letter variants. stripDiacritics deletes nine
 * combining marks. normalizeLetters maps each variantChars entry to the baseChars entry at the
 * same index. findNormalized uses both to find a key inside text: it lowercases and normalizes
 * both strings once, then walks the key one char at a time while skipping marks in the text. When
 * a partial match fails, it calls itself with hasNormalized true.
 */
package app.arabic;

public class ArabicText {
    /**
     * Paired by index with baseChars: entry i becomes baseChars[i], so both arrays must keep the
     * same length and order.
     */
    public static String[] variantChars = new String[]{
            "\u0622", "\u0623", "\u0625", "\u0649", "\u0626", "\u0624", "\u06cc", "\u06a9", "\u0629"
    };
    public static String[] baseChars = new String[]{
            "\u0627", "\u0627", "\u0627", "\u064a", "\u064a", "\u0648", "\u064a", "\u0643", "\u0647"
    };

    /* Removes harakat, tanween, shadda, sukun and zero-width non-joiners */
    public static String stripDiacritics(String inputText) {
        // replaceAll takes a regex, but each pattern here is one literal character, so every
        // occurrence is deleted; a null inputText throws NullPointerException.
        String normalStr = inputText.replaceAll("\u0650", "");
        normalStr = normalStr.replaceAll("\u0651", "");
        normalStr = normalStr.replaceAll("\u0652", "");
        normalStr = normalStr.replaceAll("\u064e", "");
        normalStr = normalStr.replaceAll("\u064f", "");
        normalStr = normalStr.replaceAll("\u064d", "");
        normalStr = normalStr.replaceAll("\u064b", "");
        normalStr = normalStr.replaceAll("\u200c", "");
        normalStr = normalStr.replaceAll("\u064c", "");
        return normalStr;
    }

    /* Returns the start and end index of key in inputText ignoring diacritics, or -1, -1 */
    public static int[] findNormalized(final String inputText, final String key,
                                       final int start, final boolean hasNormalized) {
        int[] retVal = new int[2];

        // The zero-width non-joiner becomes a space in both strings rather than being removed, so
        // a key written with a space matches text written with the joiner.
        String inputLow = inputText.toLowerCase().replace("\u200c", " ");
        String keyLow = key.toLowerCase().replace("\u200c", " ");

        // Recursive calls pass true because they receive strings that are already lowercased and
        // normalized, so the work is not repeated.
        if (!hasNormalized) {
            inputLow = normalizeLetters(inputLow);
            keyLow = normalizeLetters(keyLow);
        }

        // An empty key throws here; a start past the end makes indexOf return -1, which gives the
        // (-1, -1) result.
        char searchedChar = keyLow.charAt(0);
        int checkIndex = inputLow.indexOf(searchedChar, start);
        int availIndex = -1;
        if (checkIndex < 0) {
            retVal[0] = -1;
            retVal[1] = -1;
            return retVal;
        }

        // Worked example: for text "abc" and key "bc" the scan starts at 1. 'b' sets availIndex 0
        // and retVal[0] 1, then 'c' is the last key char, giving [1, 3].
        for (; checkIndex < inputLow.length(); checkIndex++) {
            // A diacritic strips to an empty string and is skipped, so marks between letters do
            // not break a match.
            String checkStr = stripDiacritics(inputLow.substring(checkIndex, checkIndex + 1));
            if (checkStr.equals(""))
                continue;

            // availIndex is the index of the last key char matched so far; this branch fires on
            // the final key char, which for a one-char key is the very first char checked.
            if (availIndex + 1 == keyLow.length() - 1
                    && checkStr.equals(keyLow.substring(availIndex + 1, availIndex + 2))) {
                if (availIndex < 0)
                    retVal[0] = checkIndex;
                retVal[1] = checkIndex + 1;
                // One diacritic directly after the last matched char is pulled into the end index;
                // a second one is not.
                if (inputLow.length() >= checkIndex + 2) {
                    String nStr = stripDiacritics(inputLow.substring(checkIndex + 1,
                            checkIndex + 2));
                    if (nStr.isEmpty())
                        retVal[1] = checkIndex + 2;
                }
                return retVal;
            }

            // A mismatch restarts from retVal[0] + 1, so a match overlapping the partial one is found.
            if (checkStr.equals(keyLow.substring(availIndex + 1, availIndex + 2))) {
                availIndex++;
                if (availIndex == 0)
                    retVal[0] = checkIndex;
            } else {
                //Restart the search just after the partial match start
                return findNormalized(inputLow, keyLow,
                        availIndex < 0 ? checkIndex : retVal[0] + 1, true);
            }
        }


        retVal[0] = -1;
        retVal[1] = -1;
        return retVal;
    }

    /* Replace letter variants with their base letters */
    public static String normalizeLetters(String inputLow) {
        for (int i = 0; i < variantChars.length; i++) {
            inputLow = inputLow.replaceAll(variantChars[i], baseChars[i]);
        }
        return inputLow;
    }
}
