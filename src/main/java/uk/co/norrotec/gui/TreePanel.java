package uk.co.norrotec.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;

/**
 * Class to hold a tree on the left for selecting a page and a panel on the
 * right with various panels on top of each other.
 *
 */

public class TreePanel
{

    /** Main panel containing the tree on the left and the panels on the right. */
    private final JPanel mainPanel;

    /**
     * Container on the right holding the card panels, one shown at a time.
     */
    private final JPanel rightPanel;

    /** Root tree node for cards. */
    private final DefaultMutableTreeNode root;

    /** Current group node; set to the root node. */
    private final DefaultMutableTreeNode lastGroup;

    /** The summary tree on the left. */
    private final JTree tree;

    /** Tree model for summary tree. */
    private final DefaultTreeModel treeModel;

    /** Currently selected card. */
    private Pane selectedPane;

    /** Root pane with associated information. */
    private final Pane rootPane;

    /** List of panes for each tag. */
    private final Map<String, Pane> panes;

    /** Value event listener for specified cards. */
    private final ValueListener statusListener;

    /** List of listeners for selection changes. */
    private final ValueEventSource listeners;

    /**
     * Pane class to aid in accessing panes in tree.
     */

    public class Pane
    {
        /** Tree node to which this pane is attached. */
        private DefaultMutableTreeNode node;

        /** Parent tree pane, if there is one. */
        private Pane parent;

        /** Panel containing the card displayed on the right. */
        private JComponent component;

        /** Card implementation. */
        private TreeCard card;


        /**
         * Create a tree pane.
         *
         * @param parent1
         *            Parent pane, if there is one.
         *
         * @param card1
         *            Card to be associated with this pane.
         */

        private Pane(Pane parent1, TreeCard card1)
        {
            parent = parent1;
            card = card1;
            component = card.getPanel();
            component.setBorder(BorderFactory.createRaisedBevelBorder());
            // Panes are registered by card tag. A duplicate tag replaces the earlier entry here
            // and in the card layout, so tags must be unique.
            panes.put(card.getTag(), this);
            node = new DefaultMutableTreeNode(this);
        }


        /**
         * Return name for use in tree.
         *
         * @return Name for use in tree.
         */

        public String toString()
        {
            return card.getName();
        }


        /**
         * Return tag of card.
         *
         * @return Tag of card.
         */

        private String getTag()
        {
            return card.getTag();
        }


        /**
         * Return component to be displayed on the right.
         *
         * @return Component to be displayed on the right.
         */

        private JComponent getComponent()
        {
            return component;
        }


        /**
         * Return tool tip text from card.
         *
         * @return Tool tip text from card.
         */

        private String getToolTipText()
        {
            return card.getToolTipText();
        }


        /**
         * Return help action from card.
         *
         * @return Action for help button.
         */

        private Action getHelpAction()
        {
            return card.getHelpAction();
        }


        /**
         * Return default button from card.
         *
         * @return Default button.
         */

        private JButton getDefaultButton()
        {
            return card.getDefaultButton();
        }


        /**
         * Add a child tree pane.
         *
         * @param card1
         *            Card to be associated with this pane.
         *
         * @return The newly added pane.
         */

        public Pane addPane(TreeCard card1)
        {
            Pane pane = new Pane(this, card1);
            node.add(pane.node);
            // The card's panel is added to the CardLayout under its tag, which the selection
            // listener uses to show it.
            rightPanel.add(pane.getComponent(), card1.getTag());
            // Structure change is signalled from the root, so the whole tree refreshes after each
            // addition.
            treeModel.nodeStructureChanged(root);
            // Status events from the card repaint its node. The event source must be the card
            // itself, since the listener casts it to TreeCard and looks it up by tag.
            card1.addStatusListener(statusListener);
            return pane;
        }


        /** Select this pane in the tree. */
        public void setSelected()
        {
            TreePath path = new TreePath(node.getPath());
            tree.setSelectionPath(path);
        }


        /** Initialize card for display. */
        private void initialize()
        {
            card.initialize();
        }
    }


    /**
     * Create a new tree panel.
     *
     * @param helpAction1
     *            Action to be associated with help for root pane.
     *
     * @param scrolled
     *            Tree is scrollable.
     */

    public TreePanel(Action helpAction1, boolean scrolled)
    {
        panes = new HashMap<String, Pane>();
        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());

        // The root card has an empty tag and name. Its help action is the final fallback in
        // getHelpAction().
        TextCard rootCard = new TextCard("", "", "Root pane");
        rootCard.setHelpAction(helpAction1);
        rootPane = new Pane(null, rootCard);
        selectedPane = rootPane;
        root = rootPane.node;
        treeModel = new DefaultTreeModel(root);
        tree = new JTree(treeModel);
        tree.getSelectionModel()
                .setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        ToolTipManager.sharedInstance().registerComponent(tree);
        tree.setCellRenderer(new Renderer(tree.getCellRenderer()));
        // Clicking the tree does not run the focused field's InputVerifier, so the tree can be
        // used even while a field holds invalid text.
        tree.setVerifyInputWhenFocusTarget(false);
        lastGroup = root;
        if (scrolled)
        {
            JScrollPane scrollPane = new JScrollPane(tree);
            mainPanel.add(scrollPane, BorderLayout.WEST);
        }
        else
        {
            tree.setBorder(BorderFactory.createEtchedBorder());
            mainPanel.add(tree, BorderLayout.WEST);
        }
        statusListener = new ValueListener()
        {
            public void valueChanged(ValueEvent e)
            {
                // The pane is found by the card's tag. A card added without addPane() would give
                // null here.
                TreeCard card = (TreeCard) e.getSource();
                Pane pane = panes.get(card.getTag());
                treeModel.nodeChanged(pane.node);
            }
        };

        rightPanel = new JPanel();
        rightPanel.setLayout(new CardLayout());
        mainPanel.add(rightPanel, BorderLayout.CENTER);
        listeners = new ValueEventSource();

        tree.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                DefaultMutableTreeNode treeNode =
                        (DefaultMutableTreeNode) tree
                                .getLastSelectedPathComponent();
                // Deselection leaves the previous pane selected and fires no event.
                if (treeNode == null)
                    return;
                selectedPane = (Pane) treeNode.getUserObject();
                CardLayout cl = (CardLayout) rightPanel.getLayout();
                cl.show(rightPanel, selectedPane.getTag());
                // The card is initialised each time it is shown, not only the first time.
                selectedPane.initialize();
                // The event source is the anonymous TreeSelectionListener, not the TreePanel.
                listeners.fireValueChanged(this);
            }
        });
    }


    /**
     * Return main panel containing the Summary tree and the panel on the right.
     *
     * @return The panel containing the tree and the cards.
     */

    public JPanel getPanel()
    {
        return mainPanel;
    }


    /**
     * Return the help action of the selected pane, or of its nearest ancestor
     * that has one.
     *
     * @return The help action that corresponds with the selected card.
     */

    public Action getHelpAction()
    {
        Pane p = selectedPane;
        while (p != null)
        {
            Action a = p.getHelpAction();
            if (a != null)
            {
                return a;
            }
            // The search walks up parent panes until it reaches the root, whose parent is null.
            p = p.parent;
        }
        return null;
    }


    /**
     * Return default button of selected card.
     *
     * @return The default button as defined by the card.
     */

    public JButton getDefaultButton()
    {
        return selectedPane.getDefaultButton();
    }


    /**
     * Sets the number of rows to be displayed in the tree.
     *
     * @param count
     *            The number of rows to display; or <b>0</b> to use the
     *            number of panes plus one.
     */

    public void setVisibleRowCount(int count)
    {
        if (count == 0)
        {
            // panes includes the root pane, so panes.size() + 1 is one more than the total node
            // count, including the root.
            count = panes.size() + 1;
        }
        tree.setVisibleRowCount(count);
    }


    /**
     * Determines whether the root node is visible or not.
     *
     * @param rootVisible1 If true, the root node is made visible
     */

    public void setRootVisible(boolean rootVisible1)
    {
        tree.setRootVisible(rootVisible1);
    }


    /**
     * Determines whether or not the root node handles are displayed.
     *
     * @param newValue If true and rootVisible is true then handles are
     *                 displayed at the root node.
     */

    public void setShowsRootHandles(boolean newValue)
    {
        tree.setShowsRootHandles(newValue);
    }


    /**
     * Set selected card.
     *
     * @param tag
     *            Card to show as active.
     */

    public void setSelected(String tag)
    {
        Pane newPane = panes.get(tag);
        if (newPane != null)
        {
            newPane.setSelected();
        }
    }


    /**
     * Set selected row.
     *
     * @param row
     *            Single row to show as active.
     */

    public void setSelected(int row)
    {
        tree.setSelectionRow(row);
    }


    /**
     * Get tag of currently selected card.
     *
     * @return The tag of the card selected by the user.
     */

    public String getSelectedTag()
    {
        return selectedPane.getTag();
    }


    /**
     * Get index of currently selected card.
     *
     * @return The index of the card selected by the user.
     */

    public int getSelectedRow()
    {
        return tree.getMinSelectionRow();
    }


    /**
     * Class that delegates to default renderer but sets the tool tip from the
     * card and sets background colour according to card status.
     */

    private class Renderer implements TreeCellRenderer
    {

        /** Renderer to delegate to. */
        private TreeCellRenderer renderer;


        /**
         * Create a new TreeCellRenderer delegating to the given renderer.
         *
         * @param renderer1
         *            Renderer to delegate to.
         */

        Renderer(TreeCellRenderer renderer1)
        {
            renderer = renderer1;
        }


        /**
         * Return component for rendering cell.
         *
         * @param tree1
         *            Tree which to which cell belongs.
         *
         * @param value
         *            Value associated with the node.
         *
         * @param selected
         *            Node is selected.
         *
         * @param expanded
         *            Node is expanded.
         *
         * @param leaf
         *            Node is leaf.
         *
         * @param row
         *            Node index in tree.
         *
         * @param hasFocus
         *            Indicate that tree has focus.
         *
         * @return A renderer for the specified cell in the tree.
         */

        public Component getTreeCellRendererComponent(JTree tree1,
                                                      Object value,
                                                      boolean selected,
                                                      boolean expanded,
                                                      boolean leaf, int row,
                                                      boolean hasFocus)
        {
            JComponent c =
                           (JComponent) renderer
                                   .getTreeCellRendererComponent(tree1, value,
                                                                 selected,
                                                                 expanded, leaf,
                                                                 row, hasFocus);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            Pane pane = (Pane) node.getUserObject();
            c.setToolTipText(pane.getToolTipText());
            if (c instanceof DefaultTreeCellRenderer)
            {
                DefaultTreeCellRenderer r = (DefaultTreeCellRenderer) c;
                // Error takes precedence over unapplied changes. This only applies when the
                // delegate is a DefaultTreeCellRenderer.
                Color colour =
                               pane.card.hasError() ? Gui.COLOUR_BACKGROUND_ERROR
                                       : pane.card.hasUnappliedChanges() ? Gui.COLOUR_BACKGROUND_UNAPPLIED
                                               : Gui.COLOUR_BACKGROUND_NORMAL;
                r.setBackgroundNonSelectionColor(colour);
            }
            return c;
        }

    }


    /**
     * Adds a card by attaching it to the root pane.
     *
     * @param card
     *            The card to be attached at the root.
     *
     * @return The newly added pane.
     */

    public Pane addPane(TreeCard card)
    {
        return rootPane.addPane(card);
    }


    /**
     * Expands all the nodes in the tree.
     */

    public void expandAll()
    {
        // getRowCount() is re-read on each pass, so rows revealed by expanding are expanded too.
        for (int i = 0; i < tree.getRowCount(); ++i)
        {
            tree.expandRow(i);
        }
    }


    /**
     * Add listener to be notified when there is a selection event.
     *
     * @param listener
     *            The value change listener to add.
     */

    public void addValueListener(ValueListener listener)
    {
        listeners.addListener(listener);
    }


    /**
     * Remove listener.
     *
     * @param listener
     *            The value change listener to remove.
     */

    public void removeValueListener(ValueListener listener)
    {
        listeners.removeListener(listener);
    }
}
