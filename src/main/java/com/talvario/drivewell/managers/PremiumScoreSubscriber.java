package com.talvario.drivewell.managers;

/**
 * Told by the PremiumScoreHelper when a new score has been stored.
 */
public interface PremiumScoreSubscriber {

    void onScoreUpdated();
}
