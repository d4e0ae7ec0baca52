package com.talvario.sdk.types;

/**
 * Follows the linking of a tag to a vehicle (VehicleTagLinker calls it on the main thread).
 */
public interface VehicleTagLinkingListener {
    /**
     * The tag is linked to the vehicle.
     */
    void onTagLinkingComplete(long vehicleId, String tagName);

    /**
     * The server allows linking the tag found; the user has to confirm it is the right one. The
     * flags tell which indications (VehicleTagsManager.indicateLinkingTag) the tag supports.
     */
    void onTagLinkingConfirm(String tagName, boolean beepSupported, boolean blinkSupported);

    /**
     * Linking failed; lastTagName is the tag tried last, or null.
     */
    void onTagLinkingFailed(long vehicleId, String lastTagName, VehicleTagLinkingError error);
}
