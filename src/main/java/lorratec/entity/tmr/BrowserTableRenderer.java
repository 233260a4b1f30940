/*
 * Base cell renderer for browser tables. It caches the table's colours and fonts on first use,
 * picks a row highlight colour from the labels of network documents, and provides a shared drop
 * border colour. The colour and font fields stay null until initializeElements has run.
 */
package lorratec.entity.tmr;

import java.awt.Color;
import java.awt.Font;
import java.util.Vector;

import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

import lorratec.awt.DefaultFont;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.entity.tmr.gui.listeners.TableOrderedSelectionListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.om.label.LabelSortComparator;
import lorratec.util.VectorUtilities;

public abstract class BrowserTableRenderer implements TableCellRenderer {
    public static final int VERTICAL_GAP_IN_PIXEL = 3;
    /**
     * Cached once for every renderer; see getDropBorderColor.
     */
    protected static Color dropBorderColor = null;

    protected Color selectionForeground = null;
    protected Color selectionBackground = null;
    protected Color unselectedForeground = null;
    protected Color unselectedBackground = null;
    protected boolean initialized = false;

    protected Font unreadFont = null;
    protected Font readFont = null;

    protected boolean displayUnreadInBold = false;
    protected boolean displayLabelsColor = true;
    
    protected TableOrderedSelectionListener orderedSelectionListener = null;
    protected AlternateTableBackgroundManager alternateTableBackgroundManager = null;
    protected Color highlightColor = null;

    protected BrowserTable browserTable = null;

    public BrowserTableRenderer(BrowserTable table) {
        super();
        this.browserTable = table;
    }

    public void setDisplayUnreadInBold(boolean displayUnreadInBold) {
        this.displayUnreadInBold = displayUnreadInBold;
    }

    public void setDisplayLabelsColor(boolean displayLabelsColor) {
        this.displayLabelsColor = displayLabelsColor;
    }

    public void setTableOrderedSelectionListener(TableOrderedSelectionListener orderedSelectionListener) {
        this.orderedSelectionListener = orderedSelectionListener;
    }
    
    public void setAlternateTableBackgroundManager(AlternateTableBackgroundManager alternateTableBackgroundManager) {
        this.alternateTableBackgroundManager = alternateTableBackgroundManager;
    }

    /**
     * Reset first so a row without coloured labels never keeps the previous row's highlight. For
     * each element, only the first element of a network document is checked, and its labels
     * visible to the current user are used. Distinct labels with a colour other than -1 are
     * collected, sorted with LabelSortComparator(false), and the first one in that order sets the
     * highlight. With no such label, highlightColor stays null.
     */
    protected void displayLabelColors(BrowserTableObject object) {
        highlightColor = null;
        
        if (!displayLabelsColor || object == null) {
            return;
        }
        
        Vector<BrowserElement> elements = object.getElements();
        LabelList labelList = new LabelList();
        for (BrowserElement element : elements) {
            DocMM doc = element.getDoc();
            if (doc != null && DicomStudyViewer.isNetworkDocument(doc)) {
                ElMM el = (ElMM) doc.getFirstElement();
                // Labels visible to the current user
                LabelList labels = el.getLabels().getVisibleLabels(thisLorratecApplication.getCurrentUserInstance());
                
                for (Label label : labels) {
                    if (label.getColor() != -1 && !labelList.contains(label))
                        labelList.add(label);
                }
            }
        }
        if (labelList.isEmpty()) {
            return;
        }
        Vector<Label> sorted = VectorUtilities.sort(labelList, new LabelSortComparator(false));
        
        for (Label label : sorted) {
            if (label.getColor() != -1) {
                highlightColor = new Color(label.getColor());
                break;
            }
        }
    }

    /**
     * Runs once per renderer, so table colour or font changes made afterwards are not picked up.
     * Both fonts use the default font size: the unread font is bold, and the read font keeps the
     * table font's style.
     */
    protected void initializeElements() {
        if (!initialized) {
            selectionForeground = browserTable.getSelectionForeground();
            selectionBackground = browserTable.getSelectionBackground();
            unselectedForeground = browserTable.getForeground();
            unselectedBackground = browserTable.getBackground();
            Font tableFont = browserTable.getFont();
            unreadFont = new Font(tableFont.getName(), Font.BOLD, DefaultFont.getDefaultFontSize());
            readFont = new Font(tableFont.getName(), tableFont.getStyle(), DefaultFont.getDefaultFontSize());
            
            initialized = true;
        }
    }

    /**
     * Read lazily from the UIManager key, falling back to blue with alpha 0.25 when the look and
     * feel does not define it.
     */
    public static Color getDropBorderColor() {
        if (dropBorderColor == null) {
            dropBorderColor = UIManager.getColor("Lorratec.Table.Drop.color");
            if (dropBorderColor == null) {
                dropBorderColor = new Color(0F, 0F, 1F, 0.25F);
            }
        }

        return dropBorderColor;
    }
}
