package com.albevan.osgi.activator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.albevan.ur.lifecycle.api.PolyscopeContributionLifecycleListener;
import com.albevan.ur.lifecycle.api.PolyscopeContributionLifecycleService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

import polyscope.Polyscope;
import polyscope.Polyscope.ProgramNode;
import polyscope.Polyscope.SampleBackend;

/**
 * Starts the bundle's Activator in Felix and drives the PolyScope stand-in's window and program.
 */
public class ActivatorTest {
    /**
     * Event names that RecordingListener queues and that await compares against, in order of
     * arrival.
     */
    private static final String ADDED = "added";
    private static final String REMOVED = "removed";

    private Framework _framework;
    private BundleContext _context;
    private Activator _activator;
    private PolyscopeContributionLifecycleService _service;
    private Polyscope _polyscope;
    /**
     * Tracked in every test; awaitWholePoll adds and removes its nodes, so tests leave no witness
     * node in the program.
     */
    private SampleBackend _witness;
    private RecordingListener _witnessListener;

    @Before
    public void startBundle() throws Exception {
        // Storage goes under target/felix-test and is cleaned on first init; null adds no extra
        // system packages.
        _framework = Polyscope.startFramework("felix-test", null);
        _context = _framework.getBundleContext();
        _activator = new Activator();
        _activator.start(_context);
        // Looked up once; stoppingTheBundleUnregistersTheService asserts it was found.
        _service = _context.getService(_context.getServiceReference(PolyscopeContributionLifecycleService.class));
        _polyscope = new Polyscope();
        _witness = new SampleBackend("Witness");
        _witnessListener = track(_witness);
    }

    @After
    public void stopBundle() throws Exception {
        // A test that stopped the activator itself sets the field to null, so it is not stopped a
        // second time.
        if (_activator != null) {
            _activator.stop(_context);
        }
        _framework.stop();
        _framework.waitForStop(10000);
        // Closing renames the frame, so a disposed window still listed by Frame.getFrames() is not
        // taken for the next test's window.
        _polyscope.close();
    }

    @Test
    public void stoppingTheBundleUnregistersTheService() {
        assertNotNull(_service);
        _activator.stop(_context);
        _activator = null;
        assertNull(_context.getServiceReference(PolyscopeContributionLifecycleService.class));
    }

    @Test
    public void onlyTheFirstNodeOfAContributionFiresAdded() throws Exception {
        final SampleBackend gripper = new SampleBackend("Gripper");
        final RecordingListener listener = track(gripper);
        _polyscope.open();
        _polyscope.addNode(_polyscope.getProgram(), new ProgramNode(gripper));
        listener.await(ADDED);
        // A second node of the same back-end is the same contribution, so it must not fire added
        // again.
        _polyscope.addNode(_polyscope.getProgram(), new ProgramNode(gripper));
        awaitWholePoll();
        listener.assertNoEvent();
    }

    @Test
    public void onlyTheLastNodeOfAContributionFiresRemoved() throws Exception {
        final SampleBackend gripper = new SampleBackend("Gripper");
        final RecordingListener listener = track(gripper);
        final ProgramNode first = new ProgramNode(gripper);
        final ProgramNode second = new ProgramNode(gripper);
        _polyscope.addNode(_polyscope.getProgram(), first);
        _polyscope.addNode(_polyscope.getProgram(), second);
        // The window opens with both nodes already in the tree, so a single added is expected for
        // the pair.
        _polyscope.open();
        listener.await(ADDED);
        // One node of the contribution remains, so no removed may fire yet.
        _polyscope.removeNode(first);
        awaitWholePoll();
        listener.assertNoEvent();
        _polyscope.removeNode(second);
        listener.await(REMOVED);
    }

    @Test
    public void removedListenerGetsNoMoreEvents() throws Exception {
        final SampleBackend gripper = new SampleBackend("Gripper");
        final RecordingListener removed = track(gripper);
        final RecordingListener kept = track(gripper);
        // Removed before any node exists, so the removed listener should never receive an event.
        _service.removePolyscopeContributionLifecycleListener(gripper, removed);
        // A contribution that was never tracked has no listeners to remove.
        _service.removePolyscopeContributionLifecycleListener(new SampleBackend("Never tracked"), removed);
        _polyscope.addNode(_polyscope.getProgram(), new ProgramNode(gripper));
        _polyscope.open();
        kept.await(ADDED);
        // kept has already received added; the barrier gives removed as long to receive the same
        // event.
        awaitWholePoll();
        removed.assertNoEvent();
    }

    @Test
    public void aListenerThatThrowsStopsNeitherTheOtherListenersNorThePolling() throws Exception {
        final SampleBackend gripper = new SampleBackend("Gripper");
        // Each override queues its event before throwing, so await can confirm that the service
        // called it.
        final RecordingListener failing = new RecordingListener() {
            @Override
            public void contributionAddedToProgramTree() {
                super.contributionAddedToProgramTree();
                throw new IllegalStateException("Listener failed on added");
            }

            @Override
            public void contributionRemovedFromProgramTree() {
                super.contributionRemovedFromProgramTree();
                throw new IllegalStateException("Listener failed on removed");
            }
        };
        _service.addPolyscopeContributionLifecycleListener(gripper, failing);
        final RecordingListener listener = track(gripper);
        final ProgramNode node = new ProgramNode(gripper);
        _polyscope.addNode(_polyscope.getProgram(), node);
        _polyscope.open();
        listener.await(ADDED);
        failing.await(ADDED);
        _polyscope.removeNode(node);
        listener.await(REMOVED);
        failing.await(REMOVED);
        // The witness round trip after both throws shows that polling went on.
        awaitWholePoll();
    }

    @Test
    public void nodesInTheProgramWhenTheWindowOpensAreAdded() throws Exception {
        final SampleBackend gripper = new SampleBackend("Gripper");
        final RecordingListener listener = track(gripper);
        _polyscope.addNode(_polyscope.getProgram(), new ProgramNode(gripper));
        // Lets a few polls find the window, which holds only its header panel so far.
        Thread.sleep(1000);
        listener.assertNoEvent();
        // The tree is searched again: its panel comes after the header panel, which does not hold it.
        _polyscope.open();
        listener.await(ADDED);
    }

    @Test
    public void untrackedNodesArePassedOverAndNestedContributionsFound() throws Exception {
        final SampleBackend gripper = new SampleBackend("Gripper");
        final RecordingListener gripperListener = track(gripper);
        final SampleBackend screw = new SampleBackend("Screw");
        final RecordingListener screwListener = track(screw);
        // A plain tree node holds no contribution; the gripper node inside it must still be found,
        // so the search goes below the top level.
        final DefaultMutableTreeNode folder = new DefaultMutableTreeNode("Folder without a contribution");
        _polyscope.addNode(_polyscope.getProgram(), folder);
        // The back-end here is a String, not a LifecycleTrackableContribution, so it has nothing
        // to track.
        _polyscope.addNode(_polyscope.getProgram(), new ProgramNode("Back-end that is not trackable"));
        _polyscope.addNode(folder, new ProgramNode(gripper));
        _polyscope.open();
        gripperListener.await(ADDED);
        // The polling goes on.
        _polyscope.addNode(_polyscope.getProgram(), new ProgramNode(screw));
        screwListener.await(ADDED);
    }

    /**
     * Each call makes a new listener, so one back-end can have several, as
     * removedListenerGetsNoMoreEvents needs.
     */
    private RecordingListener track(final SampleBackend backend) {
        final RecordingListener listener = new RecordingListener();
        _service.addPolyscopeContributionLifecycleListener(backend, listener);
        return listener;
    }

    /**
     * Adds and removes a node of the witness contribution: once its removal is told, a whole poll
     * has run after the changes made before.
     */
    private void awaitWholePoll() throws Exception {
        // The removal can only be seen by a poll that starts after removeNode returns, so that
        // poll also saw every change made before this call.
        final ProgramNode node = new ProgramNode(_witness);
        _polyscope.addNode(_polyscope.getProgram(), node);
        _witnessListener.await(ADDED);
        _polyscope.removeNode(node);
        _witnessListener.await(REMOVED);
    }

    private static class RecordingListener implements PolyscopeContributionLifecycleListener {
        /**
         * Unbounded and thread-safe, since the callbacks can run on the polling thread while the
         * test thread waits.
         */
        private final BlockingQueue<String> _events = new LinkedBlockingQueue<String>();

        @Override
        public void contributionAddedToProgramTree() {
            _events.add(ADDED);
        }

        @Override
        public void contributionRemovedFromProgramTree() {
            _events.add(REMOVED);
        }

        void await(final String event) throws InterruptedException {
            // Waits up to 5 seconds; poll returns null on timeout, so a missing event fails as
            // expected-versus-null, and a wrong next event, such as removed when added is awaited,
            // also fails.
            assertEquals(event, _events.poll(5, TimeUnit.SECONDS));
        }

        void assertNoEvent() {
            // Does not wait, so it proves nothing unless a poll has run since the change; the
            // message lists the queued events.
            assertTrue("unexpected " + _events, _events.isEmpty());
        }
    }
}
