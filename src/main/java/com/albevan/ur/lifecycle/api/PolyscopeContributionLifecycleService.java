package com.albevan.ur.lifecycle.api;

/**
 * This interface specifies the API to track contribution lifecycle events.
 * An event is triggered when a new unique contribution (contribution back-end) is added to the program
 * tree or a contribution is removed from it. When the last instance of a contribution is removed from the program tree,
 * the removed event is fired.
 */
public interface PolyscopeContributionLifecycleService {
    /**
     * Adds a PolyScope lifecycle listener for a trackable contribution.
     *
     * @param contribution Contribution for which changes in the program tree should be discovered.
     * @param polyscopeContributionLifecycleListener Listener to add to track the contribution.
     */
    void addPolyscopeContributionLifecycleListener(LifecycleTrackableContribution contribution, PolyscopeContributionLifecycleListener polyscopeContributionLifecycleListener);

    /**
     * Removes a PolyscopeContributionLifecycleListener for a lifecycle trackable contribution.
     *
     * @param contribution Contribution for which changes in the program tree should be discovered.
     * @param polyscopeContributionLifecycleListener Listener to remove.
     */
    void removePolyscopeContributionLifecycleListener(LifecycleTrackableContribution contribution, PolyscopeContributionLifecycleListener polyscopeContributionLifecycleListener);
}
