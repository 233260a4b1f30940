package lorratec.om.image;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionGroup;
import lorratec.db.DocMM;
import lorratec.db.ElMM;

/**
 * Simple JLabel holder for a {@link lorratec.awt.actions.Action}.
 * An action must be provided.
 * <p/>
 */
public class StatusBarIcon extends JLabel
{
    private static final Dimension ICON_SIZE = new Dimension(16, 16);

    private final DicomStudyViewer studyViewer;
    private Action action;

    /**
     * Constructs a new {@link lorratec.om.image.StatusBarIcon}.
     *
     * @param viewer The viewer providing the concerned documents.
     * @param action The action to use.
     */
    public StatusBarIcon(DicomStudyViewer viewer, Action action)
    {
        studyViewer = viewer;
        this.action = action;

        updateIcon();
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                if (StatusBarIcon.this.action.isValid())
                {
                    e.consume();
                    // Action groups open a popup at the click point instead of running directly.
                    if (StatusBarIcon.this.action instanceof ActionGroup)
                    {
                        ((ActionGroup) StatusBarIcon.this.action).showPopup(e.getPoint(), StatusBarIcon.this);
                    }
                    else
                    {
                        // Clicks are ignored while the action is not valid. A valid action
                        // consumes the click.
                        StatusBarIcon.this.action.actionPerformed(new ActionEvent(e.getSource(), e.getID(), e.paramString()));
                    }
                }
            }
        });
    }

    /**
     * @return An ElMM located on a network from this image or another viewable Image in the study.
     */
    public ElMM getElMM()
    {
        List<DocMM> concernedNetworkDocuments = studyViewer.getConcernedNetworkDocuments();
        for (DocMM docMM : concernedNetworkDocuments)
        {
            ElMM elMM = (ElMM) docMM.getFirstElement();
            if (elMM != null)
                return elMM;
        }
        return null;
    }

    /**
     * Load the icon from the action.
     */
    protected void updateIcon()
    {
        if (action != null && action.isValid() && action.isActionEnabled())
        {
            // An ImageIcon action icon is scaled to 16x16 to fit the status bar; any other icon hides the label.
            Icon icon = action.getIcon() instanceof ImageIcon
                ? new ImageIcon(((ImageIcon) action.getIcon()).getImage().getScaledInstance(ICON_SIZE.width, ICON_SIZE.height, Image.SCALE_SMOOTH))
                : null;
            if (icon != null)
            {
                setIcon(icon);
                setVisible(true);
            }
            else
            {
                setVisible(false);
            }
            setToolTipText(action.getTooltip());
        }
        else
        {
            setVisible(false);
        }
    }
}
