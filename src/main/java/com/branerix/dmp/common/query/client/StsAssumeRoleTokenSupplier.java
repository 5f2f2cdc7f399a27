package com.branerix.dmp.common.query.client;

import com.branerix.dmp.common.query.client.transpilerservice.TranspilerService;
import com.branerix.dmp.common.query.client.transpilerservice.TranspilerServiceClientBuilder;
import com.branerix.dmp.common.query.client.transpilerservice.model.GetTokenRequest;
import com.branerix.dmp.common.query.client.transpilerservice.model.GetTokenResult;
import com.branerix.idl.shaded.com.amazonaws.SdkClientException;
import com.branerix.idl.shaded.com.amazonaws.auth.STSAssumeRoleSessionCredentialsProvider;
import com.branerix.idl.shaded.com.amazonaws.opensdk.config.ConnectionConfiguration;
import com.branerix.idl.shaded.com.amazonaws.opensdk.config.TimeoutConfiguration;
import com.branerix.idl.shaded.com.amazonaws.opensdk.retry.RetryPolicyBuilder;
import com.branerix.idl.shaded.com.amazonaws.retry.PredefinedRetryPolicies;
import com.branerix.idl.shaded.com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.branerix.idl.shaded.com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;
import com.branerix.idl.shaded.com.amazonaws.services.securitytoken.model.GetCallerIdentityRequest;
import com.branerix.idl.shaded.com.amazonaws.services.securitytoken.model.GetCallerIdentityResult;
import com.branerix.idl.shaded.javax.ws.rs.core.Response;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * Gets a token from the transpiler using an AWS STS AssumeRole session as the token credential.
 *
 * <p>
 * By default we use a session name of "dmp-common-query-client". To override that use the alternate
 * constructor that allows you to supply a session name.
 */
public class StsAssumeRoleTokenSupplier implements AuthorizationTokenSupplier {
	private static final String DEFAULT_SESSION_NAME = "dmp-common-query-client";
	private static final Logger LOG = LoggerFactory.getLogger(StsAssumeRoleTokenSupplier.class);

	/**
	 * Static, so the STS client and fallback region are shared by every instance in the JVM. The
	 * first client built wins.
	 */
	private static final AtomicReference<AWSSecurityTokenService> sts = new AtomicReference<>();
	private static final AtomicReference<String> fallbackRegion = new AtomicReference<>();

	private final URI baseUrl;
	private final String tenant;
	private final String principal;
	private final TranspilerService client;

	/**
	 * Create an instance that uses STS assume role to get tokens via the transpiler service.
	 * <p>
	 * Uses a default session name of "dmp-common-query-client"
	 *
	 * @param baseUrl The base url
	 * @param roleArn The ARN of the role to assume
	 * @param tenant The IDL tenant
	 * @param principal The IDL principal
	 */
	public StsAssumeRoleTokenSupplier(final URI baseUrl, final String roleArn, final String tenant, final String principal) {
		this(baseUrl, Optional.empty(), roleArn, tenant, principal, DEFAULT_SESSION_NAME);
	}

	/**
	 * Create an instance that uses STS assume role to get tokens via the transpiler service.
	 * <p>
	 * Uses a default session name of "dmp-common-query-client"
	 *
	 * @param baseUrl The base url
	 * @param region optional region override
	 * @param roleArn The ARN of the role to assume
	 * @param tenant The IDL tenant
	 * @param principal The IDL principal
	 */
	public StsAssumeRoleTokenSupplier(final URI baseUrl, final Optional<String> region, final String roleArn, final String tenant, final String principal) {
		this(baseUrl, region, roleArn, tenant, principal, DEFAULT_SESSION_NAME);
	}

	/**
	 * Create an instance that uses STS assume role to get tokens via the transpiler service.
	 *
	 * @param baseUrl The base url
	 * @param region optional region override
	 * @param roleArn The ARN of the role to assume
	 * @param tenant The IDL tenant
	 * @param principal The IDL principal
	 * @param sessionName The alternate session name to use with the STS assume role call.
	 */
	public StsAssumeRoleTokenSupplier(final URI baseUrl, final Optional<String> region, final String roleArn, final String tenant, final String principal, final String sessionName) {
		this.baseUrl = Objects.requireNonNull(baseUrl);
		// A null region is treated as no override.
		final Optional<String> tmpRegion = (region == null) ? Optional.empty() : region;
		this.tenant = Objects.requireNonNull(tenant);
		this.principal = Objects.requireNonNull(principal);
		LOG.info(
			"Using {}{} with {} for identity {}/{}",
			baseUrl,
			tmpRegion.map(r -> (" (region override " + r + ")")).orElse(""),
			roleArn,
			tenant,
			principal);

		// Only the first supplied region is kept as the fallback for the shared STS client.
		tmpRegion.ifPresent(StsAssumeRoleTokenSupplier::setFallbackRegion);
		// updateAndGet may run this function more than once under contention and build extra
		// clients, but only one is stored.
		AWSSecurityTokenService stsClient = sts.updateAndGet(stsService -> {
			if (stsService == null) {
				try {
					stsService = AWSSecurityTokenServiceClientBuilder.defaultClient();
				} catch (final SdkClientException ex) {
					// The fallback is used only when the default client cannot be built. It is the
					// first region any instance supplied, which may differ from this instance's
					// region.
					if (getFallbackRegion() == null) {
						if (ex.getMessage().contains("Unable to find a region")) {
							throw new SdkClientException("You must either provide a region override or have a default region "
								+ "configured in your AWS profile.", ex);
						}
						throw ex;
					}
					// Fall back to the supplied region.
					stsService = AWSSecurityTokenServiceClientBuilder.standard()
						.withRegion(fallbackRegion.get())
						.build();
				}
			}
			return stsService;
		});

		// Just so we can log it for reference.
		final GetCallerIdentityResult whoami = stsClient.getCallerIdentity(new GetCallerIdentityRequest());
		LOG.info("origin identity is {}", whoami.getArn());

		// Assumes roleArn through the shared STS client to sign transpiler calls.
		final STSAssumeRoleSessionCredentialsProvider credentialsProvider =
			new STSAssumeRoleSessionCredentialsProvider.Builder(roleArn, sessionName)
				.withStsClient(stsClient)
				.build();

		// Request and socket time out after 2 minutes and a whole call after 1 hour. Only HTTP 500
		// responses are retried.
		final TranspilerServiceClientBuilder builder = TranspilerService.builder()
			.connectionConfiguration(new ConnectionConfiguration()
				.maxConnections(5)
				.connectionMaxIdleMillis(1000L)
			)
			.timeoutConfiguration(new TimeoutConfiguration()
				.httpRequestTimeout(120_000)
				.totalExecutionTimeout(3_600_000)
				.socketTimeout(120_000)
			)
			.iamCredentials(credentialsProvider)
			.retryPolicy(RetryPolicyBuilder.standard()
				.retryOnStatusCodes(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode())
				.backoffStrategy(PredefinedRetryPolicies.DEFAULT_BACKOFF_STRATEGY_V2)
				.build()
			)
			.endpoint(baseUrl.toString());

		// The region override applies only to this instance's transpiler client, not to the shared
		// STS client.
		tmpRegion.ifPresent(builder::setIamRegion);
		this.client = builder.build();
	}

	@Override
	public AuthorizationToken get(final Marker marker, final CredentialsContext context) {
		final GetTokenRequest request = new GetTokenRequest();
		request
			.tenantId(tenant)
			.principalId(principal);
		LOG.debug(marker, "token request: {}", request);

		final GetTokenResult result = client.getToken(request);
		LOG.debug(marker, "token result received, error: {}", result.getError());

		// Any reported error fails the call, even if a token is also present.
		if (result.getError() != null) {
			throw new QueryClientAuthenticationException("Authentication failed with " + result.getError());
		}

		// The token's base URL is always this supplier's baseUrl. TokenAuthenticatingClient adds a
		// trailing slash if missing.
		return new AuthorizationToken(result.getAuthToken(), baseUrl.toString());
	}

	private static void setFallbackRegion(final String newRegion) {
		// Only the first region is kept. Later ones are logged and dropped.
		if (!fallbackRegion.compareAndSet(null, newRegion)) {
			LOG.warn("call to setRegion ignored.");
		}
	}

	public static String getFallbackRegion() {
		return fallbackRegion.get();
	}

	/**
	 * Clears the shared STS client and fallback region.
	 */
	static void reset() {
		// After this, the next constructor builds a new STS client and may set a new fallback
		// region.
		sts.set(null);
		fallbackRegion.set(null);
	}
}
