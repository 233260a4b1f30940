/*
 * Builds a status bar strip inside a viewer's information panel. From it the user picks a
 * comparison mode in a popup menu, sees whether the viewer is the registration reference, and
 * chooses between two anatomical comparison algorithms with radio buttons. The constructor
 * subscribes to the viewer's event producer, so each ComparisonModeChangeEvent calls
 * refreshStatusBar, which resets the button text and panel visibility from the viewer's mode and
 * the RegistrationManager singleton. Menu choices go through changeComparisonMode, which stops the
 * current comparison, sets the new state and asks ViewerManager to refresh. Algorithm choices
 * restart comparison through ImageSliceViewerComparisonStarter.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;

import lorratec.awt.ImageIconManager;
import lorratec.awt.ViewerManager;
import lorratec.om.image.anatomicalcomparison.v3.registration.RegistrationManager;
import lorratec.om.image.events.ComparisonModeChangeEvent;
import lorratec.util.DebugTools;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;

@Deprecated
public class ComparisonStatusBarComponent extends JPanel {
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REGISTRATION);

    /**
     * COMP_STR, REF_STR, REG_STR and the three mode labels also feed the width estimate in
     * computePreferedSize, so changing their text changes that estimate.
     */
    private static final String COMP_STR = "Comparison";
    private static final String REG_STR = "Registration mode";
    private static final String REF_STR = "Viewer is reference";
    private static final String ANAT_STR = "Anatomical";
    private static final String BED_STR = "Bed";
    private static final String FREE_STR = "Free";
    private static final String SET_AS_REF_STR = "Set as reference";
    private static final String NO_COMP_STR = "No comparison";
    private static final String ALGO_STR = "Algorithm";
    private static final String ALGO_EXTERNAL_STR = "FEI";
    private static final String ALGO_V2_STR = "V2";

    // The corresponding viewer
    private MprImageWindow viewer;
    // Information panel of the viewer
    private JPanel container;
    private MprImageWindowActions actions;
    // Status Bar Layout
    private GridBagConstraints gbc;
    private JButton registrationButton;
    private JPopupMenu registrationMenu;
    JMenuItem freeItem;
    JMenuItem bedItem;
    JMenuItem anatomicalItem;
    JMenuItem noComparison;
    JSeparator separator;
    JMenuItem setAsReference;
    JPanel refPanel;
    JSeparator refSep;
    JLabel refLabel;
    JPanel algoPanel;
    JSeparator algoSep;
    JRadioButton feiRadioButton;
    JRadioButton V2RadioButton;
    ButtonGroup algoGroup;

    /**
     * Icons are fetched per instance at construction; createMenuItem skips setIcon when an icon
     * comes back null, so a menu item can show text only.
     */
    Icon freeIcon = ImageIconManager.getInstance().retrieveDefaultIcon("img-reg-free_32.png");
    Icon bedIcon = ImageIconManager.getInstance().retrieveDefaultIcon("img-reg-bed_32.png");
    Icon anatomicalIcon = ImageIconManager.getInstance().retrieveDefaultIcon("img-reg-anat_32.png");
    Icon setAsReferenceIcon = ImageIconManager.getInstance().retrieveDefaultIcon("mpr_32.png");
    Icon noComparisonIcon = ImageIconManager.getInstance().retrieveDefaultIcon("no_tool.png");

    /**
     * All menu items share this single listener, so changeComparisonMode tells them apart by the
     * event source.
     */
    private ActionListener menuItemActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            changeComparisonMode(e);
        }
    };

    private ActionListener algoRadioButtonActionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            final RegistrationManager registrationManager = RegistrationManager.getInstance();
            // Choosing V2 forces the restriction cause BY_REQUEST, and choosing the external
            // algorithm clears it to NONE, before comparison is restarted from this viewer.
            registrationManager.forceComparisonRestriction(
                    e.getSource() == V2RadioButton ? RegistrationManager.AnatomicalComparisonRestrictionCause.BY_REQUEST : RegistrationManager.AnatomicalComparisonRestrictionCause.NONE);
            final ImageSliceViewerComparisonStarter imageSliceViewerComparisonStarter = new ImageSliceViewerComparisonStarter(viewer);
            imageSliceViewerComparisonStarter.setOriginalViewer(viewer);
            // The id stays empty unless trace logging is on, so the hash and timestamp string is
            // built only when it will be logged.
            String initializeID = "";
            if (LOGGER.isTraceEnabled()) {
                initializeID =
                        "ComparisonToggleAction request from Viewer #" + viewer.hashCode() + " @" + DebugTools.getTimeStamp(System.currentTimeMillis());
                LOGGER.trace("Trigger ImageSliceViewerComparisonStarter.compare from {}", initializeID);
            }
            imageSliceViewerComparisonStarter.compare(initializeID);
        }
    };

    /**
     * -1 means not yet computed; computePreferedSize fills it once and then never recomputes it.
     */
    private int preferredWidth = -1;


    @Deprecated
    public ComparisonStatusBarComponent(MprImageWindow viewer, GridBagConstraints gbc) {
        this.viewer = viewer;
        container = viewer.getInfoPanel();
        // getActions must return an MprImageWindowActions here, or the cast throws
        // ClassCastException.
        this.actions = ((MprImageWindowActions)viewer.getActions());
        // The caller's constraints object is kept as is, so the gridx increment in buildStatusBar
        // is visible to the caller too.
        this.gbc = gbc;

        viewer.getEventProducer().addEventListener(new IEventListener() {
            @Override
            public void eventReceived(Event<?> event) {
                // Other event types from the viewer are ignored.
                if (event instanceof ComparisonModeChangeEvent) {
                    refreshStatusBar();
                }
            }
        });

        buildStatusBar();
    }

    private void buildStatusBar() {
        setBorder(new EmptyBorder(-5, -5, -5, -5));
        setLayout(new FlowLayout(FlowLayout.LEADING));

        // Advancing gridx places this strip in the next grid bag column of the info panel.
        gbc.gridx++;

        container.add(this, gbc);

        // COMPARISON
        // Comparison button creation
        registrationButton = new JButton(REG_STR + " : " + NO_COMP_STR);
        registrationButton.setBorder(new EmptyBorder(0, 0, 0, 0));
        add(registrationButton);

        // Comparison button's menu creation
        buildRegistrationMenu();

        registrationButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                Point p = getMousePosition();
                // Centers the menu on the pointer and lifts it above the button by its own height;
                // with the pointer at x 100 and a menu 120 wide, x becomes 40.
                int x = (int) (p.getX() - registrationMenu.getWidth() / 2);
                int y = -registrationMenu.getHeight();
                // Highlighting is refreshed just before showing, so the marked item matches the
                // viewer's mode at click time.
                updateSelectedItem();
                registrationMenu.show(registrationButton, x, y);

            }
        });

        // REFERENCE
        refPanel = new JPanel();
        refSep = newSep();
        refLabel = new JLabel(REF_STR);
        refPanel.add(refSep);
        refPanel.add(refLabel);
        // Hidden until refreshStatusBar sees anatomical mode on a viewer that is the registration
        // reference.
        refPanel.setVisible(false);
        add(refPanel);

        // ALGORITHMS
        algoPanel = new JPanel();
        feiRadioButton = new JRadioButton(ALGO_EXTERNAL_STR);
        feiRadioButton.addActionListener(algoRadioButtonActionListener);
        V2RadioButton = new JRadioButton(ALGO_V2_STR);
        V2RadioButton.addActionListener(algoRadioButtonActionListener);

        // The ButtonGroup keeps the two algorithm buttons mutually exclusive.
        algoGroup = new ButtonGroup();
        algoGroup.add(feiRadioButton);
        algoGroup.add(V2RadioButton);
        algoPanel.add(newSep());
        algoPanel.add(new JLabel(ALGO_STR + " : "));
        algoPanel.add(feiRadioButton);
        algoPanel.add(V2RadioButton);
        // Shown by refreshStatusBar only while the viewer is in anatomical mode.
        algoPanel.setVisible(false);
        add(algoPanel);

        add(newSep());
        
        setVisible(true);

        // Sets the initial text and visibility; the whole strip hides when ViewerManager's global
        // comparison mode is not positive.
        refreshStatusBar();
    }

    private JSeparator newSep() {
        JSeparator s = new JSeparator(SwingConstants.VERTICAL);
        // Reads the registration button's foreground, so newSep must run only after that button
        // exists, as buildStatusBar ensures.
        s.setBackground(registrationButton.getForeground());
        s.setPreferredSize(new Dimension(6, 12));
        s.setAlignmentX(0.5f);
        return s;
    }


    private void computePreferedSize(Graphics g) {
        // Skips while no Graphics or font metrics are available, leaving the value at -1 so a
        // later paint or refresh can retry.
        if(preferredWidth == -1 && g!=null && g.getFontMetrics()!=null) {
            FontMetrics fm = g.getFontMetrics();
            int regWdt = fm.stringWidth(COMP_STR);
            int refWdt = fm.stringWidth(REF_STR);
            int algoWdt = fm.stringWidth(REG_STR);
            int validWdt = Collections.max(Arrays.asList(fm.stringWidth(FREE_STR), fm.stringWidth(BED_STR), fm.stringWidth(ANAT_STR)));
            // The variable algoWdt holds the registration-mode label width. With widths of 70 for
            // the comparison label, 110 for the reference label, 100 for the registration label
            // and 60 for the widest mode, the result is 70 + max(110, 100 + 60 + 20) + 20 = 270.
            preferredWidth = regWdt + Math.max(refWdt, algoWdt + validWdt + 20) + 20;
        }
    }

    public void refreshStatusBar() {

        // The global ViewerManager mode decides visibility, while this viewer's own mode decides
        // the label shown.
        if (ViewerManager.getComparisonMode() > 0) {
            setVisible(true);
            computePreferedSize(viewer.getGraphics());
            String compModeStr;
            // Codes 0 to 3 map to labels; mode 2 gives "Registration mode : Bed", and any other
            // code leaves the text after the colon empty.
            switch (viewer.getComparisonMode()) {
                case 0:
                    compModeStr = NO_COMP_STR;
                    break;
                case 1:
                    compModeStr = FREE_STR;
                    break;
                case 2:
                    compModeStr = BED_STR;
                    break;
                case 3:
                    compModeStr = ANAT_STR;
                    break;
                default:
                    compModeStr = "";
                    break;
            }
            registrationButton.setText(REG_STR + " : " + compModeStr);

            boolean activated = viewer.getComparisonMode() == ImageSliceViewer.COMPARISON_ANATOMY;
            algoPanel.setVisible(activated);
            if(activated) {
                RegistrationManager registrationManager = RegistrationManager.getInstance();
                // When the restriction comes from configuration, the external algorithm button is
                // disabled; nothing in this class enables it again.
                if (registrationManager.getRestrictionCause() == RegistrationManager.AnatomicalComparisonRestrictionCause.BY_CONFIG)
                    feiRadioButton.setEnabled(false);
                // The selection mirrors the manager's current version rather than the last button
                // clicked.
                if (registrationManager.getAnatomicalComparisonVersion() == RegistrationManager.AnatomicalComparisonVersion.EXTERNAL)
                    feiRadioButton.setSelected(true);
                else
                    V2RadioButton.setSelected(true);
            }

            // The reference label appears only in anatomical mode on the viewer flagged as
            // registration reference.
            refPanel.setVisible(viewer.getComparisonMode() == ImageSliceViewer.COMPARISON_ANATOMY && viewer.isRegistrationReference());
        } else
            setVisible(false);
        repaint();
    }

    private void buildRegistrationMenu() {
        registrationMenu = new JPopupMenu();
        anatomicalItem = createMenuItem(ANAT_STR, anatomicalIcon);
        bedItem = createMenuItem(BED_STR, bedIcon);
        freeItem = createMenuItem(FREE_STR, freeIcon);
        separator = new JSeparator();
        noComparison = createMenuItem(NO_COMP_STR, noComparisonIcon);
        setAsReference = createMenuItem(SET_AS_REF_STR, setAsReferenceIcon);
        registrationMenu.add(anatomicalItem);
        registrationMenu.add(bedItem);
        registrationMenu.add(freeItem);
        registrationMenu.add(noComparison);
        registrationMenu.add(separator);
        registrationMenu.add(setAsReference);
        // The menu is shown and then hidden right away, so it is built but not visible after
        // construction.
        registrationMenu.setVisible(true);
        registrationMenu.setVisible(false);
    }

    /**
     * Update the selected item according to state of viewer.
     */
    private void updateSelectedItem() {
        // The current mode is marked by painting its item with the look-and-feel selection
        // background, and every other item with the normal menu background.
        Color c = (Color) UIManager.get("Menu.background");
        Color s = (Color) UIManager.get("Menu.selectionBackground");
        anatomicalItem.setBackground(viewer.getComparisonMode() == ImageSliceViewer.COMPARISON_ANATOMY ? s : c);
        bedItem.setBackground(viewer.getComparisonMode() == ImageSliceViewer.COMPARISON_BED_POSITION ? s : c);
        freeItem.setBackground(viewer.getComparisonMode() == ImageSliceViewer.COMPARISON_FREE ? s : c);
        noComparison.setBackground(viewer.getComparisonMode() == ImageSliceViewer.COMPARISON_NO ? s : c);
        // Set as reference is offered only in anatomical mode with the external algorithm, and
        // only while this viewer is not already the reference.
        setAsReference.setEnabled(viewer.getComparisonMode() == ImageSliceViewer.COMPARISON_ANATOMY &&
                                  RegistrationManager.getInstance().getAnatomicalComparisonVersion() == RegistrationManager.AnatomicalComparisonVersion.EXTERNAL &&
                                  !viewer.isRegistrationReference());
    }

    private JMenuItem createMenuItem(String label, Icon icon) {
        JMenuItem item = new JMenuItem(label);
        if (icon != null) {
        	item.setIcon(icon);
        }
        item.addActionListener(menuItemActionListener);
        return item;
    }

    /**
     * Change the comparison mode of viewer.
     * 
     * @param e
     *        Action perfomed by user.
     */
    private void changeComparisonMode(ActionEvent e) {
        // Every choice first stops the running comparison on this viewer.
        viewer.stopComparison(true);
        if (e.getSource() == noComparison) {
            // No comparison switches the viewer's application domain instead of setting a wished
            // mode.
            viewer.doChangeApplicationDomain(2);
        } else {
            final ImageSliceViewerComparisonStarter imageSliceViewerComparisonStarter = new ImageSliceViewerComparisonStarter(viewer);
            if (e.getSource() == freeItem) {
                viewer.setWhishedComparisonMode(1);
            } else if (e.getSource() == bedItem) {
                // The bed item sets no wished mode; it only resets the transformation through
                // ViewerManager.
                ViewerManager.resetTransformation();
            } else if (e.getSource() == anatomicalItem) {
                // Anatomical sets wished mode 3 and flags the starter to use anatomy comparison.
                viewer.setWhishedComparisonMode(3);
                imageSliceViewerComparisonStarter.setUseAnatomyComparison(true);
            } else {
                // The final branch handles Set as reference: the reference flag is reset through
                // ViewerManager before this viewer is marked as the reference.
                ViewerManager.resetReferenceViewerFlag();
                viewer.setRegistrationReference(true);
            }

        }
        // Runs after every choice, including no comparison, so the status across viewers is
        // refreshed.
        ViewerManager.refreshComparisonModeStatus();
    }


    public void paint(Graphics g) {
        // A Graphics with font metrics is reliably available here, so the width estimate is
        // attempted on each paint until it succeeds.
        computePreferedSize(g);
        super.paint(g);

    }
}
