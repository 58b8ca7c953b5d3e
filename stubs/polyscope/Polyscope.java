/*
 * Stand-in for PolyScope, the Universal Robots teach-pendant program, which no registry serves. It
 * holds only what the bundle looks for: a main window named urgui.URGUI with a program tree named
 * programTree.ProgramPanel, program nodes that carry their back-end in contribution.nodeBackend, and
 * a sample URCap back-end. Its main starts the built bundle in Apache Felix, as PolyScope's OSGi
 * framework does.
 */
package polyscope;

import com.albevan.ur.lifecycle.api.ContributionUuid;
import com.albevan.ur.lifecycle.api.LifecycleTrackableContribution;
import com.albevan.ur.lifecycle.api.PolyscopeContributionLifecycleListener;
import com.albevan.ur.lifecycle.api.PolyscopeContributionLifecycleService;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarFile;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * PolyScope's main window with its program tree, and the program that starts the bundle in it.
 */
public class Polyscope {
    private static final String FRAME_NAME = "urgui.URGUI";
    private static final String PROGRAM_TREE_NAME = "programTree.ProgramPanel";
    private static final String COMMANDS = "Commands: add NAME, remove NAME, untrack NAME, quit";

    private final JFrame _frame;
    private final JPanel _programPanel;
    private final DefaultMutableTreeNode _program;
    private final DefaultTreeModel _programModel;

    /**
     * Creates the main window holding a header panel; the program tree is added by open.
     */
    public Polyscope() {
        _program = new DefaultMutableTreeNode("Robot Program");
        _programModel = new DefaultTreeModel(_program);
        final JTree programTree = new JTree(_programModel);
        programTree.setName(PROGRAM_TREE_NAME);
        _programPanel = new JPanel(new BorderLayout());
        _programPanel.add(new JScrollPane(programTree));

        final JPanel header = new JPanel();
        header.add(new JLabel("PolyScope stand-in"));
        _frame = new JFrame("PolyScope");
        _frame.setName(FRAME_NAME);
        _frame.getContentPane().add(header, BorderLayout.NORTH);
        _frame.setSize(400, 300);
    }

    /**
     * Adds the program panel after the header panel and shows the window.
     */
    public void open() throws Exception {
        onSwingThread(new Runnable() {
            @Override
            public void run() {
                _frame.getContentPane().add(_programPanel, BorderLayout.CENTER);
                _frame.setVisible(true);
            }
        });
    }

    /**
     * Closes the window. It is renamed, since Frame.getFrames() still lists a disposed frame.
     */
    public void close() throws Exception {
        onSwingThread(new Runnable() {
            @Override
            public void run() {
                _frame.setName("closed " + FRAME_NAME);
                _frame.dispose();
            }
        });
    }

    /**
     * @return The root node of the program tree.
     */
    public DefaultMutableTreeNode getProgram() {
        return _program;
    }

    /**
     * Appends a node to a parent in the program, through the tree model.
     *
     * @param parent Node already in the program, or its root.
     * @param node Node to append.
     */
    public void addNode(final DefaultMutableTreeNode parent, final DefaultMutableTreeNode node) throws Exception {
        onSwingThread(new Runnable() {
            @Override
            public void run() {
                _programModel.insertNodeInto(node, parent, parent.getChildCount());
            }
        });
    }

    /**
     * Removes a node and its children from the program, through the tree model.
     *
     * @param node Node in the program.
     */
    public void removeNode(final DefaultMutableTreeNode node) throws Exception {
        onSwingThread(new Runnable() {
            @Override
            public void run() {
                _programModel.removeNodeFromParent(node);
            }
        });
    }

    private ProgramNode findNode(final Object nodeBackend) {
        final Enumeration nodes = _program.breadthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            final DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
            if (node instanceof ProgramNode && node.getUserObject() == nodeBackend) {
                return (ProgramNode) node;
            }
        }
        return null;
    }

    private static void onSwingThread(final Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }

    /**
     * Starts an Apache Felix framework whose storage, under target/, is cleaned on first init.
     *
     * @param storage Name of the storage folder under target/.
     * @param systemPackagesExtra Packages that the class path exports to bundles, or null.
     * @return The started framework.
     */
    public static Framework startFramework(final String storage, final String systemPackagesExtra) throws Exception {
        final Map<String, String> configuration = new HashMap<String, String>();
        configuration.put(Constants.FRAMEWORK_STORAGE, "target/" + storage);
        configuration.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        if (systemPackagesExtra != null) {
            configuration.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, systemPackagesExtra);
        }
        final Framework framework = new Felix(configuration);
        framework.start();
        return framework;
    }

    /**
     * Starts the bundle jar named by the system property polyscope.bundle in Felix, opens the window
     * with a node for each name given, then reads commands from standard input.
     *
     * @param args Names of the nodes already in the program when the window opens.
     */
    public static void main(final String[] args) throws Exception {
        final File bundleJar = new File(System.getProperty("polyscope.bundle"));
        final JarFile jarFile = new JarFile(bundleJar);
        // The class path exports the API at the bundle's own version, so both share its classes.
        final String apiExport = jarFile.getManifest().getMainAttributes().getValue(Constants.EXPORT_PACKAGE);
        jarFile.close();
        final Framework framework = startFramework("polyscope-felix", apiExport);
        final BundleContext context = framework.getBundleContext();
        final Bundle bundle = context.installBundle(bundleJar.toURI().toString());
        bundle.start();
        final PolyscopeContributionLifecycleService service =
                context.getService(context.getServiceReference(PolyscopeContributionLifecycleService.class));

        final Map<String, Urcap> urcaps = new HashMap<String, Urcap>();
        final Polyscope polyscope = new Polyscope();
        for (String name : args) {
            polyscope.addNode(polyscope.getProgram(), new ProgramNode(urcap(name, urcaps, service)._backend));
        }
        // As in PolyScope, the window opens after the bundle is already polling.
        polyscope.open();

        final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("quit")) {
            final String[] words = line.trim().split("\\s+", 2);
            final String command = words[0];
            final String name = words.length == 2 ? words[1] : null;
            if (name != null && command.equals("add")) {
                polyscope.addNode(polyscope.getProgram(), new ProgramNode(urcap(name, urcaps, service)._backend));
            } else if (name != null && command.equals("remove")) {
                final ProgramNode node = urcaps.containsKey(name) ? polyscope.findNode(urcaps.get(name)._backend) : null;
                if (node != null) {
                    polyscope.removeNode(node);
                }
            } else if (name != null && command.equals("untrack")) {
                if (urcaps.containsKey(name)) {
                    service.removePolyscopeContributionLifecycleListener(urcaps.get(name)._backend, urcaps.get(name)._listener);
                }
            } else {
                System.out.println(COMMANDS);
            }
        }

        bundle.stop();
        System.out.println("PolyscopeContributionLifecycleService still registered: "
                + (context.getServiceReference(PolyscopeContributionLifecycleService.class) != null));
        framework.stop();
        framework.waitForStop(10000);
        polyscope.close();
        System.exit(0);
    }

    private static Urcap urcap(final String name, final Map<String, Urcap> urcaps,
                               final PolyscopeContributionLifecycleService service) {
        Urcap urcap = urcaps.get(name);
        if (urcap == null) {
            urcap = new Urcap(name);
            urcaps.put(name, urcap);
            service.addPolyscopeContributionLifecycleListener(urcap._backend, urcap._listener);
        }
        return urcap;
    }

    /**
     * A program node. Its back-end is reached by reflection through contribution.nodeBackend, and
     * shown in the tree by its toString.
     */
    public static class ProgramNode extends DefaultMutableTreeNode {
        private final NodeContribution contribution;

        /**
         * @param nodeBackend Back-end of the node.
         */
        public ProgramNode(final Object nodeBackend) {
            super(nodeBackend);
            contribution = new NodeContribution(nodeBackend);
        }
    }

    private static class NodeContribution {
        private final Object nodeBackend;

        NodeContribution(final Object nodeBackend) {
            this.nodeBackend = nodeBackend;
        }
    }

    /**
     * A sample URCap node back-end. Create one per name: all the nodes of a back-end are one
     * contribution.
     */
    public static class SampleBackend implements LifecycleTrackableContribution {
        private final ContributionUuid _contributionUuid;

        /**
         * @param name Name of the contribution, with a random runtime UUID.
         */
        public SampleBackend(final String name) {
            final UUID runtimeUuid = UUID.randomUUID();
            _contributionUuid = new ContributionUuid() {
                @Override
                public UUID getRuntimeUuid() {
                    return runtimeUuid;
                }

                @Override
                public String getName() {
                    return name;
                }
            };
        }

        @Override
        public ContributionUuid getContributionUuid() {
            return _contributionUuid;
        }

        @Override
        public String toString() {
            return _contributionUuid.getName();
        }
    }

    /** A sample back-end of one name and the listener that prints its events. */
    private static class Urcap {
        private final SampleBackend _backend;
        private final PolyscopeContributionLifecycleListener _listener;

        Urcap(final String name) {
            _backend = new SampleBackend(name);
            _listener = new PolyscopeContributionLifecycleListener() {
                @Override
                public void contributionAddedToProgramTree() {
                    System.out.println(name + " added to the program tree");
                }

                @Override
                public void contributionRemovedFromProgramTree() {
                    System.out.println(name + " removed from the program tree");
                }
            };
        }
    }
}
