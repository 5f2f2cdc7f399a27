/*
 * Receives one listing entry through Jackson, binding the dl_* and event_* JSON keys to typed
 * fields and skipping unknown keys. The two timestamp properties arrive as text, and the String
 * setters parse them into Instant values.
 */
package com.branerix.dmp.common.datalake.client.model;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnore;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.charset.Charset;
import java.time.Instant;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ListEntry {
    @JsonProperty("dl_id")
    private String id;
    @JsonProperty("dl_message_id")
    private String messageId;
    @JsonProperty("dl_document_data_type")
    private String contentType;
    @JsonProperty("dl_document_name")
    private String entityName;
    @JsonProperty("dl_from_logical_id")
    private String fromLogicalId;
    /**
     * Primitive fields such as eventType, size and corrupted stay 0 or false when the JSON omits
     * them, so an absent key cannot be told from a zero value.
     */
    @JsonProperty("event_type")
    private short eventType;
    @JsonProperty("dl_encoding")
    private Charset encoding;
    @JsonProperty("dl_compression_type")
    private String compressionType;
    /**
     * Same key that DataLakeApiFilter(String) uses as its last-modified property.
     */
    @JsonProperty("dl_document_date")
    private Instant indexInstant;
    @JsonProperty("event_date")
    private Instant eventInstant;
    /**
     * dl_size is held as a long here.
     */
    @JsonProperty("dl_size")
    private long size;
    @JsonProperty("dl_corrupt")
    private boolean corrupted;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFromLogicalId() {
        return fromLogicalId;
    }

    public void setFromLogicalId(String fromLogicalId) {
        this.fromLogicalId = fromLogicalId;
    }

    public short getEventType() {
        return eventType;
    }

    public void setEventType(short eventType) {
        this.eventType = eventType;
    }

    public Charset getEncoding() {
        return encoding;
    }

    public void setEncoding(Charset encoding) {
        this.encoding = encoding;
    }

    public String getCompressionType() {
        return compressionType;
    }

    public void setCompressionType(String compressionType) {
        this.compressionType = compressionType;
    }

    public Instant getIndexInstant() {
        return indexInstant;
    }

    public void setIndexInstant(String stringIndexInstant) {
        // Parses ISO-8601 instant text in UTC with a trailing Z; a null or malformed string throws
        // rather than leaving the field unset.
        this.indexInstant = Instant.parse(stringIndexInstant);
    }

    /**
     * Excluded from JSON binding so that the String overload handles input; code can still set an
     * Instant directly.
     */
    @JsonIgnore
    public void setIndexInstant(Instant indexInstant) {
        this.indexInstant = indexInstant;
    }

    public Instant getEventInstant() {
        return eventInstant;
    }

    public void setEventInstant(String stringEventInstant) {
        // Parses the same way as setIndexInstant(String), but for the event_date key.
        this.eventInstant = Instant.parse(stringEventInstant);
    }

    @JsonIgnore
    public void setEventInstant(Instant eventInstant) {
        this.eventInstant = eventInstant;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isCorrupted() {
        return corrupted;
    }

    public void setCorrupted(boolean corrupted) {
        this.corrupted = corrupted;
    }
}
