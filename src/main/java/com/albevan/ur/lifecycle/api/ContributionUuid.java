package com.albevan.ur.lifecycle.api;

import java.util.UUID;

/**
 * Contribution UUID interface. Identifies a trackable contribution; it is returned by
 * LifecycleTrackableContribution.
 */
public interface ContributionUuid {
    /**
     * This function should return the runtime UUID of the contribution.
     * @return Runtime UUID of the contribution.
     */
    UUID getRuntimeUuid();

    /**
     * Name of the contribution.
     * This name helps developers to identify a contribution in the logs.
     * @return Name of the contribution.
     */
    String getName();
}
