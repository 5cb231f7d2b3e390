import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Utility class for managing MIDP keys & values for
 * use when accessing a MIDlet specific resource bundle files.
 */

public class Messages {
    /**
     * Loads the message bundle for the device's current locale.
     * @return true if a bundle was loaded
     */
    public static boolean loadLocale() {
	    // find the proper resource for the specefied locale
	    	return loadLocale(System.getProperty("microedition.locale")); 
 
    }
    
    /**
     * Tries the full locale, then its two-letter language, then the default bundle. For "en-US"
     * this means "/messages_en_US.properties", then "/messages_en.properties", then
     * "/messages.properties". Returns false when none is found or reading fails.
     */
    public static boolean loadLocale(String locale) {

        InputStream ins = null;
        Runtime runtime = Runtime.getRuntime();
        // The class is used only for getResourceAsStream; the leading '/' in bundlePath makes each
        // lookup start at the resource root.
        Class rClass = runtime.getClass();
        try {
            // Requiring at least two characters keeps substring(0, 2) below in range.
            if ((locale != null) && (locale.length() > 1)) {
                int dot = bundlePath.lastIndexOf('.');
                String prefix = bundlePath.substring(0, dot);
                String suffix = bundlePath.substring(dot);

                locale = locale.replace('-', '_');
                ins = rClass.getResourceAsStream(prefix + "_" + locale + suffix);
                if (ins == null) {
                    ins = rClass.getResourceAsStream(prefix + "_" + locale.substring(0, 2) + suffix);
                }
            }

            // load the default bundle
            if (ins == null) {
               	ins = rClass.getResourceAsStream(bundlePath);
            }
    
            if (ins == null) {
                loadError = formatArgument("Cannot Find Resource, reason: {0}",
                        new Object[]{"No messages found"});
                return false;
            } else {
		    // The table is replaced before reading. A read that fails part-way leaves only the
		    // keys read so far, and format will not reload because messages is no longer null.
		    messages = new Hashtable();
                    loadProperties(ins);
            }
        } catch  (Exception e) {
            loadError = formatArgument("Cannot Find Resource, reason: {0}", new Object[]{
                e.getMessage()});
            return false;
        } finally {
            try {
                if (ins != null) {
                    ins.close();
                }
            } catch (IOException e) {
            }
        }

        return true;
    }
      
    /**
     * Given a Key it returns the value from the Resource Bundle
     */
    public static final String getMessage(String key) {
        return format(key, null);
    }

    /**
     * Given a Key it returns the formated value using the passed argument
     * object
     */
    public static final String format(String key, Object[] arguments) {

        if (messages == null) {
            // The first lookup loads the bundle for the device locale; if that fails, every
            // message is "???".
            if (!loadLocale()) return "???";
        }

        // Placeholders are {n}, with n an index into arguments. Only the outermost pair of nested
        // braces is replaced, so "{a{0}}" yields "???" because "a{0}" is not a number. An unclosed
        // brace takes the rest of the text as its index, so "x{0" with {"y"} gives "xy".
        StringBuffer formatedText = new StringBuffer();
        String msg = (String) messages.get(key);
	if ( msg == null ) return "???";
        int length = msg.length();
        int numBraces = 0;
        int index = 0;
        int offset = 0;

        for (int i = 0; i < length; i++) {
            if (msg.charAt(i) == '{') {
                numBraces++;
                if (numBraces == 1) {
                    index = i;
                    formatedText.append(msg.substring(offset, i));
                    offset = i;
                }
            }

            if (msg.charAt(i) == '}') {

                if (numBraces == 1) {
                    // found a match.
                    formatedText.append(formatArgument(msg.substring(index + 1, i), arguments));
                    offset = i + 1;
                }
                // A '}' with no open brace drives the count below zero. After that, later
                // placeholders are copied as plain text.
                numBraces--;
            }
        }// end for() loop
        if (numBraces > 0) {
            formatedText.append(formatArgument(msg.substring(index + 1), arguments));
        } else {
            formatedText.append(msg.substring(offset));
        }

        return formatedText.toString();
    }

    /////////////////////////////////////////////////////////////////////////
    ////////////    Private Methods and Members   //////////////////////////
    /////////////////////////////////////////////////////////////////////////
    private static String bundlePath = "/messages.properties";
    private static Hashtable messages;
    private static String loadError = null;

    /**
     * Loads Resource bundle messages.properties and stores into a Hashtable
     */
    private static synchronized void loadProperties(InputStream in)
    throws IOException {

        InputStreamReader reader = new InputStreamReader(in);

        String line;

        // readLine turns "\r\n" into a line followed by an empty one, and the length check skips
        // the empty one.
        while ( (line = readLine(reader)) != null) {
            if ((line.length() > 0)) {
                int len = line.length();

                // Find start of key, skipping leading white space
                int key = 0;
                for (key = 0; key < len; key++) {
                    if (" \t\r\n\f".indexOf(line.charAt(key)) == -1) {
                        break;
                    }
                }

                // Lines of white space only are ignored
                if (key == len) {
                    continue;
                }

                char firstChar = line.charAt(key);
                // Lines whose first non-blank character is '#' or '!' are comments.
                if (firstChar != '#' && firstChar != '!') {
                    // Coalesce Multi-line values into single lines
                    while (isEscaped(line)) {
                        String nextLine = readLine(reader);
                        if (nextLine == null) {
                            nextLine = "";
                        }
                        String loppedLine =  line.substring(0, line.length() - 1 );
                        // Advance beyond whitespace on new line
                        int startIndex = 0;
                        for (startIndex = 0; startIndex < nextLine.length(); startIndex++) {
                            if (" \t\r\n\f".indexOf(nextLine.charAt(startIndex)) == -1) {
                                break;
                            }
                        }
                        nextLine = nextLine.substring(startIndex, nextLine.length());
                        line = new String(loppedLine + nextLine);
                    }

                    len = line.length();

                    // Find separation between key and value
                    int separatorIndex = key;
                    // A backslash skips the character after it, so an escaped '=', ':' or blank
                    // stays in the key. The first unescaped one ends the key.
                    for (separatorIndex = key; separatorIndex < len; separatorIndex++) {
                        char currentChar = line.charAt(separatorIndex);
                        if (currentChar == '\\') {
                            separatorIndex++;
                        } else if ("=: \t\r\n\f".indexOf(currentChar) != -1) {
                            break;
                        }
                    }

                    // Skip over whitespace after key if any
                    int valueIndex = separatorIndex;
                    for (valueIndex = separatorIndex; valueIndex < len; valueIndex++) {
                        if (" \t\r\n\f".indexOf(line.charAt(valueIndex)) == -1) {
                            break;
                        }
                    }

                    // Skip over one non whitespace key value separators if any
                    if (valueIndex < len) {
                        if ("=:".indexOf(line.charAt(valueIndex)) != -1) {
                            valueIndex++;
                        }
                    }

                    // Skip over white space after other separators if any
                    while (valueIndex < len) {
                        if (" \t\r\n\f".indexOf(line.charAt(valueIndex)) == -1) {
                            break;
                        }
                        valueIndex++;
                    }
                    String key2 = line.substring(key, separatorIndex);
                    // A key with no separator maps to the empty string.
                    String value = (separatorIndex < len) ? line.substring(valueIndex, len) : "";

                    // Convert then store key and value
                    key2 = unescape(key2);
                    value = unescape(value);
                    messages.put(key2, value);
                }//if it is not comment line

            } //end length check

        }//end of while loop

    }

    /**
     * Reads one line from the reader, up to a '\r', a '\n' or the end of
     * the stream. The line terminator is not included.
     *
     * @param reader   Reader to read from
     * @return     String containing the contents of the line, or null if
     *             the end of the stream was reached before any character
     */
    private static String readLine(InputStreamReader reader) throws IOException {
        StringBuffer inputLine = new StringBuffer("");
        int charRead = -1;

        // Read a line (terminated with '\r' or '\n' or EOF)
        do {
            charRead = reader.read();
            if (charRead != -1) {
                if ((char) charRead != '\r'
                        && (char) charRead != '\n') {
                    inputLine.append((char) charRead);
                } else {
                    break;
                }
            } else {
                // The last line is returned even without a terminator; null comes only when the
                // stream ends before any character.
                if (inputLine.length() > 0) {
                    return inputLine.toString();
                } else {
                    return null;
                }
            }
        } while (true);

        return inputLine.toString();
    }

    /**
     * Checks for escaping of special characters in the passed string.
     */
    private static boolean isEscaped(String text) {
        // An even count means the backslashes escape each other: "x\" continues onto the next
        // line, "x\\" does not.
        int nbBackslashes = 0;
        for (int i = text.length() - 1; i >= 0 && text.charAt(i) == '\\'; i--) {
            nbBackslashes++;
        }

        return nbBackslashes % 2 == 1;
    }

    /**
     * Resolves/Re-Instates special characters within String
     */
    private static String unescape(String text) {
        int len = text.length();
        StringBuffer outBuffer = new StringBuffer(len);
        int i = 0;
        while (i < len) {
            char ch = text.charAt(i++);
            if (ch == '\\') {
                ch = text.charAt(i++);
                if (ch == 'u') {
                    // Read the xxxx
                    int value = 0;
                    for (int j = 0; j < 4; j++) {
                        ch = text.charAt(i++);
                        switch (ch) {
                            case '0': case '1': case '2': case '3': case '4':
                            case '5': case '6': case '7': case '8': case '9':
                                value = (value << 4) + ch - '0';
                                break;
                            case 'a': case 'b': case 'c': case 'd': case 'e':
                            case 'f':
                                value = (value << 4) + 10 + ch - 'a';
                                break;
                            case 'A': case 'B': case 'C': case 'D': case 'E':
                            case 'F':
                                value = (value << 4) + 10 + ch - 'A';
                                break;
                            default:
                                return "???";
                        }
                    }
                    outBuffer.append((char) value);
                } else {
                    if (ch == 't') {
                        ch = '\t';
                    } else if (ch == 'r') {
                        ch = '\r';
                    } else if (ch == 'n') {
                        ch = '\n';
                    } else if (ch == 'f') {
                        ch = '\f';
                    }
                    outBuffer.append(ch);
                }
            } else {
                outBuffer.append(ch);
            }
        }
        return outBuffer.toString();
    }

    /**
     * Returns "???" for a non-numeric index, an index outside arguments, a null argument or a null
     * array.
     */
    private static String formatArgument(String sIndex, Object[] arguments) {
        try {
            int index = Integer.parseInt(sIndex);
            if (arguments == null || index < 0 || index >= arguments.length ||
                    arguments[index] == null) return "???";
            return arguments[index].toString();
        } catch (NumberFormatException ignore) {
            return "???";
        }
    }
}
