/*
 * Events that carry the ComplexObject they concern; four nested subclasses mark completion, a
 * change, a color change and a deletion, and each is built without a mouse event.
 */
package lorratec.om.image.layer;

import java.awt.event.MouseEvent;

import lorratec.util.event.Event;

public class ComplexObjectEvent extends Event {

	private ComplexObject complexObjectSource;

	/**
	 * The mouse event argument is not stored; the source goes both to Event and to its own field,
	 * which getComplexObjectSource returns.
	 */
	public ComplexObjectEvent(ComplexObject complexObjectSource, MouseEvent e) {
		super(complexObjectSource);
		this.complexObjectSource = complexObjectSource;
	}

	public static class ComplexObjectEventComplete extends ComplexObjectEvent {
		public ComplexObjectEventComplete(ComplexObject complexObjectSource) {
			super(complexObjectSource, null);
		}
	}

	public static class ComplexObjectEventChange  extends ComplexObjectEvent {
		public ComplexObjectEventChange(ComplexObject complexObjectSource) {
			super(complexObjectSource, null);
		}
	}

	public static class ComplexObjectEventColorChange extends ComplexObjectEvent {
		public ComplexObjectEventColorChange(ComplexObject complexObjectSource) {
			super(complexObjectSource, null);
		}
	}

	public static class ComplexObjectEventDelete extends ComplexObjectEvent {
		public ComplexObjectEventDelete(ComplexObject complexObjectSource) {
			super(complexObjectSource, null);
		}
	}

	public ComplexObject getComplexObjectSource() {
		return complexObjectSource;
	}
}
