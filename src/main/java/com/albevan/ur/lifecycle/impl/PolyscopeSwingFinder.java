package com.albevan.ur.lifecycle.impl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.JTree;

/**
 * Helper class to find Swing components (GUI widgets) in Polyscope from the swing component tree.
 */
public class PolyscopeSwingFinder {
    private static final String POLYSCOPE_FRAME_NAME = "urgui.URGUI";
    private static final String PROGRAM_TREE_SWING_COMPONENT_NAME = "programTree.ProgramPanel";

    /**
     * This method is used to get the PolyScope main window's root pane.
     *
     * @return Polyscope window's root pane, or null if the window is not found.
     */
    JRootPane getPolyscopeRootPane() {
        // The first frame with a matching name wins. It must be a JFrame, or the cast throws
        // ClassCastException.
        for (Frame frame : JFrame.getFrames()) {
            if (frame.getName() != null && frame.getName().equals(POLYSCOPE_FRAME_NAME)) {
                return ((JFrame) frame).getRootPane();
            }
        }

        return null;
    }

    /**
     * This method is used to get a reference to the JTree that contains the program tree.
     *
     * @param container starting container from the GUI element tree.
     * @return JTree component corresponding to the PolyScope program tree.
     */
    JTree getProgramTree(final Container container) throws ProgramTreeNotFoundException {
        // Look for the Swing component name in the current level of the Swing tree.
        for (Component component : container.getComponents()) {
            // Depth-first search in component order; the first component with the matching name is
            // returned.
            if (isComponentProgramTree(component)) {
                return (JTree) component;
            }
            else if (component instanceof Container) {
                // JTree not found, need to go deeper.
                Container childContainer = (Container) component;
                try {
                    // A failed subtree throws. Catching it lets the search continue with the next
                    // sibling.
                    return getProgramTree(childContainer);
                } catch (ProgramTreeNotFoundException ignored) {
                }
            }
        }

        // Base/exit condition: Program tree not found
        throw new ProgramTreeNotFoundException();
    }

    boolean isComponentProgramTree(Component component) {
        // Exact, case-sensitive comparison against the component's Swing name.
        return (component.getName() != null && component.getName().equals(PROGRAM_TREE_SWING_COMPONENT_NAME));
    }
}
