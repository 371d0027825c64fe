package com.norberia.business.util.mail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Content transfer encodings for mail parts: base64 and quoted-printable (RFC 2045).
 */
class MimeEncoder {
    // encoded lines, soft line break included, stay within this length
    private static final int MAX_LINE = 76;

    /** Base64 in lines of 76 characters. */
    static String encodeB64(byte[] data) {
        return Base64.getMimeEncoder().encodeToString(data);
    }

    static byte[] decodeB64(String data) {
        return Base64.getMimeDecoder().decode(data);
    }

    /**
     * Quoted-printable of the UTF-8 text: line breaks stay CRLF, longer lines
     * get soft line breaks.
     */
    static String encodeQuoted(String text) {
        StringBuffer encoded = new StringBuffer();
        String[] lines = text.split("\r?\n", -1);
        for (int l = 0; l < lines.length; l++) {
            if (l > 0)
                encoded.append("\r\n");
            byte[] bytes = lines[l].getBytes(StandardCharsets.UTF_8);
            int lineLength = 0;
            for (int i = 0; i < bytes.length; i++) {
                int b = bytes[i] & 0xFF;
                boolean last = i == bytes.length - 1;
                boolean literal = (b > 32 && b < 127 && b != '=') || ((b == ' ' || b == '\t') && !last);
                String token = literal ? String.valueOf((char) b) : String.format("=%02X", b);
                // leave room for the '=' of a soft line break unless this ends the line
                if (lineLength + token.length() > (last ? MAX_LINE : MAX_LINE - 1)) {
                    encoded.append("=\r\n");
                    lineLength = 0;
                }
                encoded.append(token);
                lineLength += token.length();
            }
        }
        return encoded.toString();
    }

    static String decodeQuoted(String text) {
        String unfolded = text.replaceAll("=\r?\n", "");
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        for (int i = 0; i < unfolded.length(); i++) {
            char c = unfolded.charAt(i);
            if (c == '=' && i + 2 < unfolded.length()) {
                decoded.write(Integer.parseInt(unfolded.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                decoded.write(c);
            }
        }
        return new String(decoded.toByteArray(), StandardCharsets.UTF_8);
    }
}
