/*
 * Maps each metadata field to the header key it uses in an object's headers; lookups go through
 * getHeaderName.
 */
package com.branerix.dmp.common.datalake.client.model;

/**
 * Common header names for object metadata.
 */
public enum DataLakeObjectField {
    Identifier("dl_id"),
    ContentId("Content-ID"),
    DocumentName("dl_document_name"),
    DocumentDataType("dl_document_data_type"),
    DocumentDate("dl_document_date"),
    IndexedDate("dl_document_indexed_date"),
    MessageId("dl_message_id"),
    FromLogicalId("dl_from_logical_id"),
    S3Key("dl_payload_address"),
    Size("dl_size"),
    ContentEncoding("Content-Encoding"),
    Compression("dl_compression_type"),
    CharacterEncoding("dl_encoding"),
    ArchiveTag("dl_archive_tag"),
    Corrupt("dl_corrupt"),
    Error("error");

    private String headerName;

    private DataLakeObjectField(String headerName) {
        // A blank name fails during enum initialization, so one bad constant stops the whole type
        // from loading.
        if (headerName == null || headerName.trim().isEmpty()) {
            throw new IllegalArgumentException("headerName must not be blank");
        }

        this.headerName = headerName;
    }

    public String getHeaderName() {
        return headerName;
    }
}
