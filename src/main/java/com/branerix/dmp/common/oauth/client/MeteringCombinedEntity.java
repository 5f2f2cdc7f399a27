package com.branerix.dmp.common.oauth.client;

import com.branerix.idl.shaded.javax.ws.rs.client.Entity;

import java.net.URI;

/**
 * Pairs a request entity with the URI template of the call, so that metering can tag
 * requests by the template rather than by the expanded URL.
 * 
 * @see MeteringUriTemplateCapture
 * @see MeteringOAuthClient
 */
class MeteringCombinedEntity {

    private final Entity<?> entity;
    private final URI template;

    /**
     * The template keeps placeholder braces so calls sharing a template share one metric series.
     */
    MeteringCombinedEntity(Entity<?> entity, URI template) {
        this.entity = entity;
        this.template = template;
    }

    public URI getTemplate() {
        return template;
    }

    public Entity<?> getEntity() {
        return entity;
    }
}
