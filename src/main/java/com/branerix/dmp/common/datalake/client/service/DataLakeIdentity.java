package com.branerix.dmp.common.datalake.client.service;

import com.branerix.idl.shaded.org.springframework.util.StringUtils;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * <p>
 * A {@link DataLakeIdentity} represents the current identity on behalf of which
 * Data Lake REST APIs are being accessed.
 * </p>
 * 
 */
// Note: the tenant attribute is required in the identity bag, the user attribute is optional.
public class DataLakeIdentity {
    
    public static final String TENANT_KEY = "tenant";
    public static final String USER_KEY = "user";
    
    private final String tenantId;
    private final Map<String, String> bag;
    
    /**
     * Constructs the {@link DataLakeIdentity}.
     * 
     * @param identityBits - identity components which must contain the {@value #TENANT_KEY} entry
     * 
     * @throws IllegalArgumentException if the tenant identifier is missing or invalid
     */
    public DataLakeIdentity(Map<String, String> identityBits) {
        // A null map throws NullPointerException here, before the tenant check can raise
        // IllegalArgumentException.
        this(identityBits.get(TENANT_KEY), identityBits.get(USER_KEY), identityBits);
    }
    
    /**
     * Convenience constructor to create a {@link DataLakeIdentity} based on a tenant ID only.
     * No additional bits are added. Since only the tenant ID is provided and no user is
     * available no user-based data isolation will be performed against the retrieved Data Lake.
     * Therefore DataSpace lookups may result in data that is outside the bounds of a single
     * user's accessible data.
     */
    public DataLakeIdentity(String tenantId) {
        // The empty map is only read, since the main constructor copies it into its own TreeMap.
        this(tenantId, Collections.emptyMap());
    }
    
    /**
     * Convenience constructor to create a {@link DataLakeIdentity} based on a tenant ID and user.
     * No additional bits are to be added.
     */
    public DataLakeIdentity(String tenantId, String userIdentifier) {
        this(tenantId, userIdentifier, Collections.emptyMap());
    }
        
    /**
     * Convenience constructor to avoid ambiguity when additional bits are provided.
     * Since only the tenant ID is provided and no user is available no user-based
     * data isolation will be performed against the retrieved Data Lake.
     * Therefore DataSpace lookups may result in data that is outside the bounds of a single
     * user's accessible data.
     */
    public DataLakeIdentity(String tenantId, Map<String, String> identityBits) {
        // Passing a null user means any user entry in the given bits is removed, not kept.
        this(tenantId, null, identityBits);
    }

    /**
     * Constructs the {@link DataLakeIdentity}.
     * 
     * @param tenantId the unique identifier of the tenant for the user
     * @param userIdentifier the identifier for the user
     * @param identityBits additional custom bits to be added to the Data Lake identity; any {@value #TENANT_KEY}
     *        or {@value #USER_KEY} entries are replaced by the given identifiers
     *        
     * @throws IllegalArgumentException if tenant identifier is invalid or not provided
     */
    public DataLakeIdentity(String tenantId, String userIdentifier, Map<String, String> identityBits) {
        // Make a mutable copy of the caller's bag
        Map<String, String> bits = new TreeMap<>();
        if (identityBits != null) {
            // The TreeMap keeps the bag sorted by key, so toString output has a stable order for
            // the same entries.
            bits.putAll(identityBits);
        }
        
        // Ensure that tenant is set and valid
        if (!StringUtils.hasText(tenantId)) {
            // Tenant is checked after copying but before anything is stored, so a blank tenant
            // never yields an instance.
            throw new IllegalArgumentException("A tenant identifier must be provided");
        }
        this.tenantId = tenantId;
        
        // Clean up identifiers...  Will overwrite whatever was given
        bits.put(TENANT_KEY, tenantId);
        
        // User is *not* a required component; Any other specified components are allowed though *not* encouraged
        // Add user if specified and valid; Otherwise just remove any provided value
        bits.put(USER_KEY, userIdentifier);
        // Putting the user first and testing afterwards handles null, empty and whitespace-only
        // users in one place; a user supplied only through the bits is always dropped.
        if (!StringUtils.hasText(bits.get(USER_KEY))) {
            bits.remove(USER_KEY);
        }
        
        // Protect against further changes
        bag = Collections.unmodifiableMap(bits);
    }
    
    /**
     * Returns the {@link #TENANT_KEY} value.
     */
    public String getTenant() {
        // Assertions only run with -ea; the constructor already guarantees a non-blank tenant.
        assert StringUtils.hasText(tenantId) : "Tenant is null or blank";
        return tenantId;
    }
    
    /**
     * Returns the {@link #USER_KEY} value if any.
     * 
     * @return may be null.
     */
    public String getUser() {
        return bag.get(USER_KEY);
    }
    
    /**
     * Returns all user attributes including the required value for {@value #TENANT_KEY}.
     * 
     */
    public Map<String, String> getAllIdentityComponents() {
        // The returned map is unmodifiable; callers that try to change it get
        // UnsupportedOperationException.
        return bag;
    }
    
    @Override
    public String toString() {
        return String.format("%s %s", this.getClass().getSimpleName(), bag);
    }
}
