/*
 * Holds the settings for calling one data lake Api: the OAuth client properties and base URL fixed
 * at construction, plus a template style and an authentication client id that can be set later.
 */
package com.branerix.dmp.common.datalake.client;

import com.branerix.dmp.common.oauth.client.OAuthClientPropertyConfiguration;

public class ApiOAuthConfiguration
{
    private OAuthClientPropertyConfiguration oAuthConfiguration;
    private String baseUrl;
    private ApiTemplateStyle apiTemplateStyle;

    private String athenticationClientId;

    /**
     * Leaves the template style and the authentication client id null until their setters run.
     */
    public ApiOAuthConfiguration (OAuthClientPropertyConfiguration config, String baseUrl)
    {
        this.oAuthConfiguration = config;
        this.baseUrl = baseUrl;
    }

    public ApiOAuthConfiguration (OAuthClientPropertyConfiguration config, String baseUrl, ApiTemplateStyle apiTemplateStyle)
    {
        this (config, baseUrl);
        this.apiTemplateStyle = apiTemplateStyle;
    }


    public OAuthClientPropertyConfiguration getOAuthConfiguration()
    {
        return oAuthConfiguration;
    }

    public String getBaseUrl() { return baseUrl; }

    public void setApiTemplateStyle (ApiTemplateStyle apiTemplateStyle)
    {
        this.apiTemplateStyle = apiTemplateStyle;
    }

    public ApiTemplateStyle getApiTemplateStyle() { return apiTemplateStyle; }

    public String getAthenticationClientId()
    {
        return athenticationClientId;
    }

    public void setAthenticationClientId (String athenticationClientId)
    {
        this.athenticationClientId = athenticationClientId;
    }
}
