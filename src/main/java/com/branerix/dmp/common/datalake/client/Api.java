/*
 * Catalogs the data lake and data catalog HTTP endpoints the client can call, with each constant
 * holding one prebuilt OAuthRequestTemplate per ApiTemplateStyle. Each constant is built through
 * ApiBuilder: addIonApi and addGrid each pass a fresh template to a setup function. That function
 * appends path pieces, query strings with {placeholder} tokens and, for GRID, an X-TenantId header
 * carrying a {tenantId} token. Callers pick a constant, directly or through findByName, and ask
 * getTemplate for the style their connection uses.
 */
package com.branerix.dmp.common.datalake.client;

import com.branerix.dmp.common.oauth.client.OAuthRequestTemplate;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public enum Api
{
    /**
     * Every constant registers both styles; the GRID variant starts at the service name without
     * the ION API prefix segment and adds the tenant header instead.
     */
    DESCRIBE(build()
        .addIonApi ((template) -> template.addAdditionalComponent ("IONSERVICES/datacatalog/")
                                          .addAdditionalComponent ("v1/document/json/{entityName}/schema"))
        .addGrid   ((template) -> template.addAdditionalComponent ("datacatalog/")
                                       .addAdditionalComponent ("v1/document/json/{entityName}/schema")
                                       .addHeader              ("X-TenantId", "{tenantId}"))
    ),

    LIST( build()
        .addIonApi ((template) -> template.addAdditionalComponent ("IONSERVICES/datalakeapi/")
                                       .addAdditionalComponent ("v1/payloads/list")
                                       .addAdditionalComponent ("?filter={filter}&sort={sort}"))
        .addGrid   ((template) -> template.addAdditionalComponent ("datalakeapi/")
                                       .addAdditionalComponent ("v1/payloads/list")
                                       .addAdditionalComponent ("?filter={filter}&sort={sort}")
                                       .addHeader              ("X-TenantId", "{tenantId}"))),

    LIST_TABLES( build()
        .addIonApi ((template) -> template.addAdditionalComponent ("IONSERVICES/datacatalog/")
                                          .addAdditionalComponent ("v1/document/list")
                                          .addAdditionalComponent ("?type={type}"))
        .addGrid   ((template) -> template.addAdditionalComponent ("datacatalog/")
                                          .addAdditionalComponent ("v1/document/list")
                                          .addAdditionalComponent ("?type={type}")
                                          .addHeader              ("X-TenantId", "{tenantId}"))
    ),

    PING( build()
        .addIonApi ((template) -> template.addAdditionalComponent ("IONSERVICES/datalakeapi/")
                                          .addAdditionalComponent ("v1/status/ping"))
        .addGrid   (template -> template.addAdditionalComponent ("datalakeapi/")
                                        .addAdditionalComponent ("v1/status/ping")
                                        .addHeader              ("X-TenantId", "{tenantId}"))
    ),

    PING_DATACATALOG( build()
        .addIonApi ((template) -> template.addAdditionalComponent ("IONSERVICES/datacatalog/")
                                          .addAdditionalComponent ("/ping"))
        .addGrid   (template -> template.addAdditionalComponent ("datacatalog/")
                                        .addAdditionalComponent ("/ping")
                                        .addHeader              ("X-TenantId", "{tenantId}"))
    ),

    STREAM( build()
        .addIonApi ((template) -> template.addAdditionalComponent ("IONSERVICES/datalakeapi/")
                                          .addAdditionalComponent ("v1/payloads/streambyfilter")
                                          .addAdditionalComponent ("?filter={filter}&sort={sort}"))
        .addGrid   ((template) -> template.addAdditionalComponent ("datalakeapi/")
                                       .addAdditionalComponent ("v1/payloads/streambyfilter")
                                       .addAdditionalComponent ("?filter={filter}&sort={sort}")
                                       .addHeader              ("X-TenantId", "{tenantId}"))),

    LOCALE_SELECTIONS(build()
        .addIonApi ((template) -> template.addAdditionalComponent ("IONSERVICES/datacatalog/")
                                          .addAdditionalComponent ("v1/locale/selection"))
        .addGrid   ((template) -> template.addAdditionalComponent ("datacatalog/")
                                          .addAdditionalComponent ("v1/locale/selection")
                                          .addHeader              ("X-TenantId", "{tenantId}"))
    ),

    MARKCORRUPT( build()
        .addIonApi ((template) -> template.addAdditionalComponent ("IONSERVICES/datalakeapi/")
                                          .addAdditionalComponent ("v1/payloads/markcorrupt")
                                          .addAdditionalComponent ("?datalakeId={datalakeId}&corrupt={corrupt}"))
        .addGrid   ((template) -> template.addAdditionalComponent ("datalakeapi/")
                                          .addAdditionalComponent ("v1/payloads/markcorrupt")
                                          .addHeader              ("X-TenantId", "{tenantId}"))),

    /**
     * The ION API path goes under DATASERVICES, not IONSERVICES, unlike every other constant.
     */
    PURGEBYIDS( build()
        .addIonApi ((template) -> template.addAdditionalComponent ("DATASERVICES/datalakeapi/")
                                          .addAdditionalComponent ("v1/purge/ids")
                                          .addAdditionalComponent ("?id={id}"))
        .addGrid   ((template) -> template.addAdditionalComponent ("datalakeapi/")
                                          .addAdditionalComponent ("v1/purge/ids")
                                          .addAdditionalComponent ("?id={id}")
                                          .addHeader              ("X-TenantId", "{tenantId}"))
    );

    /**
     * Filled once from the builder; a style with no entry here makes getTemplate throw.
     */
    private final Map<ApiTemplateStyle, OAuthRequestTemplate> templates;

    /**
     * Takes the builder's map itself rather than a copy, which is why each constant calls build()
     * for a builder of its own.
     */
    Api (ApiBuilder builder)
    {
        templates = builder.templates;
    }

    /**
     * Hands out a new OAuthRequestTemplate constructed from the stored one rather than the stored
     * instance, and throws UnsupportedOperationException naming the constant and style when that
     * style was never registered.
     */
    public OAuthRequestTemplate getTemplate (ApiTemplateStyle style)
    {
        if (templates.containsKey (style))
        {
            return new OAuthRequestTemplate (templates.get (style));
        }

        throw new UnsupportedOperationException ("No request template for " + this + " and " + style);
    }

    /**
     * Scans the constants in declaration order and returns the first match; a name matching none,
     * including null because equalsIgnoreCase returns false for null, ends in
     * IllegalArgumentException.
     */
    public static Api findByName (String name)
    {

        for (Api option : values())
        {
            if (matches (option, name))
            {
                return option;
            }
        }

        throw new IllegalArgumentException ("No known " + Api.class.getSimpleName() + " with name " + name);
    }

    /**
     * Accepts three spellings, all case-insensitive: the constant name, the name with underscores
     * turned to hyphens, and the name with underscores removed; for PING_DATACATALOG,
     * "ping_datacatalog", "Ping-DataCatalog" and "pingdatacatalog" all match.
     */
    private static boolean matches (Api option, String name)
    {
        return option.name().equalsIgnoreCase (name) ||
            option.name().replace ('_', '-').equalsIgnoreCase (name) ||
            option.name().replaceAll ("_", "").equalsIgnoreCase (name);
    }

    /**
     * Returns a new builder on each call, so no two constants share a template map.
     */
    private static ApiBuilder build()
    {
        return new ApiBuilder();
    }

    /**
     * Collects one template per style before the enum constructor takes its map.
     */
    private static class ApiBuilder
    {
        private Map<ApiTemplateStyle, OAuthRequestTemplate> templates = new HashMap<> ();

        /**
         * Registering the same style twice keeps only the later template.
         */
        ApiBuilder template (ApiTemplateStyle style, OAuthRequestTemplate template)
        {
            templates.put (style, template);
            return this;
        }

        /**
         * Starts from an empty template and stores whatever the setup function returns under GRID,
         * so the function may return the template it was given or a different one.
         */
        ApiBuilder addGrid (Function<OAuthRequestTemplate, OAuthRequestTemplate> templateSetup)
        {
            return template (ApiTemplateStyle.GRID, templateSetup.apply (new OAuthRequestTemplate()));
        }

        /**
         * Same as addGrid, but stores the result under IONAPI.
         */
        ApiBuilder addIonApi (Function<OAuthRequestTemplate, OAuthRequestTemplate> templateSetup)
        {
            return template (ApiTemplateStyle.IONAPI, templateSetup.apply (new OAuthRequestTemplate()));
        }
    }
}
