/*
 * Polls the PolyScope Swing program tree on one background thread and turns changes in the set of
 * contributions found there into added and removed callbacks for listeners registered per
 * contribution UUID. Each poll first tries to locate the tree through the finder, retrying on
 * later polls until it is found. It then asks the inspector for the current contributions and
 * diffs them against the set seen on the previous poll. Polling begins with start and ends with
 * stop, and listener registration shares the synchronized listener map with the polling thread.
 */
package com.albevan.ur.lifecycle.impl;

import com.albevan.ur.lifecycle.api.ContributionUuid;
import com.albevan.ur.lifecycle.api.LifecycleTrackableContribution;
import com.albevan.ur.lifecycle.api.PolyscopeContributionLifecycleListener;
import com.albevan.ur.lifecycle.api.PolyscopeContributionLifecycleService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.swing.JRootPane;
import javax.swing.JTree;

/**
 * See the PolyscopeContributionLifecycleService for more info.
 */
public class PolyscopeContributionLifecycleServiceImpl implements PolyscopeContributionLifecycleService {
    private static final Logger LOGGER = Logger.getLogger(PolyscopeContributionLifecycleServiceImpl.class.getName());
    /**
     * The pause runs from the end of one poll to the start of the next, because the task is
     * scheduled with a fixed delay.
     */
    private static final int REFRESH_RATE_MS = 250;
    private static final int INITIAL_DELAY_MS = 0;

    /**
     * Null until initialize locates the tree; a non-null value is what marks the service as
     * initialized.
     */
    private JTree _programTree;

    /**
     * The inner map acts as a set, since its value is always TRUE, and it has weak keys, so a
     * listener that nothing else references can be garbage collected and drop out without a remove
     * call.
     */
    private final Map<ContributionUuid, Map<PolyscopeContributionLifecycleListener, Boolean>> _listeners;
    /**
     * Contributions found on the previous poll; it is the baseline for each diff.
     */
    private final Set<ContributionUuid> _knownContributions;
    private final ScheduledExecutorService _scheduledExecutorService;
    private final PolyscopeSwingFinder _polyscopeSwingFinder;
    private final ProgramTreeInspector _programTreeInspector;

    public PolyscopeContributionLifecycleServiceImpl(final PolyscopeSwingFinder polyscopeSwingFinder,
                                                     final ProgramTreeInspector programTreeInspector) {
        _polyscopeSwingFinder = polyscopeSwingFinder;
        _programTreeInspector = programTreeInspector;
        _listeners = Collections.synchronizedMap(new HashMap<ContributionUuid, Map<PolyscopeContributionLifecycleListener, Boolean>>());
        _knownContributions = Collections.synchronizedSet(new HashSet<ContributionUuid>());
        // With a single thread, tree lookup, diffing and every listener callback run one after
        // another, never concurrently with each other.
        _scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Being synchronized makes the lookup and the creation of a missing inner map one step, so two
     * concurrent adds for a new UUID cannot each create a map and lose one listener.
     */
    @Override
    public synchronized void addPolyscopeContributionLifecycleListener(LifecycleTrackableContribution contribution,
                                                                       PolyscopeContributionLifecycleListener polyscopeContributionLifecycleListener) {
        Map<PolyscopeContributionLifecycleListener, Boolean> contributionListeners = _listeners.get(contribution.getContributionUuid());
        if (contributionListeners == null) {
            contributionListeners = Collections.synchronizedMap(new WeakHashMap<PolyscopeContributionLifecycleListener, Boolean>());
            _listeners.put(contribution.getContributionUuid(), contributionListeners);
        }

        contributionListeners.put(polyscopeContributionLifecycleListener, Boolean.TRUE);
    }

    /**
     * Does nothing when no listener was ever added for that UUID; an inner map that becomes empty
     * is kept.
     */
    @Override
    public void removePolyscopeContributionLifecycleListener(LifecycleTrackableContribution contribution,
                                                             PolyscopeContributionLifecycleListener polyscopeContributionLifecycleListener) {
        Map<PolyscopeContributionLifecycleListener, Boolean> contributionListeners = _listeners.get(contribution.getContributionUuid());
        if (contributionListeners != null) {
            contributionListeners.remove(polyscopeContributionLifecycleListener);
        }
    }

    /**
     * Polling starts at once because the initial delay is zero. A NullPointerException is caught
     * because an exception escaping run would cancel all later executions of the scheduled task.
     */
    public void start() {
        _scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    detectContributionChanges();
                } catch (NullPointerException exception) {
                    LOGGER.severe(exception.getMessage());
                }
            }
        }, INITIAL_DELAY_MS, REFRESH_RATE_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdown lets a poll already running finish but schedules no more; the method then waits at
     * most timeoutMs for that poll to end.
     */
    public void stop(long timeoutMs) throws InterruptedException {
        _scheduledExecutorService.shutdown();
        _scheduledExecutorService.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * The contribution is recorded as known before its listeners run, so the next poll will not
     * report it as added again.
     */
    private void onContributionAdded(ContributionUuid contributionUuid) {
        // Remember the new contribution and notify its listeners
        LOGGER.fine(String.format("Contribution added: %s: %s", contributionUuid.getName(), contributionUuid.getRuntimeUuid()));
        _knownContributions.add(contributionUuid);
        fireContributionAddedEvent(contributionUuid);
    }

    private void onContributionRemoved(ContributionUuid contributionUuid) {
        LOGGER.fine(String.format("Contribution removed: %s: %s", contributionUuid.getName(), contributionUuid.getRuntimeUuid()));
        fireContributionRemovedEvent(contributionUuid);

        // Update the known contributions only after we have fired the removed event.
        _knownContributions.remove(contributionUuid);
    }

    private void fireContributionAddedEvent(ContributionUuid contributionUuid) {
        Map<PolyscopeContributionLifecycleListener, Boolean> contributionListeners = _listeners.get(contributionUuid);
        if (contributionListeners == null) {
            return;
        }

        // Listeners are called on a copied snapshot, so a listener that adds or removes listeners
        // inside its callback does not alter the loop in progress.
        List<PolyscopeContributionLifecycleListener> contributionLifecycleListeners =
                new ArrayList<PolyscopeContributionLifecycleListener>(contributionListeners.keySet());
        for (PolyscopeContributionLifecycleListener polyscopeContributionLifecycleListener : contributionLifecycleListeners) {
            try {
                polyscopeContributionLifecycleListener.contributionAddedToProgramTree();
            } catch (RuntimeException exception) {
                // A failing listener must stop neither the other listeners nor the polling.
                LOGGER.severe(exception.getMessage());
            }
        }
    }

    private void fireContributionRemovedEvent(ContributionUuid contributionUuid) {
        Map<PolyscopeContributionLifecycleListener, Boolean> contributionListeners = _listeners.get(contributionUuid);
        if (contributionListeners == null) {
            return;
        }

        // Uses the same snapshot and per-listener error handling as fireContributionAddedEvent.
        List<PolyscopeContributionLifecycleListener> contributionLifecycleListeners =
                new ArrayList<PolyscopeContributionLifecycleListener>(contributionListeners.keySet());
        for (PolyscopeContributionLifecycleListener polyscopeContributionLifecycleListener : contributionLifecycleListeners) {
            try {
                polyscopeContributionLifecycleListener.contributionRemovedFromProgramTree();
            } catch (RuntimeException exception) {
                // A failing listener must stop neither the other listeners nor the polling.
                LOGGER.severe(exception.getMessage());
            }
        }
    }

    /**
     * For example, with known {A, B} and current {B, C}, the diff gives removed {A} and added {C}.
     * Listeners of A get their removed event first, then listeners of C get their added event,
     * leaving known as {B, C}.
     */
    private void detectContributionChanges() {
        if (!isInitialized()) {
            if (!initialize()) {
                return;
            }
        }

        final Set<ContributionUuid> currentContributions = _programTreeInspector.getCurrentContributions(_programTree);
        final Set<ContributionUuid> addedContributions = new HashSet<ContributionUuid>(currentContributions);
        // Set differences rely on ContributionUuid's equals and hashCode, so two instances count
        // as one contribution only if they are equal.
        addedContributions.removeAll(_knownContributions);
        final Set<ContributionUuid> removedContributions = new HashSet<ContributionUuid>(_knownContributions);
        removedContributions.removeAll(currentContributions);

        // Removals are notified before additions.
        for (ContributionUuid removedContribution : removedContributions) {
            onContributionRemoved(removedContribution);
        }
        for (ContributionUuid addedContribution : addedContributions) {
            onContributionAdded(addedContribution);
        }
    }

    /**
     * Returns false while either the main window or the program tree is missing, so the next poll
     * tries again. Once it succeeds, every contribution already in the tree is announced as added.
     */
    private boolean initialize() {
        final JRootPane polyscopeRootPane = _polyscopeSwingFinder.getPolyscopeRootPane();
        if (polyscopeRootPane == null) {
            // Couldn't retrieve the root pane yet.
            return false;
        }

        try {
            // A missing tree is mapped to null so both failure cases share the single check below.
            _programTree = _polyscopeSwingFinder.getProgramTree(polyscopeRootPane);
        } catch (ProgramTreeNotFoundException programTreeNotFoundException) {
            _programTree = null;
        }
        if (_programTree == null) {
            // The program tree couldn't be found from the root pane.
            return false;
        }

        // Fill the initial configuration of contributions
        final Set<ContributionUuid> currentContributions = _programTreeInspector.getCurrentContributions(_programTree);
        // Known contributions are empty at this point, so every contribution present at startup
        // fires an added event.
        for (ContributionUuid contributionUuid : currentContributions) {
            onContributionAdded(contributionUuid);
        }

        // Initialization successful.
        return true;
    }

    /**
     * _programTree is assigned only in initialize, which runs on the polling thread.
     */
    private boolean isInitialized() {
        return _programTree != null;
    }
}
