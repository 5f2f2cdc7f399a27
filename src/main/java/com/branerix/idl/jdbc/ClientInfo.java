package com.branerix.idl.jdbc;

import java.sql.SQLWarning;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Properties the client can set on the JDBC connection to provide information about the client and any additional information to 
 * the service. Clients can use any property name; names that are not {@link ClientInfoName well known} produce a warning.
 */
class ClientInfo {

    /**
     * Length limit applied to every well-known name that doesn't give its own.
     */
    static final int DEFAULT_MAX_VALUE_LENGTH = 100;
    private final Map<String, String> info = new HashMap<>();
    
    /**
     * Returns null both for an absent name and for a name stored with a null value.
     */
    String get(String key) {
        return this.info.get(key);
    }
    
    /**
     * Properties rejects null keys and values, so an entry set with a null name or value makes
     * this throw.
     */
    Properties asProperties() {
        Properties p = new Properties();
        p.putAll(info);
        return p;
    }
    
    /**
     * Add the named property for the client info, including any warnings for this property to the supplied collection.
     * 
     * @param name the property's name; may be null
     * @param value the property's value; may be null
     * @param warnings the collection to which any warnings should be added; may not be null
     */
    void set(String name, String value, Warnings warnings) {
        // Only the lookup's exception matters; an unknown name warns but is still stored below.
        try {
            ClientInfoName.findByPropertyName(name);
        } catch (IllegalArgumentException e) {
            // Add a warning that the property was not well-known, yet will be provided to the query service anyway ...
            warnings.add(new SQLWarning("Client info property name " + name + 
                                            " is not well known, although it will be provided with all other client info properties" + 
                                            " to the service."));
        }
        this.info.put(name, value);
    }

    /**
     * Replaces all existing info; a null argument leaves the info empty.
     */
    void set(Properties properties, Warnings warnings) {
        // Clear out the data ...
        this.info.clear();
        // and put in the new properties
        if (properties != null) {
            properties.stringPropertyNames().forEach(name -> set(name, properties.getProperty(name), warnings));
        }
    }

	/**
	 * Only non-blank entries prefixed "info." are taken, with the prefix removed, for example
	 * "info.ApplicationName" becomes "ApplicationName". Existing info is kept and matching names
	 * are overwritten.
	 */
	public void setFrom(ConnectionProperties connectionProperties, Warnings warnings) {
		if(connectionProperties == null) return;
		
		connectionProperties.getAllProperties().entrySet().stream()
			.filter(entry -> entry.getKey()!=null && !entry.getKey().trim().isEmpty())
			.filter(entry -> entry.getValue()!=null && !entry.getValue().trim().isEmpty())
			.filter(entry -> entry.getKey().startsWith("info."))
				.forEach(entry -> 
					set(entry.getKey().replaceFirst("info\\.", ""), entry.getValue(), warnings));
	}
}
