package lorratec.awt.actions;

/**
 * Implementing this (abstract) interface represents the fact that
 * a component can have an action.
 */

public interface ActionComponent
{
    /**
     * May return null, for example after an ActionButton has been removed from its parent.
     */
    public Action getTheAction();
}
