/*
 * Lists six forbidden reasons as bare constants with no fields.
 */
package com.branerix.dmp.common.query.client.token.device;

public enum ForbiddenReason {
    INVALIDATED,
    PENDING_APPROVAL_EXPIRED,
    PENDING_APPROVAL_BLOCKED,
    PENDING_APPROVAL,
    EXPIRED,
    BLOCKED
}
