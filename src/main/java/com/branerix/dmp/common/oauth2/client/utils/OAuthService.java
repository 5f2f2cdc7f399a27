/*
 * Builds an Authorization header value from OAuth2 access data, fetching new data only once the
 * stored expiry time has passed. Because expirationTime starts at 0, the first call always loads.
 */
package com.branerix.dmp.common.oauth2.client.utils;

import com.branerix.dmp.common.oauth2.client.model.OAuthAccessData;
import com.branerix.dmp.common.oauth2.client.model.OAuthAuthorizationException;

public class OAuthService {

  private OAuthAuthorization authorization;
  private OAuthAccessData accessData;
  private long expirationTime = 0;

  public OAuthService(OAuthAuthorization authorization) {
    this.authorization = authorization;
  }

  public String getAuthorizationHeaderValue() throws OAuthAuthorizationException {
    // Reload access data if it's already expired.
    if (expirationTime < System.currentTimeMillis()) {
      loadAccessData();
    }

    // A token type "Bearer" gives "Bearer " followed by the access token.
    return accessData.getTokenType() + " " + accessData.getAccessToken();
  }

  private void loadAccessData() throws OAuthAuthorizationException {
    // The clock is read before the request, so expiry counts from its start; expiresIn 3600 adds
    // 3,600,000 ms.
    long time = System.currentTimeMillis();
    accessData = authorization.retrieveAccessData();
    expirationTime = time + accessData.getExpiresIn() * 1000;
  }

}
