package com.branerix.dmp.common.datalake.client.service;

import com.branerix.dmp.common.oauth.client.OAuthRequestTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Configured overrides of an Api's request template (the "requests" of the data lake client
 * settings); each part that is set replaces that part of the built-in template, the rest stays.
 */
public class RequestTemplate {

  private String base;
  private List<String> additionalComponents;
  private Map<String, String> headers;

  /**
   * Returns a copy of the template with copies of the set parts in place of its own; the given
   * template and these overrides stay unchanged.
   */
  public OAuthRequestTemplate applyOverrides(OAuthRequestTemplate template) {
    // Copying first leaves the built-in template untouched, so the same overrides can be applied
    // to it any number of times.
    OAuthRequestTemplate result = new OAuthRequestTemplate(template);
    // An empty string, list or map still counts as set and replaces the template's part; only null
    // leaves the built-in part in place.
    if (base != null) {
      result.setBase(base);
    }
    if (additionalComponents != null) {
      // Handed a copy, so the result shares no list or map with these settings.
      result.setAdditionalComponents(new ArrayList<>(additionalComponents));
    }
    if (headers != null) {
      result.setHeaders(new HashMap<>(headers));
    }
    return result;
  }

  public String getBase() {
    return base;
  }

  public void setBase(String base) {
    this.base = base;
  }

  public List<String> getAdditionalComponents() {
    return additionalComponents;
  }

  public void setAdditionalComponents(List<String> additionalComponents) {
    this.additionalComponents = additionalComponents;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public void setHeaders(Map<String, String> headers) {
    this.headers = headers;
  }
}
