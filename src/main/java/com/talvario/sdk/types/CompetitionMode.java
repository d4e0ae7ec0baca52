package com.talvario.sdk.types;

/**
 * Whether the user takes part in a competition (from the user summary); posted on the bus when it
 * changes.
 */
public enum CompetitionMode {
    ACTIVE,
    NOT_ACTIVE
}
