package com.talvario.drivewell.groups;

/**
 * Error codes of the group (family) API, read from the "code" of an error response body.
 * Callers match codes by ordinal (DwRxFragment: 3 and 16 invalid invitation code, 10 invitation
 * expired, 11 invitation limit exceeded), so the order of the constants must not change.
 */
public enum GroupErrorCode {
    UNKNOWN,
    NOT_AUTHORIZED,
    BAD_REQUEST,
    INVITATION_INVALID,
    GROUP_NOT_FOUND,
    USER_NOT_FOUND,
    MEMBERSHIP_NOT_FOUND,
    ALREADY_MEMBER,
    ALREADY_INVITED,
    GROUP_LIMIT_EXCEEDED,
    INVITATION_EXPIRED,
    INVITATION_LIMIT_EXCEEDED,
    MEMBER_LIMIT_EXCEEDED,
    NOT_GROUP_ADMIN,
    CANNOT_REMOVE_CREATOR,
    INTERNAL_ERROR,
    INVALID_INVITATION_CODE
}
