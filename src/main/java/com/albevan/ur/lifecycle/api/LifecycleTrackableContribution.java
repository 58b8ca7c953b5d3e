package com.albevan.ur.lifecycle.api;

/**
 * Lifecycle trackable contribution. A contribution can only be tracked in the program tree if its
 * node back-end implements this interface.
 */
public interface LifecycleTrackableContribution {
    /**
     * Gets the contribution UUID.
     *
     * @return Contribution UUID.
     */
    ContributionUuid getContributionUuid();
}
