/*
 * A deprecated record of a scanned tag, holding its MAC, activation and link state, nickname and
 * registration.
 */
package com.talvario.sdk.types;

@Deprecated
public class ScannedTagV1 {
    public final String mac;
    public final boolean isActivated;
    /**
     * Boxed and non-final, so it can be null, and it is the only field that can change after
     * construction.
     */
    public Boolean isLinked;
    public final String nickname;
    public final String registration;

    public ScannedTagV1(String mac, boolean isActivated, Boolean isLinked, String nickname, String registration) {
        this.mac = mac;
        this.isActivated = isActivated;
        this.isLinked = isLinked;
        this.nickname = nickname;
        this.registration = registration;
    }

    @Override
    public String toString() {
        // Uses the ScannedTag label, the same prefix that ScannedTag.toString prints, so log lines
        // from the two classes start alike.
        return "ScannedTag{" +
                "mac='" + mac + '\'' +
                ", isActivated=" + isActivated +
                ", isLinked=" + isLinked +
                ", nickname='" + nickname + '\'' +
                ", registration='" + registration + '\'' +
                '}';
    }
}
