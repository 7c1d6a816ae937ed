/*
 * Tokenizer that splits text at any of a given set of separator characters, skips spaces after a
 * separator, and appends a separator plus a space to a completed token.
 */
package net.torbedex.cal.Utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;

public class CharacterTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    ArrayList<Character> separators;

    public CharacterTokenizer(char[] separators) {
        this.separators = new ArrayList<>(separators.length);
        for (char c: separators)
            this.separators.add(c);
    }

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;

        // Example with separator ',' and text "a, bc" at cursor 5: the scan stops at 2 after the
        // comma, then skips the space and returns 3.
        while(i > 0 && !separators.contains(text.charAt(i-1))) {
            i--;
        }
        while(i < cursor && text.charAt(i) == ' ') {
            i++;
        }

        return i;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        int len = text.length();

        // Ends at the first separator at or after the cursor, or at the text length if there is
        // none.
        while(i < len) {
            if (separators.contains(text.charAt(i))) {
                return i;
            } else {
                i++;
            }
        }
        return len;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();

        while(i > 0 && text.charAt(i - 1) == ' ') {
            i--;
        }

        // Trailing spaces are skipped for this check only; text already ending in a separator
        // comes back unchanged, spaces included.
        if(i > 0 && separators.contains(text.charAt(i - 1)) ) {
            return text;
        }
        else {
            // Prefer the first separator that is not a space
            String joiner = String.valueOf(separators.size() > 1 && separators.get(0) == 32 ? separators.get(1) : separators.get(0)) + " ";
            // Spans on the token are copied onto the longer text so its styling survives the
            // appended separator.
            if(text instanceof Spanned) {
                SpannableString sp = new SpannableString(text + joiner);
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                        Object.class, sp, 0);
                return sp;
            }
            else {
                return text + joiner;
            }
        }
    }


}
