package com.branerix.dmp.common.oauth.client;

import com.branerix.idl.shaded.io.micrometer.core.instrument.MeterRegistry;
import com.branerix.idl.shaded.io.micrometer.core.instrument.Tag;
import com.branerix.idl.shaded.io.micrometer.core.instrument.Tags;
import com.branerix.idl.shaded.io.micrometer.core.instrument.Timer;
import com.branerix.idl.shaded.javax.ws.rs.client.Entity;
import com.branerix.idl.shaded.javax.ws.rs.core.Response;

import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * A decorator for an {@link OAuthClient} that meters calls for telemetry and reporting into a MeterRegistry object.
 */
public class MeteringOAuthClient implements OAuthClient {

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final int DEFAULT_URI_PATH_CARDINALITY_CUT_OFF = 25;
    private static final Map<Response.Status.Family, String> JAXRS_FAMILY_TO_OUTCOME = new HashMap<>();
    
    private final OAuthClient delegate;
    private final MeterRegistry metrics;
    private int uriPathCardinalityCutOff = DEFAULT_URI_PATH_CARDINALITY_CUT_OFF;
    
    private final ConcurrentMap<String, String> uriPaths = new ConcurrentHashMap<>();
    
    private volatile boolean metricsHalted = false;

    static {
        // maps JAX-RS status families to the outcome tag values
        JAXRS_FAMILY_TO_OUTCOME.put(Response.Status.Family.INFORMATIONAL, "INFORMATIONAL");
        JAXRS_FAMILY_TO_OUTCOME.put(Response.Status.Family.SUCCESSFUL, "SUCCESS");
        JAXRS_FAMILY_TO_OUTCOME.put(Response.Status.Family.REDIRECTION, "REDIRECTION");
        JAXRS_FAMILY_TO_OUTCOME.put(Response.Status.Family.CLIENT_ERROR, "CLIENT_ERROR");
        JAXRS_FAMILY_TO_OUTCOME.put(Response.Status.Family.SERVER_ERROR, "SERVER_ERROR");
        JAXRS_FAMILY_TO_OUTCOME.put(Response.Status.Family.OTHER, "UNKNOWN");
    }
    
    /**
     * Constructor.
     *
     * @param delegate the client to delegate to
     * @param metrics the metrics registry to meter calls made on
     */
    public MeteringOAuthClient(OAuthClient delegate, MeterRegistry metrics) {
        this.delegate = Objects.requireNonNull(delegate);
        this.metrics = Objects.requireNonNull(metrics);
    }
    
    @Override
    public String[] getIds() {
        // Returns no ids, so this wrapper must not be registered in AuthenticationClientManager.
        return new String[] {};
    }

    @Override
    public void setTimeout(Duration timeout) {
        delegate.setTimeout(timeout);
    }

    /**
     * Control the number of different paths that are tracked. Without changing this
     * value metrics will stop being produced once the number of unique paths observed goes beyond the default of
     * {@value #DEFAULT_URI_PATH_CARDINALITY_CUT_OFF} unique paths.
     * 
     * @param cardinalityCutOff
     *          the number of different paths to track before turning metrics off
     */
    public void setUriPathCardinalityCutOff(int cardinalityCutOff) {
        this.uriPathCardinalityCutOff = cardinalityCutOff;
    }

    public int getUriPathCardinalityCutOff() {
        return uriPathCardinalityCutOff;
    }
    
    /**
     * Whether metrics collection was halted because the number of unique URI paths
     * seen exceeded the cardinality cut off.
     *
     * @return true if metrics collection has been halted
     */
    public boolean isMetricsHalted() {
        return metricsHalted;
    }

    @Override
    public Response makeRequestAndWaitForResponse(Marker requestContext, URL url, String method, Map<String, String> extraHeaders, Entity<?> entity, OAuthClientPropertyConfiguration properties) {
        // extract the URI template and the entity carried along with it; the former is a metrics dimension, the
        // latter is passed on to the delegate
        String clientName;
        String uri;
        if (entity != null && entity.getEntity() instanceof MeteringCombinedEntity) {
            MeteringCombinedEntity combined = (MeteringCombinedEntity) entity.getEntity();
            URI template = combined.getTemplate();
            clientName = template.getHost();
            // Matching path based on URI Template, we need to replace %7b with { and %7d with }, so we can group all the paths which have the same uri pattern
            uri = template.getPath().replaceAll("%7b", "{").replaceAll("%7d", "}"); // Need to unescape the HTTP encoded braces in hard-coded URI paths
            // The real entity is unwrapped so the delegate never sees the metering wrapper.
            entity = combined.getEntity();
        } else {
            clientName = url.getHost();
            uri = url.getPath();
        }
        
        if (metricsHalted == false) {
            // The check and update are not atomic, so concurrent calls may overshoot the cut off
            // slightly.
            uriPaths.computeIfAbsent(uri, u -> clientName);
            // Halting is permanent for this instance; later calls never resume metrics.
            metricsHalted = uriPaths.size() > getUriPathCardinalityCutOff();
            if (metricsHalted) {
                LOG.warn(requestContext, "Halting metrics collection due to high URI path cardinality.  Limit is {}.  URI paths seen: {}.  This instance: {}", getUriPathCardinalityCutOff(), uriPaths, this);
            }
        }
        // when metrics collection has been halted, stop metrics collection
        Timer.Sample time = metricsHalted ? null : Timer.start(metrics);
        Response response = delegate.makeRequestAndWaitForResponse(requestContext, url, method, extraHeaders, entity, properties);
        
        // can be null when metrics filings are halted
        if (time != null) {
            // A null response here would throw NullPointerException.
            String outcome = JAXRS_FAMILY_TO_OUTCOME.get(response.getStatusInfo().getFamily());
            Tags tags = Tags.of(
                Tag.of("clientName", clientName), 
                Tag.of("uri", uri), 
                Tag.of("method", method),
                Tag.of("outcome", outcome), 
                Tag.of("status", String.valueOf(response.getStatus()))
            );
            Timer timer = Timer.builder("http.oauth.requests")
                .tags(tags)
                // always provide a histogram of the request's timings
                .publishPercentileHistogram()
                .register(metrics);
            time.stop(timer);
        }

        return response;
    }

}
