/*
 * Names the two request template layouts an Api can have, and maps an authentication name to one
 * of them.
 */
package com.branerix.dmp.common.datalake.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public enum ApiTemplateStyle
{
    GRID,
    IONAPI;

    private static final Map<String, ApiTemplateStyle> AUTHENTICATION_LOOKUP;

    static
    {
        Map<String, ApiTemplateStyle> map = new HashMap<> ();
        map.put ("oauth1", GRID);
        map.put ("oauth2", IONAPI);

        AUTHENTICATION_LOOKUP = Collections.unmodifiableMap (map);
    }

    /**
     * Lookup is exact and case-sensitive: "oauth1" gives GRID, "oauth2" gives IONAPI, and anything
     * else, including null, gives an empty Optional.
     */
    public static Optional<ApiTemplateStyle> findByAuthentication (String authentication)
    {
        return Optional.ofNullable (AUTHENTICATION_LOOKUP.get (authentication));
    }
}
