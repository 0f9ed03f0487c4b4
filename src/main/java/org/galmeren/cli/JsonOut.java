/*
 * Builds and prints the JSON that --json shows. object() makes an ordered map from alternating
 * keys and values. write() walks maps, lists and plain values recursively, indenting each nesting
 * level by two more spaces.
 */
package org.galmeren.cli;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galmeren.util.Json;

/** The JSON that --json prints. */
final class JsonOut {

    private JsonOut() {
    }

    /** An object of the keys and values given in turn, in that order; values may be null. */
    static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> object = new LinkedHashMap<>();
        // Keys and values must alternate because the arguments are read two at a time, so an odd
        // count fails on the last key's missing value. A repeated key keeps its first position but
        // takes the later value, as LinkedHashMap does.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return object;
    }

    /** Maps, lists, text, numbers, booleans, enums (by name) and null as indented JSON. */
    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value, "");
        return out.toString();
    }

    private static void write(StringBuilder out, Object value, String indent) {
        String inner = indent + "  ";
        if (value instanceof Map<?, ?> map) {
            out.append('{');
            String separator = "\n";
            for (Map.Entry<?, ?> member : map.entrySet()) {
                out.append(separator).append(inner).append(Json.q(String.valueOf(member.getKey()))).append(": ");
                write(out, member.getValue(), inner);
                separator = ",\n";
            }
            // An empty map prints as {} on one line. Otherwise the closing brace goes on its own
            // line at the parent's indent, so {"a": 1} at the top prints as three lines.
            out.append(map.isEmpty() ? "}" : "\n" + indent + "}");
        } else if (value instanceof List<?> list) {
            out.append('[');
            for (int i = 0; i < list.size(); i++) {
                out.append(i > 0 ? ",\n" : "\n").append(inner);
                write(out, list.get(i), inner);
            }
            out.append(list.isEmpty() ? "]" : "\n" + indent + "]");
        } else if (value == null || value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else {
            out.append(Json.q(value instanceof Enum<?> e ? e.name() : value.toString()));
        }
    }
}
