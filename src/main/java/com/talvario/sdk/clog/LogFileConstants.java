package com.talvario.sdk.clog;

import com.talvario.sdk.types.CompressionType;

/**
 * Configurables
 */
public class LogFileConstants {

    // how do we compress files, separate constants, as changing one does not break the things
    public static final String compressedSuffix = CompressionType.BZIP2_SUFFIX;
    /**
     * The suffix names and selects the files, and the type decides their content. CLogger and
     * CLogUploader both read them from here.
     */
    public static final CompressionType compressionType = CompressionType.BZIP2;
}
