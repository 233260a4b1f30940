/*
 * Carries one accelerator change as an immutable event: the action whose shortcut changed and its
 * new and old keystrokes, all fixed at construction, while the source goes to the base event.
 */
package lorratec.awt.actions;

import javax.swing.KeyStroke;

import lorratec.util.event.Event;

/**
 * Provides information about an accelerator
 * changing
 */
public class AcceleratorEvent extends Event
{
    private final Action action;
    private final KeyStroke newKeyStroke;
    private final KeyStroke oldKeyStroke;

    public AcceleratorEvent(Object source, Action action, KeyStroke newKeyStroke, KeyStroke oldKeyStroke)
    {
        super(source);

        // Stored as given, with no null checks.
        this.action = action;
        this.newKeyStroke = newKeyStroke;
        this.oldKeyStroke = oldKeyStroke;
    }
    
    public Action getAction()
    {
        return action;
    }
    public KeyStroke getNewKeyStroke()
    {
        return newKeyStroke;
    }

    public KeyStroke getOldKeyStroke()
    {
        return oldKeyStroke;
    }
}
