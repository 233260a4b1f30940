package lorratec.om.image.freezeworkspace;

import lorratec.om.image.freezeworkspace.states.FrozenStateRestorable;

/**
 * Interface to mark component that are capable of storing their state when the user chooses to save its host workspace
 * @see FrozenStateRestorable
 */
public interface Freezable
{
	/**
	 * @return The component state at time of demand
	 */
	FrozenStateRestorable getFrozenState();

	/**
	 * Called to close the component
	 */

	default void close()
	{
	}

}
