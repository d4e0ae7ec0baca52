package com.talvario.sdk.types;

/**
 * How a file is compressed; FileUtils picks the file name suffix (".gz", ".bz2") from it, and
 * UNKNOWN makes it probe the names.
 */
public enum CompressionType {
    NONE,
    GZIP,
    BZIP2,
    UNKNOWN;

    public static final String GZIP_SUFFIX = ".gz";
    public static final String BZIP2_SUFFIX = ".bz2";
}
