/*
 * Builds a horizontal breadcrumb bar out of JLabels. The west side holds an optional icon label
 * followed by an optional header label, the center holds a separator image before each element,
 * and the east side holds an optional footer label. Each setter stores its BreadcrumbElement and
 * then refreshes the matching label. The icon and header labels are created once and only shown or
 * hidden, while the footer label is created on first use and removed again on null. Whenever the
 * panel is shown or resized, and after the elements or header change, the header text collapses to
 * "..." if the panel is narrower than its preferred width.
 */
package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import lorratec.awt.balloontip.BalloonTip;
import lorratec.awt.balloontip.styles.BalloonTipStyle;
import lorratec.awt.balloontip.styles.RoundedBalloonStyle;

public class BreadcrumbPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    /**
     * Image name looked up through ImageIconManager each time a separator label is built.
     */
    static final String SEPARATOR_ICON = "pathSeparator.png";

    /**
     * While non-null, this element's icon is shown in iconGuiElement and the header label carries
     * no icon of its own.
     */
    BreadcrumbElement iconElement = null;
    BreadcrumbElement headerElement = null;
    /**
     * Holds the caller's list reference exactly as passed to setElementList, which may be null.
     */
    List<BreadcrumbElement> elementList = new ArrayList<BreadcrumbElement>();
    BreadcrumbElement footerElement = null;

    /**
     * Rebuilt from scratch on every setElementList call, as separator and element label pairs.
     */
    JPanel elementPanel;
    JPanel headerPanel;
    /**
     * Both header-side labels are created once by init and then reused; setters change their text,
     * icon and visibility rather than replacing them.
     */
    JLabel iconGuiElement;
    JLabel headerGuiElement;
    /**
     * Null until the first non-null footer is set and null again after removal;
     * updateFooterElement uses this to choose between creating and updating the label.
     */
    JLabel footerGuiElement;

    /**
     * Creates a new, empty breadcrumb panel
     * 
     */
    public BreadcrumbPanel() {
        init();
    }

    /**
     * The create methods assign iconGuiElement and headerGuiElement as a side effect, so both
     * labels exist before any setter dereferences them.
     */
    private void init() {
        setLayout(new BorderLayout());
        setOpaque(false);
        headerPanel = new JPanel();
        headerPanel.setOpaque(false);
        headerPanel.setLayout(new BorderLayout());
        add(headerPanel, BorderLayout.WEST);
        headerPanel.add(createIconGuiElement(), BorderLayout.WEST);
        headerPanel.add(createHeaderGuiElement(), BorderLayout.CENTER);

        elementPanel = new JPanel();
        elementPanel.setOpaque(false);
        // Zero gaps, so the only spacing between crumbs is the separators' 10-pixel left and right
        // borders.
        elementPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        setBorder(new EmptyBorder(1, 0, 1, 0));
        add(elementPanel, BorderLayout.CENTER);

        // Resizing or showing the panel changes the space available, so the header abbreviation is
        // re-evaluated.
        addComponentListener(new ComponentListener() {
            public void componentShown(ComponentEvent e) {
                minimizeIfNeeded();
            }

            public void componentResized(ComponentEvent e) {
                minimizeIfNeeded();
            }

            public void componentMoved(ComponentEvent e) {
            }

            public void componentHidden(ComponentEvent e) {
            }

        });
    }

    /**
     * Set the elements to be placed on the breadcrump
     * 
     * @param elementList
     */
    public void setElementList(List<BreadcrumbElement> elementList) {
        this.elementList = elementList;
        // Clearing first keeps repeated calls from piling up labels; a null list leaves the center
        // empty.
        elementPanel.removeAll();
        if (elementList != null) {
            for (BreadcrumbElement el : elementList) {
                // A separator goes before every element, including the first, so elements A, B and
                // C yield sep, A, sep, B, sep, C.
                elementPanel.add(createSeparator());
                elementPanel.add(createGuiElement(el));
            }
        }
        // New crumbs change the preferred width, so the header may need to be shortened or
        // restored.
        minimizeIfNeeded();
    }

    private Component createSeparator() {
        JLabel sep = new JLabel(ImageIconManager.getInstance().retrieveIconFromName(SEPARATOR_ICON));
        sep.setBorder(new EmptyBorder(2, 10, 0, 10));
        return sep;
    }

    private Component createGuiElement(BreadcrumbElement el) {
        JLabel l = new JLabel(el.getDisplayText());
        l.setToolTipText(el.getToolTip());
        if (el.getIcon() != null) {
            l.setIcon(el.getIcon());
            l.setIconTextGap(5);
        }

        return l;
    }

    /**
     * Set an optional element to bo printed at the front of the breadcrumb
     * 
     * @param headerElement
     */
    public void setHeaderElement(BreadcrumbElement headerElement) {
        // The field is assigned first because minimizeIfNeeded, reached from updateHeaderElement,
        // reads this.headerElement rather than the parameter.
        this.headerElement = headerElement;
        updateHeaderElement(headerElement);
    }

    /**
     * Sets a new icon element to be printed in front of the header element.
     * 
     * @param iconElement
     */
    public void setIconElement(BreadcrumbElement iconElement) {
        // Later header updates read this field to decide whether the header label may show its own
        // icon.
        this.iconElement = iconElement;
        updateIconElement(iconElement);
    }

    /**
     * Set an optional element to bo printed at the end of the breadcrumb
     * 
     * @param footerElement
     */
    public void setFooterElement(BreadcrumbElement footerElement) {
        this.footerElement = footerElement;
        updateFooterElement(footerElement);
    }

    private void updateFooterElement(BreadcrumbElement footerElement) {
        if (footerElement != null) {
            if (footerGuiElement == null) {
                // createFooterGuiElement also stores the new label in footerGuiElement, so later
                // calls take the update branch.
                add(createFooterGuiElement(footerElement), BorderLayout.EAST);
            } else {
                updateFooterGuiElement(footerElement);
            }
        } else {
            if (footerGuiElement != null) {
                remove(footerGuiElement);
                footerGuiElement = null;
            }
        }

    }

    private void updateHeaderElement(BreadcrumbElement headerElement) {
        if (headerElement != null) {
            headerGuiElement.setText(headerElement.getDisplayText());
            headerGuiElement.setToolTipText(headerElement.getToolTip());
            // With an icon element present, the header icon is left off so that only the icon
            // label shows an image.
            if (iconElement == null) {
                headerGuiElement.setIcon(headerElement.getIcon());
            }
            headerGuiElement.setVisible(true);
            minimizeIfNeeded();
        } else {
            // Only hidden; the previous text and icon stay on the label.
            headerGuiElement.setVisible(false);
        }

    }

    private void updateIconElement(BreadcrumbElement iconElement) {
        if (iconElement != null) {
            iconGuiElement.setText(iconElement.getDisplayText());
            iconGuiElement.setToolTipText(iconElement.getToolTip());
            iconGuiElement.setIcon(iconElement.getIcon());
            iconGuiElement.setVisible(true);
            // The header icon is cleared because the icon label now carries the image; the null
            // branch below restores it from the header element.
            headerGuiElement.setIcon(null);
            // A balloon pops up every time a non-null icon element is set, not just the first
            // time.
            showBalloonTip(iconGuiElement, iconElement);
        } else {
            iconGuiElement.setVisible(false);
            if (headerElement != null) {
                headerGuiElement.setIcon(headerElement.getIcon());
            }
        }

    }

    /**
     * Anchors a rounded balloon to the label, using the element's tooltip as its text. balloonTip
     * is captured by the timer listener, so it must remain effectively final.
     */
    private void showBalloonTip(JComponent guiElement, BreadcrumbElement iconElement) {
        BalloonTipStyle style = new RoundedBalloonStyle(7, 7, BalloonTip.BALLOON_BACKGROUND, BalloonTip.BALLOON_BORDER_COLOR);
        final JLabel label = new JLabel(iconElement.getToolTip());
        label.setForeground(BalloonTip.BALLOON_FOREGROUND);
        BalloonTip balloonTip = new BalloonTip(guiElement, label, style, false);

        balloonTip.addDefaultMouseListener(true);

        Timer balloonTimer = new Timer(3000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                balloonTip.closeBalloon();
            }
        });
        // Without this the timer would call closeBalloon every 3000 ms; here it fires once, three
        // seconds after start.
        balloonTimer.setRepeats(false);
        balloonTimer.start();
    }

    private void updateFooterGuiElement(BreadcrumbElement footerElement) {
        footerGuiElement.setText(footerElement.getDisplayText());
        footerGuiElement.setToolTipText(footerElement.getToolTip());
        footerGuiElement.setIcon(footerElement.getIcon());
    }

    /**
     * Puts the full header text back before measuring, so that a header shortened earlier can
     * expand again. For example, with width 300 and a preferred width of 340, the header shows
     * "..."; after a resize to 400 the full text stays because 400 is not less than 340. Before
     * layout the width is 0, so any positive preferred width abbreviates the header until a resize
     * event rechecks it.
     */
    private void minimizeIfNeeded() {
        Dimension size = getSize();
        if (headerElement != null) {
            // show full text
            headerGuiElement.setText(headerElement.getDisplayText());
            // The preferred width covers the whole panel (header, crumbs and footer), measured
            // with the full header text.
            if (size.width < getPreferredSize().width) {
                headerGuiElement.setText("...");
            }
        }
    }

    /**
     * Assigns headerGuiElement as a side effect; init relies on this.
     */
    private Component createHeaderGuiElement() {
        JLabel l = new JLabel();
        l.setIconTextGap(5);
        headerGuiElement = l;
        return l;
    }

    private Component createIconGuiElement() {
        JLabel l = new JLabel();
        l.setIconTextGap(5);
        iconGuiElement = l;
        return l;
    }

    /**
     * Records the label in footerGuiElement so later updates and removal can find it.
     */
    private Component createFooterGuiElement(BreadcrumbElement el) {
        JLabel l = new JLabel(el.getDisplayText());
        l.setToolTipText(el.getToolTip());
        if (el.getIcon() != null) {
            l.setIcon(el.getIcon());
            l.setIconTextGap(5);
        }
        footerGuiElement = l;
        return l;
    }

    public BreadcrumbElement getHeaderElement() {
        return headerElement;
    }

    public BreadcrumbElement getFooterElement() {
        return footerElement;
    }
}
