package lorratec.om.image.toolbar;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ToggleAction;

public class SingleToolbarToggleAction extends ToggleAction
{
    /**
     * Does the action should highlight the current viewer?
     */
    private boolean highlightConcernedViewer;

    /**
     * Taken from the wrapped action and possibly filled later by setButtonName when that action
     * had none.
     */
    private String buttonName = null;

    public SingleToolbarToggleAction(Action action)
    {
        super(action.getActionIdentity());

        // Read once here; later changes on the wrapped action are not seen.
        this.highlightConcernedViewer = action.shouldHighlightConcernedViewer();
        buttonName = action.getToolbarButtonName();
    }

    /**
     * Returns the value of the current viewer's action with the same identity, or false when there
     * is none or it is not a toggle.
     */
    @Override
    public boolean getValue()
    {
        Action currentAction = SingleToolbarManager.getInstance().getCurrentAction(getActionIdentity());
        if (currentAction instanceof ToggleAction)
        {
            return ((ToggleAction) currentAction).getValue();
        }

        return false;
    }

    /**
     * Clears any hover highlight before delegating, so the click does not leave the viewer
     * highlighted; newValue is passed to the manager without being stored here.
     */
    @Override
    public void setValue(boolean newValue)
    {
        if (highlightConcernedViewer)
        {
            SingleToolbarManager.getInstance().triggerHighlightCurrentViewer(false);
        }

        SingleToolbarManager.getInstance().performToggleAction(getActionIdentity(), newValue);
    }

    /**
     * Returns null unless the superclass supplies a button and the action is both valid for the
     * current viewer and toolbarable.
     */
    @Override
    public AbstractButton getToolbarButton()
    {
        AbstractButton button = super.getToolbarButton();

        if (button != null && isValid() && isToolbarable())
        {
            //Va permettre entre autre de changer l'icone du bouton
            setIcon();            
            
            button.setText(this.buttonName);
            button.setToolTipText(getLongName());

            // Entering highlights only while the button is enabled; leaving always clears, so a
            // highlight is removed even if the button was disabled meanwhile.
            final MouseAdapter adapter = new MouseAdapter()
            {
                @Override
                public void mouseEntered(MouseEvent e)
                {
                    if (highlightConcernedViewer && getButtonModel().isEnabled())
                    {
                        SingleToolbarManager.getInstance().triggerHighlightCurrentViewer(true);
                    }
                }

                @Override
                public void mouseExited(MouseEvent e)
                {
                    if (highlightConcernedViewer)
                    {
                        SingleToolbarManager.getInstance().triggerHighlightCurrentViewer(false);
                    }
                }
            };

            if (button != null)
            {
                // The mouse adapter is attached only while the button is in a hierarchy and
                // detached when it is removed from one.
                button.addAncestorListener(new AncestorListener()
                {
                    @Override
                    public void ancestorMoved(AncestorEvent event)
                    {
                    }

                    @Override
                    public void ancestorAdded(AncestorEvent event)
                    {
                        button.addMouseListener(adapter);
                    }

                    @Override
                    public void ancestorRemoved(AncestorEvent event)
                    {
                        button.removeMouseListener(adapter);
                    }

                });
            }

            return button;
        }

        return null;
    }

    public void setButtonName(String buttonName)
    {
        this.buttonName = buttonName;
    }
    
    /**
     * Validity is decided by the manager for this identity, not by the wrapped action.
     */
    @Override
    public boolean isValid()
    {
        return SingleToolbarManager.getInstance().isActionValid(getActionIdentity());
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
