/*
 * Replaces each {name} placeholder in a string with that variable's values from a multi-value map,
 * joined by commas, and fails on any name the map lacks.
 */
package com.branerix.dmp.common.oauth.client;

import com.branerix.idl.shaded.org.springframework.util.MultiValueMap;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * Helpers for replacing {@code {name}} placeholders with variable values.
 * </p>
 * 
 */
public class HeaderUtils {

    public static String replacePlaceholders(String pathComponent, MultiValueMap<String, String> variables) {
        // The lazy match keeps "{a}/{b}" as two placeholders, a and b, rather than one spanning
        // both.
        Matcher matcher = Pattern.compile("(?:\\{)(.*?)(?:\\})").matcher(pathComponent);
        StringBuffer strbuf = new StringBuffer();
        while (matcher.find()) {
            String variableName = matcher.group(1);
            List<String> values = variables.get(variableName);
            // Only an absent key fails; an empty value list yields an empty string.
            if (values == null) {
                throw new IllegalArgumentException("referenced variable does not exist:  " + variableName);
            }
            // Quoting keeps any $ or \ in values literal; ["x","y"] becomes "x,y".
            matcher.appendReplacement(strbuf, Matcher.quoteReplacement(String.join(",", values)));
        }
        // Copies the text after the last placeholder.
        matcher.appendTail(strbuf);
        return strbuf.toString();
    }

}
