package lorratec.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lorratec.generic.IControlable;

/**
 * A thread doing a long task watched by {@link Controler}s: messages, progress and states are
 * sent to every controler, and the state of the controlers tells the task whether to stop.
 */
public class Controlable extends Thread implements IControlable {

	/**
	 * Thrown by a task when its controlers asked it to stop.
	 */
	public static class ControlerAbortException extends Exception {
		private static final long serialVersionUID = 1L;

		public ControlerAbortException() {
			super("Aborted by the controler");
		}

		public ControlerAbortException(String message) {
			super(message);
		}
	}

	/**
	 * Copy-on-write, so the task thread can iterate while other threads add controlers.
	 */
	private final List<ListenerController> controlers = new CopyOnWriteArrayList<ListenerController>();
	/** While true, the task reads the state of its controlers as 0 (stop), whatever they say */
	private volatile boolean abortLocked = false;

	public Controlable() {
		super();
	}

	public Controlable(String name) {
		super(name);
	}

	/**
	 * Adds a controler to this task.
	 * 
	 * @param controler the controler
	 * @param keyword the state number under which it watches the task
	 */
	public void addControler(Controler controler, int keyword) {
		if (controler == null) {
			return;
		}
		// The pair (controler by reference, keyword) is the identity; the same controler under
		// another keyword is added again.
		for (ListenerController lc : controlers) {
			if (lc.getController() == controler && lc.getKeyword() == keyword) {
				return;
			}
		}
		controlers.add(new ListenerController(controler, keyword));
	}

	/**
	 * Adds every controler of another task to this task.
	 */
	public void addControlerGroup(IControlable group) {
		if (group == null) {
			return;
		}
		for (ListenerController lc : group.getAllControlers()) {
			addControler(lc.getController(), lc.getKeyword());
		}
	}

	@Override
	public List<ListenerController> getAllControlers() {
		// A copy, so callers cannot change the controlers of this task.
		return new ArrayList<ListenerController>(controlers);
	}

	/**
	 * Makes the task stop: its controlers' state reads as 0 until {@link #unlockAbort()}.
	 */
	public void lockAbort() {
		// The flag is volatile, so the task thread sees it at its next getControlersState.
		abortLocked = true;
	}

	/**
	 * Gives back to the controlers the decision to stop the task.
	 */
	public void unlockAbort() {
		abortLocked = false;
	}

	@Override
	public int getControlersState() {
		// Checked first, so a lock overrides every controler, even one reporting AVAILABLE.
		if (abortLocked) {
			return 0;
		}
		int state = Controler.AVAILABLE;
		for (ListenerController lc : getAllControlers()) {
			// The lowest state wins, and the start value AVAILABLE (2) is kept when there is no
			// controler. With controlers at 2 and 0 the task reads 0 and must stop.
			state = Math.min(state, lc.getController().getState(lc.getKeyword()));
		}
		return state;
	}

	@Override
	public boolean setControlerInfoLine(String line, int type) {
		boolean result = true;
		for (ListenerController lc : getAllControlers()) {
			// &= does not short-circuit, so every controler gets the call even after one refused.
			// The result is true only when all took it; the same holds for progress and state.
			result &= lc.getController().setInfoLine(line, type);
		}
		return result;
	}

	@Override
	public boolean setControlerProgress(int value, int type) {
		boolean result = true;
		for (ListenerController lc : getAllControlers()) {
			result &= lc.getController().setProgressState(value, type);
		}
		return result;
	}

	@Override
	public boolean setControlerState(int value, int type) {
		boolean result = true;
		for (ListenerController lc : getAllControlers()) {
			result &= lc.getController().setState(value, type);
		}
		return result;
	}
}
