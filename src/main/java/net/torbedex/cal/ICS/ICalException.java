/*
 * An unchecked exception for malformed calendar input, plus a helper. The helper returns the given
 * first character, if it is not 0, followed by up to 75 more characters from the reader. It stops
 * early at end of stream or on a read error.
 */
package net.torbedex.cal.ICS;

import java.io.IOException;
import java.io.PushbackReader;

public class ICalException extends RuntimeException {
    public ICalException(String message) {
        super(message);
    }

    public static String readLine(int firstChar, PushbackReader s) {
        String line = "";
        if (firstChar != 0)
            line = "" + (char)firstChar;
        for (int i = 0; i < 75; i++) {
            int c = 0;
            try {
                c = s.read();
            } catch (IOException e) {
                break;
            }
            if (c == -1)
                break;
            line += (char) c;
        }
        return line;
    }
}
