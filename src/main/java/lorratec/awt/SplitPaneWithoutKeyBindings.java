/*
 * Split pane whose key binding hook always reports strokes as unhandled, so its keyboard bindings
 * never fire. Each constructor only forwards its arguments to the matching JSplitPane constructor.
 */
package lorratec.awt;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.JSplitPane;
import javax.swing.KeyStroke;

public class SplitPaneWithoutKeyBindings extends JSplitPane
{
    public SplitPaneWithoutKeyBindings()
    {
    }

    public SplitPaneWithoutKeyBindings(int newOrientation)
    {
        super(newOrientation);
    }

    public SplitPaneWithoutKeyBindings(int newOrientation, boolean newContinuousLayout)
    {
        super(newOrientation, newContinuousLayout);
    }

    public SplitPaneWithoutKeyBindings(int newOrientation, Component newLeftComponent, Component newRightComponent)
    {
        super(newOrientation, newLeftComponent, newRightComponent);
    }

    public SplitPaneWithoutKeyBindings(int newOrientation, boolean newContinuousLayout, Component newLeftComponent, Component newRightComponent)
    {
        super(newOrientation, newContinuousLayout, newLeftComponent, newRightComponent);
    }

    /**
     * Returning false tells Swing the stroke was not consumed, so binding lookup continues with
     * the ancestors and other handlers.
     */
    protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
    {
        return false;
    }
}
