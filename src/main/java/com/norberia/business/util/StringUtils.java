package com.norberia.business.util;

import java.io.File;
import java.io.FileWriter;
import java.util.Collection;
import java.util.Iterator;

/** String manipulation utilities. */
public class StringUtils {
    public static final int MAX_STRING_SIZE = 45;

    public static boolean isEmpty(String string) {
        boolean b = false;
        if (string == null || string.equals("")) {
            b = true;
        }
        return b;
    }

    public static boolean isEmpty(StringBuffer sb) {
        boolean b = false;
        if (sb == null || isEmpty(sb.toString())) {
            b = true;
        }
        return b;
    }

    public static void writeToFile(String fileName, String inputString) {
        File newFile = new File(fileName);
        try {
            newFile.createNewFile();
            try (FileWriter fileWriter = new FileWriter(newFile)) {
                fileWriter.write(inputString);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int parseStringId(String stringID) {
        if (isEmpty(stringID)) {
            throw new RuntimeException("ID was null");
        }
        int id = -1;
        try {
            id = Integer.parseInt(stringID);
        } catch (Exception e) {
            throw new RuntimeException("Could not parse id - " + stringID);
        }
        return id;
    }

    /**
	 * This method takes a string that has XML reserved characters in it and
	 * returns a normalized string. It does this by replacing &, ", <, > and '
	 * with their reference equivalents &amp; &quot;, &lt; &gt; and &#039;
	 * respectively
	 */
	public static String normalize(String s, boolean canonical) {
        if (StringUtils.isEmpty(s)) {
			return s;
		}

		// quote occurrences of xml quotes
		char[] ch = s.toCharArray();
		StringBuffer str = new StringBuffer();
        int end = ch.length;
        for (int i = 0; i < end; i++) {
            char charAt = ch[i];
			switch (charAt) {
			case '<': {
				str.append("&lt;");
				break;
			}
			case '>': {
				str.append("&gt;");
				break;
			}
			case '&': {
				str.append("&amp;");
				break;
			}
			case '"': {
				str.append("&quot;");
				break;
			}
			case '\'': {
				str.append("&#039;");
				break;
			}
            case '\n':
            case '\r': {
                if (!canonical) {
                    str.append(charAt);
                    break;
                } else {
                    str.append("&#");
                    str.append(Integer.toString(charAt));
                    str.append(';');
                    break;
                }
            }
			default: {
				str.append(charAt);
			}
			}
		}
		return str.toString();
	}



    /** returns the empty string if str is null */

    public static String noNull(String str) {
        return isEmpty(str) ? "" : str;
    }

    /** returns the empty string if str is null */

    public static String noNull(Object str) {
        return isEmpty((String) str) ? "" : (String) str;
    }

    /**
	 * This method takes a string that has XML reserved characters in it and
	 * returns a denormalized (or backwards encoded) string. It does this by
	 * replacing &amp; &quot; &lt; &gt; &#039; and the carriage return and newline
	 * references with their character equivalents.
	 */
	public static String denormalize(String encodedXML) {
		if (encodedXML == null) {
			return encodedXML;
		}

		if (encodedXML.indexOf('&') == -1) {
			return encodedXML;
		}

		String str = encodedXML;
		str = org.apache.commons.lang.StringUtils.replace(str, "&lt;", "<");
		str = org.apache.commons.lang.StringUtils.replace(str, "&gt;", ">");
		str = org.apache.commons.lang.StringUtils.replace(str, "&quot;", "\"");
		str = org.apache.commons.lang.StringUtils.replace(str, "&#039;", "'");
		str = org.apache.commons.lang.StringUtils.replace(str, "&#13;", "\r");
		str = org.apache.commons.lang.StringUtils.replace(str, "&#10;", "\n");
		// ampersands last, so decoded text is not decoded a second time
		str = org.apache.commons.lang.StringUtils.replace(str, "&amp;", "&");
		return str;
	}

    public static String getLimited(String str) {
        return getLimited(str,MAX_STRING_SIZE);

    }

    public static String getLimited(String str, int limit) {
        if (str == null) {
            return null;
        }
        if (str.length() > limit) {
                return str.substring(0, limit) + " ...";
        }
        return str;
    }


    /**
     * Returns all aliases joined with " | ", or standIn if that is empty.
     */
    public static String getCompositeName(Collection aliases, String standIn) {
        String compositeName = getCompositeName(aliases);
        if (isEmpty(compositeName)) {
            compositeName = standIn;
        }
        return compositeName;
    }

    /**
     * Returns all aliases joined with " | ".
     */
    public static String getCompositeName(Collection aliases) {
        String compositeName = "";
        Iterator aItr = aliases.iterator();
        while (aItr.hasNext()) {
            String nextAlias = (String)aItr.next();
            compositeName += nextAlias;
            if (aItr.hasNext()) {
                compositeName+=" | ";
            }
        }
        return compositeName;
    }

     	/**
     * Encodes strings so html doesn't mess them up.
     */
    public static String htmlEncode(String strToEncode) {
        if (isEmpty(strToEncode)) return "";

        String Result = strToEncode;

        Result = Result.replaceAll("&","&amp;"); // '&', first, so the references below stay whole
        Result = Result.replaceAll("<","&lt;"); // '<'
        Result = Result.replaceAll(">","&gt;"); // '>'
        Result = Result.replaceAll("\\\\\"","&quot;"); // '\"'
        Result = Result.replaceAll("\"","&quot;"); // '"'
        Result = Result.replaceAll("\\\\'","'"); // '\''
        Result = Result.replaceAll("\n","<br>"); // '\n'
        Result = Result.replaceAll("\u000B",""); // vertical tab
        Result = Result.replaceAll("\u001C","&#34;;"); // <FS>

        return Result;
}
}
