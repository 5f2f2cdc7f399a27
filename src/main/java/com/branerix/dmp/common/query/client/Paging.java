/*
 * Holds an optional paging id and row count read from JSON. Unknown JSON fields are ignored, and
 * null values are left out when it is written back. The getters wrap each field in Optional, so a
 * missing field reads as empty.
 */
package com.branerix.dmp.common.query.client;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonInclude;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
public class Paging {

  private final String id;
  private final Long rows;

  /**
   * The constructor is private, so outside code gets instances through Jackson rather than new.
   * Either property may be absent and then stays null.
   */
  @JsonCreator
  private Paging(@JsonProperty("id") String id, @JsonProperty("rows") Long rows) {
    this.id = id;
    this.rows = rows;
  }

  public Optional<String> getId() {
    return Optional.ofNullable(id);
  }

  public Optional<Long> getRows() {
    return Optional.ofNullable(rows);
  }

  @Override
  public String toString() {
    return String.format("Paging [id=%s, rows=%s]", this.id, this.rows);
  }
}
