/*
 * Immutable holder for an app server's answer to a tag connection. It carries the firmware version
 * the tag should run, with that firmware's image and check values, the log chunks still missing,
 * instructions to send to the tag, a session key and its hash, a large APU firmware descriptor and
 * a decoded tag status. Nested classes describe the large firmware payload, a per-component
 * version map and a three-part version. All fields are set once in the constructors and read
 * directly. The toString methods shorten long strings through StringUtils and leave out
 * sessionKey, printing only sessionKeyHash.
 */
package com.talvario.sdk.internal.types;

import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.Version;
import com.talvario.sdk.util.StringUtils;

import java.util.List;
import java.util.Objects;
import java.util.SortedMap;

public class TagConnectionResponse extends AppServerResponse {
    public final Version desiredFirmwareVersion;
    public final String desiredFirmwareImage;
    public final String desiredFirmwareCrc;
    public final String desiredFirmwareCmac;
    public final List<LogChunkDesc> missingLogChunks;
    public final List<TagInstruction> instructions;
    public final String sessionKey;
    public final String sessionKeyHash;
    public final LargeFirmwareDesc desiredApuFirmware;
    public final DecodedTagStatus tagStatus;

    /**
     * Every argument is stored as given, with no null checks and no copies of the lists.
     */
    public TagConnectionResponse(Version desiredFirmwareVersion, String desiredFirmwareImage, String desiredFirmwareCrc, String desiredFirmwareCmac, List<LogChunkDesc> missingLogChunks, List<TagInstruction> instructions, String sessionKey, String sessionKeyHash, LargeFirmwareDesc desiredApuFirmware, DecodedTagStatus tagStatus) {
        this.desiredFirmwareVersion = desiredFirmwareVersion;
        this.desiredFirmwareImage = desiredFirmwareImage;
        this.desiredFirmwareCrc = desiredFirmwareCrc;
        this.desiredFirmwareCmac = desiredFirmwareCmac;
        this.missingLogChunks = missingLogChunks;
        this.instructions = instructions;
        this.sessionKey = sessionKey;
        this.sessionKeyHash = sessionKeyHash;
        this.desiredApuFirmware = desiredApuFirmware;
        this.tagStatus = tagStatus;
    }

    /**
     * Describes a large firmware payload by its description, blob URL and SHA-256 value, plus a
     * secret blob and its IV.
     */
    public static class LargeFirmwareDesc {
        public final String payloadDesc;
        public final String payloadBlobUrl;
        public final String payloadBlobSha256;
        public final String secretBlob;
        public final String secretBlobIv;

        public LargeFirmwareDesc(final String payloadDesc, final String payloadBlobUrl, final String payloadBlobSha256, final String secretBlob, final String secretBlobIv) {
            this.payloadDesc = payloadDesc;
            this.payloadBlobUrl = payloadBlobUrl;
            this.payloadBlobSha256 = payloadBlobSha256;
            this.secretBlob = secretBlob;
            this.secretBlobIv = secretBlobIv;
        }

        /**
         * The identifier depends only on payloadBlobSha256, so two descriptors with the same
         * payload hash get the same local storage key even if their URLs differ.
         */
        public String getLocalStorageIdentifier()
        {
            return StringUtils.hash(payloadBlobSha256);
        }

        @Override
        public String toString() {
            // The hash, secret blob, IV and derived identifier pass through getShortenedString,
            // while the description and URL print in full.
            return "LargeFirmwareDesc{" +
                    "payloadDesc='" + payloadDesc + '\'' +
                    ", payloadBlobUrl='" + payloadBlobUrl + '\'' +
                    ", payloadBlobSha256='" + StringUtils.getShortenedString(payloadBlobSha256) + '\'' +
                    ", secretBlob='" + StringUtils.getShortenedString(secretBlob) + '\'' +
                    ", secretBlobIv='" + StringUtils.getShortenedString(secretBlobIv) + '\'' +
                    ", localStorageIdentifier='" + StringUtils.getShortenedString(getLocalStorageIdentifier()) + '\'' +
                    '}';
        }
    }

    public static class DecodedTagStatus
    {
        /**
         * Keyed by component name in a sorted map, so toString lists components in the map's key
         * order.
         */
        public final SortedMap<String, ApuVersion> fwComponentVersions;

        public DecodedTagStatus(SortedMap<String, ApuVersion> fwComponentVersions) {
            this.fwComponentVersions = fwComponentVersions;
        }

        @Override
        public String toString() {
            return "fwComponentVersions=" + fwComponentVersions;
        }
    }

    /**
     * Prints as major.minor.build, so values 2, 5 and 17 print as "2.5.17". It defines no equals,
     * so instances compare by identity.
     */
    public static class ApuVersion {

        public final int major;
        public final int minor;
        public final int build;

        public ApuVersion(int major, int minor, int build) {
            this.major = major;
            this.minor = minor;
            this.build = build;
        }

        @Override
        public String toString() {
            return major + "." + minor + "." + build;
        }
    }

    /**
     * Equality requires the exact class, so subclasses never match. Only the firmware, log,
     * instruction and session fields are compared, and desiredApuFirmware and tagStatus are
     * ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || TagConnectionResponse.class != o.getClass()) return false;
        TagConnectionResponse that = (TagConnectionResponse) o;
        return Objects.equals(desiredFirmwareVersion, that.desiredFirmwareVersion) &&
                Objects.equals(desiredFirmwareImage, that.desiredFirmwareImage) &&
                Objects.equals(desiredFirmwareCrc, that.desiredFirmwareCrc) &&
                Objects.equals(desiredFirmwareCmac, that.desiredFirmwareCmac) &&
                Objects.equals(missingLogChunks, that.missingLogChunks) &&
                Objects.equals(instructions, that.instructions) &&
                Objects.equals(sessionKey, that.sessionKey) &&
                Objects.equals(sessionKeyHash, that.sessionKeyHash);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal objects keep equal hash
        // codes.
        return Objects.hash(desiredFirmwareVersion, desiredFirmwareImage, desiredFirmwareCrc, desiredFirmwareCmac, missingLogChunks, instructions, sessionKey, sessionKeyHash);
    }

    @Override
    public String toString() {
        // The firmware image is shortened and followed by its full length, e.g. " len=4096" for a
        // 4096-character image. The length suffix is dropped when the image is null.
        return "TagConnectionResponse{" +
                "desiredFirmwareVersion=" + desiredFirmwareVersion +
                ", desiredFirmwareImage='" + StringUtils.getShortenedString(desiredFirmwareImage) + '\'' + ((desiredFirmwareImage != null) ? (" len=" + desiredFirmwareImage.length()) : "") +
                ", desiredFirmwareCrc='" + desiredFirmwareCrc + '\'' +
                ", desiredFirmwareCmac='" + desiredFirmwareCmac + '\'' +
                ", missingLogChunks=" + missingLogChunks +
                ", instructions=" + instructions +
                ", sessionKeyHash=" + sessionKeyHash +
                ", desiredApuFirmware=" + desiredApuFirmware +
                ", tagStatus=" + tagStatus +
                '}';
    }
}
