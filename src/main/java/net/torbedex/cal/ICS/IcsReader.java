/*
 * Parses iCalendar content lines one at a time from a pushback stream into a property name, a list
 * of parameter pairs and a value. Each readProperty call runs a four-state scanner and leaves its
 * result in fields that the getters then return, so callers read a property and query it before
 * the next call. Folded lines are joined, and the first character of the next line is pushed back
 * for the next call.
 */
package net.torbedex.cal.ICS;

import java.io.IOException;
import java.io.PushbackReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class IcsReader {
    Set<String> textProperties = new HashSet<>(Arrays.asList("LOCATION","SUMMARY","DESCRIPTION","COMMENT"));
    Set<String> knownProperties = new HashSet<>(Arrays.asList("LAST-MODIFIED","LOCATION","ORGANIZER","DTSTAMP",
            "SEQUENCE","STATUS","SUMMARY","TRANSP","UID","URL","DTEND","DURATION",	"ATTACH","ATTENDEE",
            "CATEGORIES","DESCRIPTION","CLASS","COMMENT","EXDATE","EXRULE",	"RDATE","RRULE","DTSTART",
            "GEO","BEGIN","END","PRODID",	"VERSION","CALSCALE","METHOD"));

    /**
     * Shared with the caller. Each readProperty call consumes one property plus the first
     * character of the following line, which it pushes back.
     */
    PushbackReader input;
    String currentName;
    ArrayList<String[]> params;
    String value;

    public IcsReader(PushbackReader input) {
        this.input = input;
    }

    public boolean readProperty() {
        char c;

        try {
            currentName = "";
            params = new ArrayList<>();
            value = "";
            String[] currentParam = null;
            // quote toggles on each unescaped double quote in a parameter value, so ; and :
            // between quotes stay text; escape makes the next character literal.
            boolean quote = false, escape = false;
            // States: 1 reads the name, 2 a parameter name, 3 a parameter value and 4 the value.
            // For example, DTSTART;TZID=X:v passes 1, 2 at ';', 3 at '=' and 4 at ':'.
            int state = 1;
            while(true) {
                // read() gives -1 at end of stream, which becomes 0xffff as a char.
                c = (char)input.read();
                if(c == 0xffff)
                    break;
                if(!escape && c == '\\') { // escape
                    escape = true;
                    continue;
                }
                if(!escape && (c == '\n' || c == '\r')) { // end of line, a leading space continues the property
                    // A break before any name, such as a blank line's CR or LF, is skipped alone.
                    if (state == 1 && currentName.isEmpty())
                        continue;
                    // Reading one more after a LF turns CRLF into a single break before looking at
                    // the next line's first character.
                    c = (char) input.read();
                    if (c == '\n') {
                        c = (char) input.read();
                    }
                    // A leading space after the break is a folded line and is dropped. For
                    // example, "SUMMARY:Long" CRLF " text" gives the value "Longtext".
                    if ((state == 1 && (c == '\r' || c == '\n')) || c == ' ')
                        continue;
                    // Pushing back the next line's first character lets the next call start its
                    // name with it. At end of stream the pushed-back end marker makes the next
                    // call stop at once and return false.
                    input.unread(c);
                    if (c == 0xffff || c == 0xff)
                        break;
                    // A line that ends before its colon has no value, so it raises ICalException
                    // instead of returning a partial property.
                    if(state != 4)
                        throw new ICalException(ICalException.readLine(c, input));
                    else
                        return true;
                }

                switch (state) {
                    case 1:
                        if(c == ';') {
                            state = 2;
                            continue;
                        } else if (c == ':') {
                            state = 4;
                            continue;
                        } else {
                            if(c != ' ' && c != '\t')
                                currentName += Character.toUpperCase(c);
                        }
                        break;
                    case 2:
                        if(currentParam == null)
                            currentParam = new String[]{"",""};
                        if(c == '=') {
                            state = 3;
                            continue;
                        } else if(c == ';' || c == ':')
                            throw new ICalException(ICalException.readLine(c, input));  // cannot have a param without a value
                        else {
                            if(c != ' ' && c != '\t')
                                currentParam[0] += Character.toUpperCase(c);
                        }
                        break;
                    case 3:
                        if(currentParam == null)
                            throw new ICalException(ICalException.readLine(c, input));  // must go from param name to state 2
                        if(!escape && c == '"') {
                            quote = !quote;
                        } else if (!escape && !quote && (c == ';' || c == ':')) {
                            // The pair is stored only when an unquoted ; or : closes it. The
                            // quotes themselves are never kept, so TZID="a;b" gives the value a;b.
                            params.add(currentParam);
                            currentParam = null;
                            if(c == ':')
                                state = 4;
                            else state = 2;
                        } else {
                            if(escape && c == 'n')// new line
                                c = '\n'; // just use native new line
                            currentParam[1] += c;
                        }
                        break;
                    case 4:
                        // Quotes in a value are text, e.g. SUMMARY:Say "hi".
                        if(escape && c == 'n')// new line
                            c = '\n'; // just use native new line
                        value += c;
                        break;
                }
                escape = false;
            }
            // At end of stream this succeeds only inside a value, so a last property with no
            // trailing line break still counts.
            return (c == 0xffff || c == 0xff) && state == 4;
        } catch(IOException io) {
            return false;
        }
    }

    public String getName() {
        return currentName;
    }

    public ArrayList<String[]> getParams() {
        // Returns null rather than an empty list when the property had no parameters.
        return params.size() == 0 ? null : params;
    }

    public String getValue() {
        return value;
    }
}
