package com.albevan.ur.lifecycle.api;

/**
 * Lifecycle interface for listening to additions and removals of contributions in the program tree.
 * Use PolyscopeContributionLifecycleService to use this interface.
 */
public interface PolyscopeContributionLifecycleListener {
    /**
     * Called when the tracked contribution has been added to the program tree.
     */
    void contributionAddedToProgramTree();

    /**
     * Called when the tracked contribution has been removed from the program tree.
     */
    void contributionRemovedFromProgramTree();
}
