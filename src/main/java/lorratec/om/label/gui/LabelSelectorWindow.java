/*
 * Modal dialog in which the user picks labels from a categorized, scrollable list panel. The
 * selector setters only store lists and a force flag. initDialog builds the GUI, then
 * updateLabelList fills the panel, either from a list given to the constructor or from the client
 * label manager's private, public and role labels sorted by name, and pushes the stored selection
 * and preselection into it. While the dialog is visible it listens for label management events and
 * rebuilds the list on the Swing thread, keeping the user's current choices. Results are read back
 * from the panel.
 */
package lorratec.om.label.gui;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import lorratec.awt.AbstractDialog;
import lorratec.awt.AbstractOkCancelDialog;
import lorratec.awt.GBC;
import lorratec.awt.ImageIconManager;
import lorratec.awt.actions.Action;
import lorratec.entity.tmr.actions.label.CreateLabelAction;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.label.ClientLabelManager;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.om.label.LabelManagementEvent;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class LabelSelectorWindow extends AbstractOkCancelDialog implements LabelSelector,IEventListener
{
    public static final String WINDOW_TITLE = Language.translate("Label selection");

    private boolean isMultiSelectionAllowed = true;

    /**
     * Labels offered when usePredefinedList is set; only the constructors that take a list set
     * both, otherwise labels come from the client label manager.
     */
    private LabelList available = null;
    private boolean usePredefinedList = false;

    /**
     * Selection and preselection wait here until updateLabelList pushes them into the panel; the
     * setters store the caller's list reference, so clearSelection empties that same list object.
     */
    private LabelList selection = new LabelList();
    private LabelList preselection = new LabelList();
    private CategorizedLabelListPanel labelsPanel;
    /**
     * Read only in buildGUI, so it reaches the panel only if set before the GUI is built.
     */
    private boolean forceSelection = false;

    public LabelSelectorWindow(Frame parent)
    {
        super(parent, WINDOW_TITLE);
    }

    public LabelSelectorWindow(Dialog parent)
    {
        super(parent, WINDOW_TITLE);
    }

    public LabelSelectorWindow(Frame parent, boolean isMultiSelectionAllowed)
    {
        super(parent, WINDOW_TITLE);
        this.isMultiSelectionAllowed = isMultiSelectionAllowed;
    }

    public LabelSelectorWindow(Dialog parent, boolean isMultiSelectionAllowed)
    {
        super(parent, WINDOW_TITLE);
        this.isMultiSelectionAllowed = isMultiSelectionAllowed;
    }

    public LabelSelectorWindow(Frame parent, boolean isMultiSelectionAllowed,LabelList list)
    {
        super(parent, WINDOW_TITLE);
        this.isMultiSelectionAllowed = isMultiSelectionAllowed;
        this.usePredefinedList = true;
        this.available = list;
    }

    public LabelSelectorWindow(Dialog parent, boolean isMultiSelectionAllowed,LabelList list)
    {
        super(parent, WINDOW_TITLE);
        this.isMultiSelectionAllowed = isMultiSelectionAllowed;
        this.usePredefinedList = true;
        this.available = list;
    }


    @Override
    protected void initDialog()
    {
        super.initDialog();
        // Provisional size; buildGUI replaces it after pack with one derived from the smallest
        // screen.
        setPreferredSize(new Dimension(500,600));
        // The panel must exist before updateLabelList fills it, hence this order.
        buildGUI();
        updateLabelList();
    }

    private void buildGUI()
    {
        // Being modal, setVisible(true) blocks until the dialog closes, which is why setVisible
        // registers its listener before calling super.
        setModal(true);
        // main panel
        Container contentPane = getMainPanel();
        contentPane.setLayout(new GridBagLayout());
        // title zone
        JLabel title = new JLabel(WINDOW_TITLE, ImageIconManager.getInstance().retrieveDefaultIcon("label_32.png"), SwingConstants.LEFT);
        title.setHorizontalAlignment(SwingConstants.LEFT);
        title.setFont(title.getFont().deriveFont(20.0f).deriveFont(Font.BOLD));
        title.setOpaque(true);
        title.setIconTextGap(15);
        title.setBackground(UIManager.getColor("Lorratec.dialog.title.banner.background"));
        title.setForeground(UIManager.getColor("Lorratec.dialog.title.banner.foreground"));
        title.setBorder(new EmptyBorder(5, 5, 5, 5));
        GBC gbc = new GBC(0, 0).setWeight(1.0, 0.0).setAnchor(GBC.LINE_START).setInsets(10, 0, 10, 5).setFill(GBC.HORIZONTAL);
        contentPane.add(title, gbc);
        //Add Button
        if(ClientLabelManager.getInstance().isLabelManagementAllowed()||ClientLabelManager.getInstance().isLabelExtraManagementAllowed())
        {
            JPanel controlsPanel = new JPanel();
            controlsPanel.setOpaque(false);
            controlsPanel.setLayout(new GridBagLayout());
            gbc = new GBC(0, 1).setWeight(1.0, 0.0).setFill(GBC.HORIZONTAL).setAnchor(GBC.PAGE_START).setInsets(10, 0, 10, 5);
            contentPane.add(controlsPanel, gbc);
            Action createAction = new CreateLabelAction(null,getOwner());
            JButton createButton = new JButton(createAction);
            gbc = new GBC(1, 0).setWeight(0.0, 1.0).setAnchor(GBC.PAGE_END);
            controlsPanel.add(createButton, gbc);
            gbc = new GBC(0, 0).setWeight(1.0, 1.0).setFill(GBC.BOTH);
            controlsPanel.add(Box.createRigidArea(new Dimension(5, 5)), gbc);
        }
        // list
        labelsPanel = new CategorizedLabelListPanel(this,true, true, false);
        labelsPanel.forceSelectedLabels(forceSelection);
        labelsPanel.setMaxWidth(500);
        final JScrollPane scroll = new JScrollPane(labelsPanel);
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(null);
        scroll.getVerticalScrollBar().setBlockIncrement(50);
        scroll.getVerticalScrollBar().setUnitIncrement(50);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // No horizontal scroll bar is ever shown, so the panel's width limit follows the scroll
        // pane width on each resize.
        scroll.getViewport().addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                labelsPanel.setMaxWidth(scroll.getSize().width);
            }
        });
        gbc = new GBC(0, 2).setWeight(1.0, 1.0).setFill(GBC.BOTH).setAnchor(GBC.PAGE_START).setInsets(10, 0, 10, 5);
        contentPane.add(scroll, gbc);
        pack();
        Dimension screenDimension = computeMinimumDimension();
        // Width is half the smallest screen width but at least 750, height three quarters of its
        // height: for screens of 1920x1080 and 1280x1024 the minimum is 1280x1024, giving 750 by
        // 768.
        setPreferredSize(new Dimension((int) Math.max(750, screenDimension.getWidth() / 2.0), (int) (screenDimension.getHeight() * 0.75)));
        setMinimumSize(new Dimension(500, 600));
        AbstractDialog.positionRelativeToBounds(this, getOwner().getBounds());
    }

    /**
     * Permet de calculer les dimensions minimales de notre écran.
     *
     * @return Dimension dimension minimale des écrans déclarés avec la VM graphique.
     */
    private static Dimension computeMinimumDimension()
    {
        GraphicsDevice gd;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // On calcul la dimension minimale des écrans.
        GraphicsDevice[] gs = ge.getScreenDevices();
        Dimension retour = new  Dimension();
        // Starts at Integer.MAX_VALUE so the first screen sets both values; with no screen devices
        // this maximum is returned unchanged.
        retour.setSize(Integer.MAX_VALUE,Integer.MAX_VALUE);
        for (int i = 0; i < gs.length; i++)
        {
            gd = gs[i];
            // Width and height are minimised separately, so the result may pair the narrowest
            // width of one screen with the lowest height of another.
            retour.setSize(Math.min(retour.getWidth(),gd.getDisplayMode().getWidth()),Math.min(retour.getHeight(),gd.getDisplayMode().getHeight()));
        }
        return retour;
    }
    
    private void updateLabelList()
    {
        List<Label> labelsToAdd = new ArrayList<Label>();
        // A predefined list is shown as given; otherwise the user's private labels, the public
        // labels and the user's role labels are merged.
        if (usePredefinedList)
            labelsToAdd.addAll(available);
        else
        {           
            labelsToAdd.addAll(ClientLabelManager.getInstance().getAvailableLabels().getPrivateLabels(thisLorratecApplication.getCurrentUserInstance()));
            labelsToAdd.addAll(ClientLabelManager.getInstance().getAvailableLabels().getPublicLabels());
            labelsToAdd.addAll(ClientLabelManager.getInstance().getAvailableLabels().getRoleLabel(thisLorratecApplication.getCurrentUserInstance()));
        }
        // The panel receives the labels in name order whatever their source.
        LabelList labels = new LabelList(VectorUtilities.sort(labelsToAdd, new LabelNameComparator()));
        labelsPanel.displayLabelList(labels);
        // Selection and preselection are reapplied after each display, so they survive the rebuild
        // triggered by label events.
        labelsPanel.selectLabels(selection);
        labelsPanel.preselectLabels(preselection);
    }

    @Override
    protected boolean validateInput() throws Exception
    {        
        // Any selection, including an empty one, is accepted.
        return true;
    }

    @Override
    public LabelList getSelectedLabels()
    {
        // Reads from the panel, not the selection field, so it reflects user clicks; labelsPanel
        // exists only after buildGUI.
        return labelsPanel.getSelectedLabels();
    }

    @Override
    public void selectLabels(LabelList labels)
    {
        // Stored only; shown when updateLabelList next runs.
        selection = labels;
    }
    
    @Override
    public void selectLabels(LabelList labels,boolean isForcedSelection)
    {
        this.selection = labels;
    }

    @Override
    public void preselectLabels(LabelList labelsToPreselect)
    {
        preselection = labelsToPreselect;
    }

    @Override
    public LabelList getPreselectedLabels()
    {
        return preselection;
    }

    @Override
    public void forceSelectedLabels(boolean forcedSelection)
    {
        this.forceSelection = forcedSelection;
    }

    @Override
    public void clearSelection()
    {
        // Clears the stored list, so a later rebuild does not restore it, as well as the panel.
        selection.clear();
        labelsPanel.clearSelection();
    }

    @Override
    public void labelSelectionChanged(LabelList selectedLabels)
    {
        // ne rien faire
    }

    @Override
    public void labelSelectionChanged(Label labelSelected, boolean selected)
    {
        // ne rien faire
    }

    @Override
    public void setVisible(boolean visible)
    {
        // Listens to label management only while shown, so a hidden window is not rebuilt.
        if (visible)
            ClientLabelManager.getInstance().getEventProducer().addEventListener(this);
        else
            ClientLabelManager.getInstance().getEventProducer().removeEventListener(this);
        super.setVisible(visible);
    }

    @Override
    public void eventReceived(Event event)
    {
        if (event instanceof LabelManagementEvent)
        {
            // Events may arrive off the Swing thread, so the rebuild is queued on the event
            // dispatch thread.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    // Captures the user's current choices first, since updateLabelList reapplies
                    // the selection field to the new list.
                    selection = getSelectedLabels();
                    updateLabelList();
                }
            });
        }
    }
}
