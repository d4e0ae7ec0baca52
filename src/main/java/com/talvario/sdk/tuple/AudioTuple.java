package com.talvario.sdk.tuple;

/**
 * Snapshot of audio output route, volume and music playback state.
 */
public class AudioTuple extends Tuple {
    public AudioRoute audioRoute;
    public int outputVolume;
    public boolean musicPlaying;

    public enum AudioRoute {HEADPHONES, DEFAULT, SPEAKERPHONE, BLUETOOTHA_2DP, BLUETOOTH_HEADSET, OTHER}

    public AudioTuple(AudioRoute audioRoute, int outputVolume, boolean musicPlaying) {
        this.audioRoute = audioRoute;
        this.outputVolume = outputVolume;
        this.musicPlaying = musicPlaying;
    }

    /**
     * Only an object of exactly this class can be equal. All three fields must match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AudioTuple that = (AudioTuple) o;

        if (outputVolume != that.outputVolume) return false;
        if (musicPlaying != that.musicPlaying) return false;
        return audioRoute == that.audioRoute;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal tuples always hash alike. A null route
        // contributes 0.
        int result = audioRoute != null ? audioRoute.hashCode() : 0;
        result = 31 * result + outputVolume;
        result = 31 * result + (musicPlaying ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AudioTuple [audioRoute=" + audioRoute + ", outputVolume=" + outputVolume + ", musicPlaying=" + musicPlaying + "]";
    }
}
