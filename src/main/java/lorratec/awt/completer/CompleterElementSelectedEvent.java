package lorratec.awt.completer;

import lorratec.util.event.Event;

/**
 * Fired by a {@link CompleterTextField} when the user picks one of the proposed values.
 */
public class CompleterElementSelectedEvent extends Event<CompleterTextField>
{
	private final Object element;

	/**
	 * @param source the field
	 * @param element the value picked
	 */
	public CompleterElementSelectedEvent(CompleterTextField source, Object element)
	{
		super(source);
		// The value itself, not its text.
		this.element = element;
	}

	/**
	 * @return the value picked
	 */
	public Object getElement()
	{
		return element;
	}
}
