/*
 * Holds, per Api, the connection settings and optional request template overrides that the data
 * lake client uses.
 */
package com.branerix.dmp.common.datalake.client;

import com.branerix.dmp.common.datalake.client.service.RequestTemplate;

import java.util.HashMap;
import java.util.Map;

public class DataLakeClientPropertyConfiguration
{
    private Map<Api, ApiOAuthConfiguration> apiOAuthConfigurations = new HashMap<>();

    private Map<Api, RequestTemplate> templateOverrides = new HashMap<> ();

    public DataLakeClientPropertyConfiguration ()
    {
        super ();
    }

    /**
     * Stores the given map itself rather than copying it.
     */
    public void setApiOAuthConfigurations (final Map<Api, ApiOAuthConfiguration> apiOAuthConfigurations)
    {
        this.apiOAuthConfigurations = apiOAuthConfigurations;
    }

    /**
     * Throws a RuntimeException naming the Api when no configuration was registered for it.
     */
    public ApiOAuthConfiguration getApiOAuthConfiguration (final Api api)
    {
        if (apiOAuthConfigurations.containsKey (api))
        {
            return apiOAuthConfigurations.get (api);
        }

        throw new RuntimeException ("Unsupported api call: " + api.toString());
    }

    public Map<Api, RequestTemplate> getTemplateOverrides()
    {
        return templateOverrides;
    }

    /**
     * Clears and refills the existing map instead of swapping the reference, so a map obtained
     * earlier from getTemplateOverrides sees the new entries; passing null just empties it.
     */
    public void setTemplateOverrides (Map<Api, RequestTemplate> templateOverrides)
    {
        this.templateOverrides.clear();

        if (templateOverrides != null)
        {
            this.templateOverrides.putAll (templateOverrides);
        }
    }
}
