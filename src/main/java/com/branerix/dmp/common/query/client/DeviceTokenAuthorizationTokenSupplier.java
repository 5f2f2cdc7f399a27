/*
 * Obtains an authorization token by exchanging stored device tokens for a contractor token at the
 * query service. get walks the tokens held by the DeviceTokenAccessor and calls getContractorToken
 * for each. A token the server rejects is deleted, and the first accepted one ends the search.
 * When none is accepted, getDeviceToken asks the server for a new device token, which is stored
 * before a DeviceNotAuthorizedException carrying its id is thrown. Both kinds of request go
 * through buildRequest and share the tenant, user and Base64-encoded device info fixed at
 * construction.
 */
package com.branerix.dmp.common.query.client;

import com.branerix.dmp.common.oauth.client.AuthenticationClientManager;
import com.branerix.dmp.common.oauth.client.OAuthClient;
import com.branerix.dmp.common.oauth.client.OAuthRequest;
import com.branerix.dmp.common.oauth.client.OAuthRequestTemplate;
import com.branerix.dmp.common.query.client.encryption.Base64EncryptionManager;
import com.branerix.dmp.common.query.client.token.device.Api;
import com.branerix.dmp.common.query.client.token.device.DeviceInfoProvider;
import com.branerix.dmp.common.query.client.token.device.DeviceNotAuthorizedException;
import com.branerix.dmp.common.query.client.token.device.DeviceTokenAccessor;
import com.branerix.dmp.common.query.client.token.device.ForbiddenMessage;
import com.branerix.dmp.common.query.client.token.device.ForbiddenReason;
import com.branerix.dmp.common.query.client.token.device.HeaderTokens;
import com.branerix.idl.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.branerix.idl.shaded.javax.ws.rs.core.Response;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * Authenticates against a query service using device authentication.
 * 
 * <p>Stored device tokens are exchanged for a contractor token. If none of them is accepted, a new
 * device token is requested and stored, and a {@link DeviceNotAuthorizedException} is thrown until the
 * device has been approved.</p>
 */
public class DeviceTokenAuthorizationTokenSupplier  implements AuthorizationTokenSupplier {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private final QueryClientConfiguration config;
    /**
     * OAuth client used for both the device-token request and the contractor-token request.
     */
    private final OAuthClient deviceTokenClient;
    private final DeviceTokenAccessor deviceTokenAccessor;
    private final ObjectMapper objectMapper;
    private final Base64EncryptionManager base64;
    private final URI baseUrl;
    private final String tenant;
    private final String user;
    /**
     * Device info encoded once at construction and sent as a header value with every request.
     */
    private final String base64DeviceInfo;

    public DeviceTokenAuthorizationTokenSupplier(QueryClientConfiguration config, AuthenticationClientManager authenticationClientManager, DeviceTokenAccessor deviceTokenAccessor, DeviceInfoProvider deviceInfoProvider, ObjectMapper objectMapper, URI baseUrl, String tenant, String user) {
        this.config = Objects.requireNonNull(config);
        this.deviceTokenAccessor = Objects.requireNonNull(deviceTokenAccessor);
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.base64 = new Base64EncryptionManager(this.objectMapper);
        // baseUrl is not null-checked here, but buildRequest dereferences it, so it must be set
        // before get is called.
        this.baseUrl = baseUrl;
        this.tenant = tenant;
        this.user = user;
        this.base64DeviceInfo = base64.encrypt(deviceInfoProvider.getDeviceInfo());
        Map<String, String> decodedDeviceInfo = base64.decrypt(base64DeviceInfo, Map.class);
        // The manager's metrics flag holds the configured value only while the client is fetched,
        // then is restored so other users of the shared manager keep their setting.
        boolean oauthMetricsEnabled = authenticationClientManager.isMetricsEnabled();
        authenticationClientManager.setMetricsEnabled(config.isOauthMetricsEnabled());
        this.deviceTokenClient = authenticationClientManager.getClient(config.getOauthClientId(DeviceTokenAuthorizationTokenSupplier.class));
        authenticationClientManager.setMetricsEnabled(oauthMetricsEnabled);
    }

    @Override
    public AuthorizationToken get(Marker marker, CredentialsContext context) {
        log.info(marker, "Requesting contractor token from device token authorization.");

        // Each entry maps a device token id to its encrypted token; an empty map goes straight to
        // requesting a new device token.
        Map<String, String> deviceTokens = deviceTokenAccessor.getDeviceTokens();
        for(Map.Entry<String, String> deviceToken : deviceTokens.entrySet()) {
            // A null result means the server rejected this token for good. A pending approval or
            // any unexpected reply is thrown from getContractorToken, which ends the loop with the
            // token still stored.
            AuthorizationToken contractorToken = getContractorToken(marker, deviceToken.getKey(), deviceToken.getValue());
            if(contractorToken != null) {
                return contractorToken;
            }
            // if we get here, the device token should be deleted since it's invalid
            deviceTokenAccessor.deleteDeviceToken(deviceToken.getKey());
        }

        TokenPair token = getDeviceToken(marker);
        // after the call to gettoken, we should have a deviceToken created on the server.  make sure to store it
        deviceTokenAccessor.storeDeviceToken(token.getTokenId(), token.getToken());
        throw new DeviceNotAuthorizedException(token.getTokenId()); // it is expected that we fail authentication the first time out
    }

    private TokenPair getDeviceToken(Marker marker) {
        // No device token header is set here, unlike in getContractorToken, since this call asks
        // the server to issue one.
        HeaderTokens headerTokens = new HeaderTokens().withTenantId(tenant).withUserId(user).withDeviceInfo(base64DeviceInfo);
        OAuthRequest request = buildRequest(Api.GET_DEVICE_TOKEN, headerTokens);
        // Any status outside the 2xx family counts as failure, and the response body is not
        // inspected.
        Response response = deviceTokenClient.makeRequestAndWaitForResponse(marker, request, "GET", null, null);
        if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
            String tokenId;
            String token;
            try {
                // Both header values arrive URL-encoded and are decoded as UTF-8; for example a
                // header value of "a%2Bb" becomes "a+b".
                tokenId = URLDecoder.decode(response.getHeaderString(HeaderTokens.Key.DEVICE_TOKEN_ID.getHeaderKey()), StandardCharsets.UTF_8.name());
                token = URLDecoder.decode(response.getHeaderString(HeaderTokens.Key.ENCRYPTED_DEVICE_TOKEN.getHeaderKey()), StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException ex) {
                throw new UncheckedIOException(ex);
            }
            log.info(marker, "Device token authentication successful.  tenant={}, baseUrl={}"
                    , StringTool.escapeForLogging(tenant)
                    , StringTool.escapeForLogging(String.valueOf(baseUrl))
            );
            return new TokenPair(tokenId, token);
        } else {
            throw new RuntimeException("Failed to obtain a device token.");
        }
    }

    /**
     * Returns the contractor token on success. Returns null when the server rejected the device
     * token, so the caller deletes it. Throws when the device is still awaiting approval or the
     * server answered unexpectedly.
     */
    private AuthorizationToken getContractorToken(Marker marker, String tokenId, String encryptedToken) {
        HeaderTokens headerTokens = new HeaderTokens().withTenantId(tenant).withUserId(user).withDeviceInfo(base64DeviceInfo).withDeviceToken(encryptedToken);
        OAuthRequest request = buildRequest(Api.GET_CONTRACTOR_TOKEN, headerTokens);        
        Response response = deviceTokenClient.makeRequestAndWaitForResponse(marker, request, "GET", null, null);
        if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
            // The local baseUrl shadows the field, so both the token and the log carry the base
            // URL sent back by the server, not the one used for the request.
            String token = response.getHeaderString(config.getAuthTokenHeader());
            String baseUrl = response.getHeaderString(config.getBaseUrlHeader());
            log.info(marker, "Device token authentication successful.  tenant={}, baseUrl={}"
                    , StringTool.escapeForLogging(tenant)
                    , StringTool.escapeForLogging(String.valueOf(baseUrl))
            );
            return new AuthorizationToken(token, baseUrl);
        } else if(response.getStatusInfo().getStatusCode() == Response.Status.FORBIDDEN.getStatusCode()){
            ForbiddenMessage forbiddenMessage;
            try {
                forbiddenMessage = objectMapper.readValue(response.readEntity(String.class), ForbiddenMessage.class);
            } catch(IOException e) {
                throw new RuntimeException("Failed to parse response from the server.");
            }

            // Reasons are matched by substring, so order matters. A reason of
            // "PENDING_APPROVAL_EXPIRED" also contains "PENDING_APPROVAL" and must reach its own
            // branch first; otherwise the token would be kept and an exception thrown instead of
            // null being returned. A missing reason is treated as a rejection.
            if(forbiddenMessage.getReason() == null) {
                return null;
            } else if(forbiddenMessage.getReason().contains(ForbiddenReason.INVALIDATED.name())) {
                return null; // if our token is invalidated, return null here so the cached token will be removed, then DeviceNotAuthorizedException will be thrown after getDeviceToken
            } else if(forbiddenMessage.getReason().contains(ForbiddenReason.PENDING_APPROVAL_EXPIRED.name())) {
                return null; // return null here so the cached token will be removed, then DeviceNotAuthorizedException will be thrown after getDeviceToken
            } else if(forbiddenMessage.getReason().contains(ForbiddenReason.PENDING_APPROVAL_BLOCKED.name())) {
                return null; // return null here so the cached token will be removed, then DeviceNotAuthorizedException will be thrown after getDeviceToken
            } else if(forbiddenMessage.getReason().contains(ForbiddenReason.EXPIRED.name())) {
                return null; // if our token is expired, return null here so the cached token will be removed, then DeviceNotAuthorizedException will be thrown after getDeviceToken
            } else if(forbiddenMessage.getReason().contains(ForbiddenReason.BLOCKED.name())) {
                return null;
            } else if(forbiddenMessage.getReason().contains(ForbiddenReason.PENDING_APPROVAL.name())) {
                // Approval is still pending, so the token stays stored and the caller learns its
                // id; no new device token is requested.
                throw new DeviceNotAuthorizedException(tokenId);
            } else if(forbiddenMessage.getReason().contains("The device token is invalid!")) {
                return null; // if our token is invalid, return null here so the cached token will be removed, then DeviceNotAuthorizedException will be thrown after getDeviceToken
            } else { // any other Forbidden reason
                throw new RuntimeException(forbiddenMessage.getReason());
            }
        } else {
            // Any status other than 2xx or 403 is logged with its status code, reason phrase and
            // escaped body, then thrown with the same text.
            StringBuilder sb = new StringBuilder();
            sb.append("Failed to communicate with the server. ");
            sb.append("Status code: ").append(response.getStatusInfo().getStatusCode()).append(". ");
            sb.append("Reason phrase: '").append(response.getStatusInfo().getReasonPhrase()).append("'. ");
            sb.append("Response from server: '").append(StringTool.escapeForLogging(response.readEntity(String.class))).append("'.");
            String message = sb.toString();
            log.error(marker, message);
            throw new RuntimeException(message);
        }
    }

    private OAuthRequest buildRequest(Api api, HeaderTokens headerTokens) {
        // The API's template gets its base from baseUrl, so the same request layout works against
        // any server root.
        OAuthRequestTemplate template = api.getTemplate().withBase(baseUrl.toString());
        OAuthRequest.Builder requestBuilder = template.buildRequest();
        // Each parameter collected by HeaderTokens fills its matching placeholder in the template
        // as given, without further encoding.
        for(Map.Entry<HeaderTokens.Key, String> parameter : headerTokens.getParameters()) {
            requestBuilder.addUnencodedPlaceHolderValue(parameter.getKey().getPlaceholderKey(), parameter.getValue());
        }
        return requestBuilder.get();
    }

    /**
     * Pairs a device token id, used as the storage key and the exception payload, with the
     * encrypted token sent on later contractor-token requests.
     */
    private final class TokenPair {
        private final String tokenId;
        private final String token;

        public TokenPair(String tokenId, String token) {
            this.tokenId = tokenId;
            this.token = token;
        }

        public String getTokenId() {
            return tokenId;
        }

        public String getToken() {
            return token;
        }
    }
}
