package com.branerix.dmp.common.oauth.client;

import com.branerix.idl.shaded.org.springframework.util.MultiValueMap;

import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlUtils {

    private static final Logger LOG = LoggerFactory.getLogger(UrlUtils.class);

    /**
     * Takes a string and replaces all the variables inside curly brackets
     * with the corresponding ones supplied in the map.
     *
     * E.g. /{a}/{b}/f/{a} and ({a}->[o,k], {b}->[b]) will result in /o/b/f/k
     *
     * @param pathComponent a string with possible variable declarations in curly brackets
     * @param variables the string->list_of_string mapping for replacing the variables
     * @return the value with all variable instances replaced.
     */
    public static String replacePlaceholders(String pathComponent, MultiValueMap<String, String> variables) {
        // The lazy match stops at the first closing brace. For example, "{a}{b}" yields the names
        // a and b, not "a}{b".
        Matcher matcher = Pattern.compile("(?:\\{)(.*?)(?:\\})").matcher(pathComponent);
        StringBuffer strbuf = new StringBuffer();
        // Each repeat of a name uses the next value in that name's list, tracked per name. For
        // example, with a mapped to [o,k], the first {a} becomes o and the second becomes k.
        Map<String, AtomicInteger> variableCounter = new HashMap<>();
        while(matcher.find()) {
            String variableName = matcher.group(1);
            AtomicInteger index = variableCounter.computeIfAbsent(variableName, (s) -> new AtomicInteger());
            List<String> variableCandidates = variables.get(variableName);
            if (variableCandidates != null && variableCandidates.size() > index.get()) {
                try {
                    // Values are form-encoded, so a space becomes "+" and "/" becomes "%2F", not a
                    // path separator. The encoded output contains no "$" or "\", so
                    // appendReplacement treats it literally.
                    String encodedValue = URLEncoder.encode(variableCandidates.get(index.get()), "UTF-8");
                    matcher.appendReplacement(strbuf, encodedValue);
                } catch(UnsupportedEncodingException e) {
                    throw new UncheckedIOException(e);
                }
            } else {
                // This also fires when a name occurs more often than it has values. For example, a
                // third {a} with two values fails.
                throw new IllegalArgumentException("referenced variable does not exist:  " + variableName);
            }
            index.incrementAndGet();
        }
        matcher.appendTail(strbuf);

        return strbuf.toString();
    }

    /**
     * Takes an {@link OAuthRequestTemplate} and builds a String representing
     * such URL, without variable substitution
     *
     * @param template - the {@link OAuthRequestTemplate} template
     *
     * @return        The URL
     */
    static String buildTemplateUri(OAuthRequestTemplate template) {
        String uri;
        String base = template.getBase();
        List<String> additionalComponents = template.getAdditionalComponents();
        // Exactly one "/" joins the base and the first component. Later components are appended
        // directly, so each one needs its own trailing "/" unless it is the last.
        boolean hasAdditionalComponents = additionalComponents != null && !template.getAdditionalComponents().isEmpty();
        if (hasAdditionalComponents) {
            if (base.endsWith("/")) {
                uri = base;
            } else {
                uri = base + "/";
            }

            for (String additionalComponent : template.getAdditionalComponents()) {
                if (additionalComponent.startsWith("/")) {
                    additionalComponent = additionalComponent.substring(1);
                }
                uri += additionalComponent;
            }
        } else {
            uri = base;
        }
        return uri;
    }

    /**
     * Takes an {@link OAuthRequestTemplate} and builds a {@link URL} with the variables
     * supplied and returns the URL.
     *
     * @param template - the {@link OAuthRequestTemplate} template
     * @param variables An already created MultiValueMap containing key/value pairs of the variables to be added to the URL
     *
     * @return        The URL
     */
    public static URL buildUrl(OAuthRequestTemplate template, MultiValueMap<String, String> variables) throws MalformedURLException {
        LOG.debug("Building URL with {} and variables {}", template, variables);
        String uri = buildTemplateUri(template);
        String replaced = replacePlaceholders(uri, variables);
        return new URL(replaced);
    }

    @Deprecated
    public static URL buildUrl(URL baseUrl, String tenantId, String basePath, String pathPlusParameters) throws MalformedURLException {
        URL basePathUrl = new URL(getBaseUrl(baseUrl, tenantId), basePath);
        return new URL(basePathUrl, pathPlusParameters);
    }

    @Deprecated
    public static URL getBaseUrl(URL baseUrl, String tenantId) throws MalformedURLException {
        // Only the first {tenantId} inside the path is resolved. It is replaced as raw text,
        // without URL-encoding.
        return new URL(baseUrl, baseUrl.getPath().replace("{tenantId}", tenantId));
    }

}
