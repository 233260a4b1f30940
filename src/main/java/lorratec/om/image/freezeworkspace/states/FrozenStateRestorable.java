/*
 * Contract that the frozen states implement so they can be restored and logged by name.
 */
package lorratec.om.image.freezeworkspace.states;

public interface FrozenStateRestorable {
	public void restoreFrozenState();

	public String dumpState();

	public String getName();

}
