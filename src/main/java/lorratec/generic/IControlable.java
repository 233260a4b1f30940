package lorratec.generic;

import java.util.List;

import lorratec.util.Controler;

/**
 * A long task watched by {@link Controler}s: it sends them messages, progress and state, and reads
 * back their state to know whether it must stop.
 */
public interface IControlable {

	/**
	 * A controler with the keyword (state number) under which it watches the task.
	 */
	class ListenerController {
		private final Controler controller;
		private final int keyword;

		public ListenerController(Controler controller, int keyword) {
			this.controller = controller;
			this.keyword = keyword;
		}

		public Controler getController() {
			return controller;
		}

		public int getKeyword() {
			return keyword;
		}
	}

	/**
	 * @return the controlers watching this task
	 */
	List<ListenerController> getAllControlers();

	/**
	 * @return the lowest state of the controlers (0 when one asks to stop), Controler.AVAILABLE
	 *         when there is none
	 */
	int getControlersState();

	boolean setControlerInfoLine(String line, int type);

	boolean setControlerProgress(int value, int type);

	boolean setControlerState(int value, int type);

	/**
	 * Sets the cursor of the controlers (a java.awt.Cursor type).
	 */
	default void setCursor(int cursor) {
		// Every controler gets the same cursor whatever its keyword; an empty list does nothing, a
		// null one throws NullPointerException.
		for (ListenerController lc : getAllControlers()) {
			lc.getController().setCursor(cursor);
		}
	}
}
