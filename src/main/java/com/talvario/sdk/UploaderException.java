package com.talvario.sdk;

/**
 * Indicates a fatal error occurred during the upload process.
 */
public class UploaderException extends Exception {

   /**
    * Carries only a message; no underlying cause is attached.
    */
   public UploaderException(String detail) {
      super(detail);
   }

}
