package com.branerix.idl.jdbc;

/**
 * The enumeration of well-known names for {@link ClientInfo} properties that are provided to the service as capturing information about the various
 * calling applications/clients.
 * Each entry holds its property name, the maximum length of its value, and an optional
 * {@link #getDefaultValue() default value} and {@link #getDescription() description}.
 */
public enum ClientInfoName {
    /**
     * The query ID of the user query.
     */
    QUERY_ID("queryId"),
    /**
     * The name (or type) of the calling application.
     */
    APPLICATION_NAME("ApplicationName"),
    /**
     * The name of the user on whose behalf the query is submitted, if different from the authenticated user.
     */
    CLIENT_USER("ClientUser"),
    /**
     * The hostname of the machine that is running the client or application.
     */
    CLIENT_HOSTNAME("ClientHostname");
    

    //--------------------------------------------------------------------------------

    private final String           propertyName;
    /**
     * No entry passes its own limit, so all currently use the default of 100.
     */
    private final int              maximumValueLength;
    /**
     * Never assigned here, so both getters return null for every entry.
     */
    private       String           defaultValue       = null;
    private       String           description        = null;

    private ClientInfoName(String name) {
        this(name, ClientInfo.DEFAULT_MAX_VALUE_LENGTH);
    }

    /**
     * Trims the name, so lookup in findByPropertyName must match the trimmed, case-sensitive form.
     */
    private ClientInfoName(String name, int maximumValueLength) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Name of this property must be provided");
        }
        this.propertyName = name.trim();
        this.maximumValueLength = maximumValueLength;
    }
    /**
     * Get the property name.
     * 
     * @return the property name; never null.
     */
    public String getPropertyName() {
        return propertyName;
    }


    /**
     * Get the maximum length of the property value.
     * 
     * @return the maximum length of the property value
     */
    public int getMaximumValueLength() {
        return maximumValueLength;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Find the {@link ClientInfoName} for the property with the supplied name.
     * 
     * @param propertyName the property name; may be null
     * @return the ClientInfoName; never null
     * @throws IllegalArgumentException if there is no such enumeration for the property name
     */
    public static ClientInfoName findByPropertyName(String propertyName) {
        // Linear scan over four entries; a null argument never matches and ends in the exception.
        for (ClientInfoName name : values()) {
            if (name.getPropertyName().equals(propertyName)) {
                return name;
            }
        }
        throw new IllegalArgumentException("No known " + ClientInfoName.class.getSimpleName() + " with a property name of " + propertyName);
    }
}
