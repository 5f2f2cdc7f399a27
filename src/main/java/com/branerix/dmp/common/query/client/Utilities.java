package com.branerix.dmp.common.query.client;

import com.branerix.dmp.common.lang.StringUtils;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utilities {
    private static final Logger log = LoggerFactory.getLogger(Utilities.class.getName());

    /**
     * Prefixes a given path with the given prefix.
     *
     * @param path The path to be prefixed. This should usually be an absolute path, but if it is relative it will still
     *             be prefixed, though that would probably be unintentional.
     * @param prefix The prefix to prepend. A trailing / is handled gracefully.
     *
     * @return The path resolved against the prefix.
     *
     * @throws URISyntaxException if the prefix is not a valid URI
     */
    public static URI prefix(URI path, String prefix) throws URISyntaxException {
        // Strange construction to always ensure single slash between prefix and path
        if (prefix == null) {
            // A null prefix becomes empty, which leaves the path resolved against an empty URI, so
            // it is returned effectively unchanged.
            prefix = "";
        } else {
            prefix = prefix.trim();
            // Don't want to lag with a fwd slash
            prefix = StringUtils.trimTrailingCharacter(prefix, '/');
            // Exactly one trailing slash is ensured, so resolve treats the prefix as a directory.
            // For example, "api/" with "ping" gives "api/ping", whereas "api" would be replaced to
            // give plain "ping".
            prefix += "/";
        }

        // Resolve it for validation. Under a prefix, an absolute path such as "/ping" is resolved as
        // "./ping", so it is prefixed too; a URI with a scheme or host is left as it is.
        URI result = (new URI(prefix)).resolve(!prefix.isEmpty() && path.getRawAuthority() == null && path.toString().startsWith("/")
            ? new URI("." + path) : path);
        log.trace("built {} from path {}", result, path);
        return result;
    }

}
