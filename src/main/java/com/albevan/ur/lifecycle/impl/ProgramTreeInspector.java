package com.albevan.ur.lifecycle.impl;

import com.albevan.ur.lifecycle.api.ContributionUuid;
import com.albevan.ur.lifecycle.api.LifecycleTrackableContribution;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * This class has two functions:
 *   1) Get the node back-end for a given TreeNode in the program tree.
 *   2) Get the list of all the unique contributions in the program tree.
 */
public class ProgramTreeInspector
{
    /**
     * Field name of the contribution in a program tree node.
     */
    private static final String CONTRIBUTION_FIELD_NAME = "contribution";

    /**
     * Field name of the back-end in a contribution.
     */
    private static final String NODE_BACKEND_FIELD_NAME = "nodeBackend";


    /**
     * This method parses the program tree and returns the set of all the different contributions currently
     * in the tree. Multiple instances of the same unique contribution in the tree return only one UUID in value.
     *
     * @param programTree Program tree to parse.
     */
    public Set<ContributionUuid> getCurrentContributions(final JTree programTree)
    {
        // The root node is used as the entry point for the tree traversal.
        final DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) programTree.getModel().getRoot();
        // The root node itself is never inspected, only its descendants.
        return getContributionsInSubTree(rootNode);
    }

    /**
     * Recursive private method to inspect the program tree and get all the unique contributions.
     *
     * @param treeNode Root of a given sub tree to inspect.
     * @return The set of all the unique contributions in the sub tree.
     */
    private Set<ContributionUuid> getContributionsInSubTree(final TreeNode treeNode) {
        final Set<ContributionUuid> contributions = new HashSet<ContributionUuid>();
        final Enumeration treeNodeChildEnumeration = treeNode.children();
        while (treeNodeChildEnumeration.hasMoreElements()) {
            // Every child must be a DefaultMutableTreeNode, or this cast throws
            // ClassCastException.
            DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) treeNodeChildEnumeration.nextElement();
            final LifecycleTrackableContribution programNodeContributionFromTreeNode =
                    getProgramNodeContributionFromTreeNode(currentNode);
            if (programNodeContributionFromTreeNode != null) {
                // The set deduplicates by ContributionUuid equality, so many nodes of one
                // contribution yield one entry.
                contributions.add(programNodeContributionFromTreeNode.getContributionUuid());
            }

            // Recursion depth equals the depth of the program tree.
            contributions.addAll(getContributionsInSubTree(currentNode));
        }

        return contributions;
    }

    /**
     * This method finds the node back-end (contribution) for a specific TreeNode of the program tree.
     *
     * @param treeNode Node on which we desire to get the contribution back-end.
     * @return The node back-end or null if it could not be found.
     */
    private LifecycleTrackableContribution getProgramNodeContributionFromTreeNode(final DefaultMutableTreeNode treeNode) {
        try {
            // getDeclaredField searches only the node's exact runtime class. A field declared in a
            // superclass gives NoSuchFieldException, and the node is treated as untracked.
            final Field treeNodeContributionField = treeNode.getClass().getDeclaredField(CONTRIBUTION_FIELD_NAME);
            treeNodeContributionField.setAccessible(true);   // Hack to get a private field's value
            final Object treeNodeContributionFieldValue = treeNodeContributionField.get(treeNode);

            // If the contribution field holds null, getClass() throws NullPointerException. It is
            // not caught here, so the whole poll is skipped and logged.
            final Field backendField = treeNodeContributionFieldValue.getClass().getDeclaredField(NODE_BACKEND_FIELD_NAME);
            backendField.setAccessible(true); // Hack to get a private field's value
            final Object backendFieldValue = backendField.get(treeNodeContributionFieldValue);

            // instanceof is also false for a null back-end, so nodes without one return null.
            if ( !(backendFieldValue instanceof LifecycleTrackableContribution) ) {
                // Not a trackable contribution, do not report with its backend
                return null;
            }

            return (LifecycleTrackableContribution) backendFieldValue;
        }
        catch (NoSuchFieldException reflectEx)
        {
            // Node without a contribution back-end, not tracked
            return null;
        }
        catch (IllegalAccessException reflectEx)
        {
            // Should never happen, not solvable
            return null;
        }

    }
}
