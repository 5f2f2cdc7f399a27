/*
 * Mutable holder for the attributes of a stored item, named as the response to a mark-corrupt
 * call, with plain getters and setters that accept any value without checks. Dates are kept as raw
 * strings and never parsed, unlike ListEntry. Numeric and boolean fields are primitives, so an
 * unset value reads as 0 or false. No Jackson annotations appear here, so any mapping to external
 * keys depends on the field and accessor names alone.
 */
package com.branerix.dmp.common.datalake.client.model;

import java.util.List;

public class MarkCorruptResponse {
    /**
     * id and datalakeId are separate fields, and nothing here links them.
     */
    private String id;
    private String datalakeId;
    /**
     * eventType is an int here, while ListEntry holds event_type as a short.
     */
    private int eventType;
    /**
     * Kept as text; callers parse it themselves if they need an Instant.
     */
    private String eventDate;
    private String payloadAddress;
    private String documentDataType;
    private String encoding;
    private String compressionType;
    private String archiveTag;
    /**
     * size is an int, narrower than the long that ListEntry uses for dl_size.
     */
    private int size;
    private String tenantId;
    private String documentName;
    /**
     * documentDate and documentIndexedDate are also plain strings with no format check.
     */
    private String documentDate;
    private String documentIndexedDate;
    private String messageId;
    private String fromLogicalId;
    private String visibility;
    /**
     * migrated is an int, not a boolean, so whatever number arrives is passed through unchanged.
     */
    private int migrated;
    private int instanceCount;
    /**
     * Defaults to false when never set.
     */
    private boolean corrupt;
    /**
     * Null until set; setEventProperties stores the given list itself, so later changes to that
     * list show through getEventProperties.
     */
    private List<String> eventProperties;
    private int archiveOffset;
    private String headerSource;
    /**
     * The variation and batch counters are ints that read 0 until set, so 0 cannot be told from an
     * absent value.
     */
    private int variationId;
    private int batchSequence;
    private int batchSize;
    private int batchRevision;
    /**
     * Defaults to false when never set.
     */
    private boolean batchAbortIndicator;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDatalakeId() {
        return datalakeId;
    }

    public void setDatalakeId(String datalakeId) {
        this.datalakeId = datalakeId;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public String getEventDate() {
        return eventDate;
    }

    public void setEventDate(String eventDate) {
        this.eventDate = eventDate;
    }

    public String getPayloadAddress() {
        return payloadAddress;
    }

    public void setPayloadAddress(String payloadAddress) {
        this.payloadAddress = payloadAddress;
    }

    public String getDocumentDataType() {
        return documentDataType;
    }

    public void setDocumentDataType(String documentDataType) {
        this.documentDataType = documentDataType;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getCompressionType() {
        return compressionType;
    }

    public void setCompressionType(String compressionType) {
        this.compressionType = compressionType;
    }

    public String getArchiveTag() {
        return archiveTag;
    }

    public void setArchiveTag(String archiveTag) {
        this.archiveTag = archiveTag;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public String getDocumentDate() {
        return documentDate;
    }

    public void setDocumentDate(String documentDate) {
        this.documentDate = documentDate;
    }

    public String getDocumentIndexedDate() {
        return documentIndexedDate;
    }

    public void setDocumentIndexedDate(String documentIndexedDate) {
        this.documentIndexedDate = documentIndexedDate;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getFromLogicalId() {
        return fromLogicalId;
    }

    public void setFromLogicalId(String fromLogicalId) {
        this.fromLogicalId = fromLogicalId;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public int getMigrated() {
        return migrated;
    }

    public void setMigrated(int migrated) {
        this.migrated = migrated;
    }

    public int getInstanceCount() {
        return instanceCount;
    }

    public void setInstanceCount(int instanceCount) {
        this.instanceCount = instanceCount;
    }

    public boolean isCorrupt() {
        return corrupt;
    }

    public void setCorrupt(boolean corrupt) {
        this.corrupt = corrupt;
    }

    public int getArchiveOffset() {
        return archiveOffset;
    }

    public void setArchiveOffset(int archiveOffset) {
        this.archiveOffset = archiveOffset;
    }

    public String getHeaderSource() {
        return headerSource;
    }

    public void setHeaderSource(String headerSource) {
        this.headerSource = headerSource;
    }

    public int getVariationId() {
        return variationId;
    }

    public void setVariationId(int variationId) {
        this.variationId = variationId;
    }

    public int getBatchSequence() {
        return batchSequence;
    }

    public void setBatchSequence(int batchSequence) {
        this.batchSequence = batchSequence;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public int getBatchRevision() {
        return batchRevision;
    }

    public void setBatchRevision(int batchRevision) {
        this.batchRevision = batchRevision;
    }

    public boolean isBatchAbortIndicator() {
        return batchAbortIndicator;
    }

    public void setBatchAbortIndicator(boolean batchAbortIndicator) {
        this.batchAbortIndicator = batchAbortIndicator;
    }

    public List<String> getEventProperties() {
        return eventProperties;
    }

    public void setEventProperties(List<String> eventProperties) {
        this.eventProperties = eventProperties;
    }
}
