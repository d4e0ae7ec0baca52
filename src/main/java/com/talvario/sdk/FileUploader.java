package com.talvario.sdk;

import java.io.File;

/**
 * Implementations report failure by returning false or throwing UploaderException.
 */
public interface FileUploader {

	/**
     * Try to upload a file to the server.
     */
    boolean upload(int i, File file) throws UploaderException;
}
