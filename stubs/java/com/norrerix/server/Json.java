// Part of the stand-in for the app's case server: minimal JSON reading and writing on the JDK alone.
package com.norrerix.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses JSON text into Map, List, String, Long, Double, Boolean or null, and writes those back as
 * ASCII-only JSON text.
 */
final class Json {

    private final String text;
    private int pos;

    private Json(String text) {
        this.text = text;
    }

    static Object parse(String text) {
        Json json = new Json(text);
        Object value = json.value();
        json.skipSpace();
        if (json.pos != text.length())
            throw new IllegalArgumentException("Trailing characters at " + json.pos);
        return value;
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
    }

    private char next() {
        skipSpace();
        if (pos >= text.length())
            throw new IllegalArgumentException("Unexpected end of JSON");
        return text.charAt(pos++);
    }

    private Object value() {
        char c = next();
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == '}') {
                pos++;
                return map;
            }
            do {
                if (next() != '"')
                    throw new IllegalArgumentException("Expected a key at " + pos);
                String key = string();
                if (next() != ':')
                    throw new IllegalArgumentException("Expected ':' at " + pos);
                map.put(key, value());
                c = next();
            } while (c == ',');
            if (c != '}')
                throw new IllegalArgumentException("Expected '}' at " + pos);
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == ']') {
                pos++;
                return list;
            }
            do {
                list.add(value());
                c = next();
            } while (c == ',');
            if (c != ']')
                throw new IllegalArgumentException("Expected ']' at " + pos);
            return list;
        }
        if (c == '"')
            return string();
        pos--;
        for (String word : new String[]{"true", "false", "null"}) {
            if (text.startsWith(word, pos)) {
                pos += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = pos;
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0)
            pos++;
        String number = text.substring(start, pos);
        if (number.isEmpty())
            throw new IllegalArgumentException("Unexpected character at " + pos);
        if (number.matches("-?\\d+"))
            return Long.valueOf(number);
        return Double.valueOf(number);
    }

    /** Reads a string whose opening quote was already consumed. */
    private String string() {
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = text.charAt(pos++);
            if (c == '"')
                return sb.toString();
            if (c == '\\') {
                c = text.charAt(pos++);
                switch (c) {
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }
    }

    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(value, sb);
        return sb.toString();
    }

    private static void write(Object value, StringBuilder sb) {
        if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first)
                    sb.append(',');
                first = false;
                write(String.valueOf(entry.getKey()), sb);
                sb.append(':');
                write(entry.getValue(), sb);
            }
            sb.append('}');
        } else if (value instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object item : (Collection<?>) value) {
                if (!first)
                    sb.append(',');
                first = false;
                write(item, sb);
            }
            sb.append(']');
        } else if (value instanceof String) {
            sb.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\')
                    sb.append('\\').append(c);
                else if (c < 0x20 || c > 0x7e)
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
            sb.append('"');
        } else {
            // Numbers, booleans and null print as themselves.
            sb.append(value);
        }
    }
}
