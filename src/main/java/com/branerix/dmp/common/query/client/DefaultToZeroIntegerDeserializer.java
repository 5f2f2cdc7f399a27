/*
 * Jackson deserializer for Integer fields that turns a JSON null, or any value Integer.parseInt
 * rejects, into 0 instead of failing. A rejected value is logged as a warning with its stack
 * trace.
 */
package com.branerix.dmp.common.query.client;

import com.branerix.idl.shaded.com.fasterxml.jackson.core.JsonParser;
import com.branerix.idl.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import com.branerix.idl.shaded.com.fasterxml.jackson.databind.DeserializationContext;
import com.branerix.idl.shaded.com.fasterxml.jackson.databind.JsonDeserializer;
import com.branerix.idl.shaded.com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deserializes an integer, treating null or unparseable values (such as an empty string) as zero.
 */
public class DefaultToZeroIntegerDeserializer extends JsonDeserializer<Integer> {

  private static final Logger log = LoggerFactory.getLogger(DefaultToZeroIntegerDeserializer.class);

  private static final Integer ZERO = Integer.valueOf(0);

  @Override
  public Integer deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException, JsonProcessingException {
    // Reading the value as a String accepts both 42 and "42"; 4.5 becomes "4.5", which parseInt
    // rejects.
    final String incoming = parser.readValueAs(String.class);
    try {
      // Values outside int range, e.g. "3000000000", also throw NumberFormatException and so give
      // 0.
      return Integer.parseInt(incoming);

    } catch (NumberFormatException e) {
      // Passing e as the last argument makes SLF4J log its stack trace.
      log.warn("Unable to parse {} as an integer, treating as zero.", incoming, e);
      return ZERO;
    }
  }

  @Override
  public Integer getNullValue(DeserializationContext ctxt) throws JsonMappingException {
    return ZERO;
  }
}
