/*
 * A String map that also stores a token, tenant and base URL under fixed keys, alongside any other
 * entries. hasToken requires text in both token and base URL; the tenant is not checked.
 */
package com.branerix.dmp.common.query.client;

import com.branerix.dmp.common.lang.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class CredentialsContext extends HashMap<String, String> implements Map<String, String> {

  private static final long serialVersionUID = 1L;

  private static final String TENANT_KEY = "tenant";

  private static final String TOKEN_KEY = "token";

  private static final String BASE_URL_KEY = "baseUrl";

  public boolean hasToken() {
    return StringUtils.hasText(getToken()) && StringUtils.hasText(getBaseUrl());
  }

  /**
   * Removes only the three token keys; other entries stay.
   */
  public void removeToken() {
    remove(TENANT_KEY);
    remove(TOKEN_KEY);
    remove(BASE_URL_KEY);
  }

  /**
   * Null arguments are stored as null values, which HashMap allows; hasToken then reports false.
   */
  public void setToken(String token, String tenant, String baseUrl) {
    put(TOKEN_KEY, token);
    put(TENANT_KEY, tenant);
    put(BASE_URL_KEY, baseUrl);
  }

  public String getTenant() {
    return get(TENANT_KEY);
  }

  public String getToken() {
    return get(TOKEN_KEY);
  }

  public String getBaseUrl() {
    return get(BASE_URL_KEY);
  }
}
