/*
 * Shapes text line by line, then reorders it. shape looks each character up in forms and checks
 * its neighbouring letters, skipping combining marks, to choose one of the four forms or to merge
 * a lam and the alef after it into one ligature. reorder hands the shaped line to java.text.Bidi
 * and reverses its right-to-left runs. One instance, created once, holds the lookup maps and the
 * precomputed character list, and none of them change after construction.
 */
package com.fenrivo.mmo.rtl;

import java.text.Bidi;
import java.util.HashMap;

/**
 * Arabic support for fonts without shaping: turns letters into their contextual presentation
 * forms (isolated, final, initial, medial, lam-alef ligatures) and puts the text in visual order.
 */
public class RtlController {
    /**
     * Counts as joining on both sides in joinsForward and joinsBackward, though it has no row of
     * its own and is copied unchanged.
     */
    private static final char TATWEEL = '\u0640';
    private static final char LAM = '\u0644';

    // letter, isolated, final, initial, medial; 0 where the letter does not join forward
    private static final char[][] FORMS = {
            {'\u0621', '\uFE80', 0, 0, 0},
            {'\u0622', '\uFE81', '\uFE82', 0, 0},
            {'\u0623', '\uFE83', '\uFE84', 0, 0},
            {'\u0624', '\uFE85', '\uFE86', 0, 0},
            {'\u0625', '\uFE87', '\uFE88', 0, 0},
            {'\u0626', '\uFE89', '\uFE8A', '\uFE8B', '\uFE8C'},
            {'\u0627', '\uFE8D', '\uFE8E', 0, 0},
            {'\u0628', '\uFE8F', '\uFE90', '\uFE91', '\uFE92'},
            {'\u0629', '\uFE93', '\uFE94', 0, 0},
            {'\u062A', '\uFE95', '\uFE96', '\uFE97', '\uFE98'},
            {'\u062B', '\uFE99', '\uFE9A', '\uFE9B', '\uFE9C'},
            {'\u062C', '\uFE9D', '\uFE9E', '\uFE9F', '\uFEA0'},
            {'\u062D', '\uFEA1', '\uFEA2', '\uFEA3', '\uFEA4'},
            {'\u062E', '\uFEA5', '\uFEA6', '\uFEA7', '\uFEA8'},
            {'\u062F', '\uFEA9', '\uFEAA', 0, 0},
            {'\u0630', '\uFEAB', '\uFEAC', 0, 0},
            {'\u0631', '\uFEAD', '\uFEAE', 0, 0},
            {'\u0632', '\uFEAF', '\uFEB0', 0, 0},
            {'\u0633', '\uFEB1', '\uFEB2', '\uFEB3', '\uFEB4'},
            {'\u0634', '\uFEB5', '\uFEB6', '\uFEB7', '\uFEB8'},
            {'\u0635', '\uFEB9', '\uFEBA', '\uFEBB', '\uFEBC'},
            {'\u0636', '\uFEBD', '\uFEBE', '\uFEBF', '\uFEC0'},
            {'\u0637', '\uFEC1', '\uFEC2', '\uFEC3', '\uFEC4'},
            {'\u0638', '\uFEC5', '\uFEC6', '\uFEC7', '\uFEC8'},
            {'\u0639', '\uFEC9', '\uFECA', '\uFECB', '\uFECC'},
            {'\u063A', '\uFECD', '\uFECE', '\uFECF', '\uFED0'},
            {'\u0641', '\uFED1', '\uFED2', '\uFED3', '\uFED4'},
            {'\u0642', '\uFED5', '\uFED6', '\uFED7', '\uFED8'},
            {'\u0643', '\uFED9', '\uFEDA', '\uFEDB', '\uFEDC'},
            {'\u0644', '\uFEDD', '\uFEDE', '\uFEDF', '\uFEE0'},
            {'\u0645', '\uFEE1', '\uFEE2', '\uFEE3', '\uFEE4'},
            {'\u0646', '\uFEE5', '\uFEE6', '\uFEE7', '\uFEE8'},
            {'\u0647', '\uFEE9', '\uFEEA', '\uFEEB', '\uFEEC'},
            {'\u0648', '\uFEED', '\uFEEE', 0, 0},
            {'\u0649', '\uFEEF', '\uFEF0', 0, 0},
            {'\u064A', '\uFEF1', '\uFEF2', '\uFEF3', '\uFEF4'},
            {'\u067E', '\uFB56', '\uFB57', '\uFB58', '\uFB59'},
            {'\u0686', '\uFB7A', '\uFB7B', '\uFB7C', '\uFB7D'},
            {'\u0698', '\uFB8A', '\uFB8B', 0, 0},
            {'\u06A9', '\uFB8E', '\uFB8F', '\uFB90', '\uFB91'},
            {'\u06AF', '\uFB92', '\uFB93', '\uFB94', '\uFB95'},
            {'\u06CC', '\uFBFC', '\uFBFD', '\uFBFE', '\uFBFF'},
    };

    // alef variant, lam-alef isolated, lam-alef final
    private static final char[][] LAM_ALEF = {
            {'\u0622', '\uFEF5', '\uFEF6'},
            {'\u0623', '\uFEF7', '\uFEF8'},
            {'\u0625', '\uFEF9', '\uFEFA'},
            {'\u0627', '\uFEFB', '\uFEFC'},
    };

    // created after the tables above, which the constructor reads
    private static final RtlController instance = new RtlController();

    /**
     * Maps a base letter to its FORMS row, so indices 1 to 4 pick the isolated, final, initial and
     * medial forms.
     */
    private final HashMap<Character, char[]> forms = new HashMap<>();
    /**
     * Maps an alef variant to its LAM_ALEF row: index 1 is the isolated ligature, index 2 the
     * final one.
     */
    private final HashMap<Character, char[]> lamAlef = new HashMap<>();
    private final String allRtlChars;

    private RtlController() {
        StringBuilder sb = new StringBuilder();
        // The whole Arabic block, 256 characters, so unshaped letters and marks are covered too.
        for (char c = '\u0600'; c <= '\u06FF'; c++)
            sb.append(c);
        for (char[] f : FORMS) {
            forms.put(f[0], f);
            for (int i = 1; i < f.length; i++) {
                // Forms at FE70 and above are skipped because the loop below adds that whole
                // range; only the rows below it, such as the Persian letters' forms, are added
                // here, which avoids duplicates.
                if (f[i] != 0 && f[i] < '\uFE70')
                    sb.append(f[i]);
            }
        }
        for (char[] ligature : LAM_ALEF)
            lamAlef.put(ligature[0], ligature);
        // presentation forms B, without the byte order mark at FEFF
        for (char c = '\uFE70'; c < '\uFEFF'; c++)
            sb.append(c);
        allRtlChars = sb.toString();
    }

    public static RtlController getInstance() {
        return instance;
    }

    /**
     * Every character a font needs to draw shaped Arabic.
     */
    public String getAllRtlChars() {
        return allRtlChars;
    }

    /**
     * Shapes the text and reorders each line for left-to-right drawing.
     */
    public String toVisual(CharSequence text) {
        // The limit -1 keeps trailing empty lines: "a\n\n" splits into three parts and is rejoined
        // with both newlines.
        String[] lines = text.toString().split("\n", -1);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < lines.length; i++) {
            if (i > 0)
                sb.append('\n');
            // Shaping runs first, in logical order, because it looks at each letter's neighbours
            // as typed.
            sb.append(reorder(shape(lines[i])));
        }
        return sb.toString();
    }

    String shape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            char[] f = forms.get(c);
            if (f == null) {
                sb.append(c);
                continue;
            }
            // A letter connects backwards only when the preceding non-mark letter has an initial
            // form, or is a tatweel.
            boolean joinsPrevious = joinsForward(previousLetter(text, i));
            int next = nextLetter(text, i);
            // A lam followed, past any marks, by an alef variant becomes one ligature: the final
            // form when the previous letter joins forward, the isolated form otherwise.
            if (c == LAM && next != -1 && lamAlef.containsKey(text.charAt(next))) {
                char[] ligature = lamAlef.get(text.charAt(next));
                sb.append(joinsPrevious ? ligature[2] : ligature[1]);
                // marks between lam and alef are kept, the alef is consumed by the ligature
                sb.append(text, i + 1, next);
                // Setting i to the alef's index lets the loop's increment step past it.
                i = next;
                continue;
            }
            // Forward joining needs this letter to have an initial form and the next letter a
            // final form; a letter with 0 in column 3, such as alef, always ends the join.
            boolean joinsNext = f[3] != 0 && next != -1 && joinsBackward(text.charAt(next));
            // Joined on both sides gives medial, only to the previous letter gives final, only to
            // the next gives initial, and neither gives isolated. For example, a beh between two
            // behs is medial, and a beh at the start followed by alef is initial.
            if (joinsPrevious && joinsNext)
                sb.append(f[4]);
            else if (joinsPrevious)
                sb.append(f[2]);
            else if (joinsNext)
                sb.append(f[3]);
            else
                sb.append(f[1]);
        }
        return sb.toString();
    }

    private static String reorder(String line) {
        // The paragraph direction comes from the first strong character, and is left-to-right when
        // there is none; a line with no right-to-left text comes back as is.
        Bidi bidi = new Bidi(line, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        if (bidi.isLeftToRight())
            return line;
        int count = bidi.getRunCount();
        byte[] levels = new byte[count];
        String[] runs = new String[count];
        for (int i = 0; i < count; i++) {
            levels[i] = (byte) bidi.getRunLevel(i);
            String run = line.substring(bidi.getRunStart(i), bidi.getRunLimit(i));
            // right-to-left runs are drawn reversed
            runs[i] = levels[i] % 2 == 1 ? new StringBuilder(run).reverse().toString() : run;
        }
        // Rearranges the runs array itself into visual order according to the levels.
        Bidi.reorderVisually(levels, 0, runs, 0, count);
        StringBuilder sb = new StringBuilder(line.length());
        for (String run : runs)
            sb.append(run);
        return sb.toString();
    }

    /**
     * Returns the character as an int rather than its index, or -1 at the start of the line.
     */
    private int previousLetter(String text, int i) {
        for (int j = i - 1; j >= 0; j--) {
            if (!isTransparent(text.charAt(j)))
                return text.charAt(j);
        }
        return -1;
    }

    /**
     * Returns an index, which shape needs in order to copy the marks before a ligature's alef and
     * to skip the alef.
     */
    private int nextLetter(String text, int i) {
        for (int j = i + 1; j < text.length(); j++) {
            if (!isTransparent(text.charAt(j)))
                return j;
        }
        return -1;
    }

    private boolean joinsForward(int c) {
        if (c == TATWEEL)
            return true;
        // The -1 check comes first, because -1 cast to char would become FFFF.
        char[] f = c == -1 ? null : forms.get((char) c);
        return f != null && f[3] != 0;
    }

    private boolean joinsBackward(char c) {
        return c == TATWEEL || (forms.containsKey(c) && forms.get(c)[2] != 0);
    }

    // harakat and other combining marks do not break joining
    private static boolean isTransparent(char c) {
        return (c >= '\u064B' && c <= '\u065F') || c == '\u0670' || (c >= '\u06D6' && c <= '\u06ED');
    }
}
