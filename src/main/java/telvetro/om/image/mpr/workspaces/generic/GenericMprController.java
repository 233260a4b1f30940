package telvetro.om.image.mpr.workspaces.generic;

import java.awt.Container;

import javax.swing.JComponent;

/**
 * Tool panel section made of any component, e.g. the fusion control panel.
 */
public class GenericMprController implements MprControlPanel.MprController {

	private final JComponent component;

	private final String name;

	public GenericMprController(JComponent component, String name) {
		this.component = component;
		this.name = name;
	}

	public JComponent getComponent() {
		return component;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public JComponent getControlComponent() {
		return component;
	}

	/**
	 * The component keeps its own parameters; it is only laid out again.
	 */
	@Override
	public void initializeParameters() {
		// Only the layout is refreshed; no state is read or reset.
		component.revalidate();
	}

	/**
	 * Detaches the component from the tool panel, so that the closed window no longer holds it.
	 */
	@Override
	public void clearMemory() {
		Container parent = component.getParent();
		// A component that was never added has no parent, and then nothing is done.
		if (parent != null) {
			parent.remove(component);
		}
	}
}
