/*
 * Carries the five text fields of a query service error body, each read and written through a
 * plain getter and setter pair. Only the message, its code and its category go into toString; the
 * localized message and the suggested text are left out of it.
 */
package com.branerix.dmp.common.query.client;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The body of an error answer from the query service. Unknown fields are ignored, and a numeric
 * message code is read as its text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorResponse {
    private String message;
    private String messageCode;
    private String messageCategory;
    private String localizedMessage;
    private String suggestedLocalizedText;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(String messageCode) {
        this.messageCode = messageCode;
    }

    public String getMessageCategory() {
        return messageCategory;
    }

    public void setMessageCategory(String messageCategory) {
        this.messageCategory = messageCategory;
    }

    public String getLocalizedMessage() {
        return localizedMessage;
    }

    public void setLocalizedMessage(String localizedMessage) {
        this.localizedMessage = localizedMessage;
    }

    public String getSuggestedLocalizedText() {
        return suggestedLocalizedText;
    }

    public void setSuggestedLocalizedText(String suggestedLocalizedText) {
        this.suggestedLocalizedText = suggestedLocalizedText;
    }

    @Override
    public String toString() {
        // A field that is not set prints as the word null, e.g. ErrorResponse [message=null,
        // messageCode=null, messageCategory=null] for an empty body.
        return String.format("ErrorResponse [message=%s, messageCode=%s, messageCategory=%s]", message, messageCode,
                messageCategory);
    }
}
