package lorratec.om.hangingprotocol.wrappedcomponent;

import java.util.ArrayList;
import java.util.List;

import lorratec.om.hangingprotocol.enums.Action;
import lorratec.util.Archivable;

/**
 * Places a viewer at a screen, row and column, and attaches a check list and an action. copyTo
 * copies position and action and clones each check into a new list for the target.
 */
public class Viewer {

	/**
	 * This is positive, or -1, once set through setScreen. The no-arg constructor leaves all
	 * positions at 0.
	 */
	private int screen;
	private int row;
	private int column;
	private List<Archivable> checks;
	private Action action;

	public Viewer() {

	}

	public Viewer(int screen, int row, int column) {
		setScreen(screen);
		setRow(row);
		setColumn(column);
	}

	/**
	 * The values pass through the target's setters, so copying from a default Viewer with zero
	 * positions throws IllegalArgumentException. A null action or null checks list throws
	 * NullPointerException.
	 */
	public void copyTo(Viewer viewer) throws CloneNotSupportedException {
		viewer.setScreen(screen);
		viewer.setRow(row);
		viewer.setColumn(column);
		viewer.setAction(Action.valueOfIgnoreCase(action.name()));
		List arrayList = new ArrayList();
		for (Archivable archivable : checks) {
			arrayList.add(archivable.clone());
		}
		viewer.setChecks(arrayList);
	}

	public int getScreen() {
		return screen;
	}

	public void setScreen(int screen) {
		if(screen<=0 && screen!=-1) {
			throw new IllegalArgumentException("screen must be a positive integer");
		}
		this.screen = screen;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		if(row<=0) {
			throw new IllegalArgumentException("row must be a positive integer");
		}
		this.row = row;
	}

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		if(column<=0) {
			throw new IllegalArgumentException("column must be a positive integer");
		}
		this.column = column;
	}

	public List<Archivable>getChecks() {
		return checks;
	}

	/**
	 * The list is stored as given, so later changes by the caller show up here.
	 */
	public void setChecks(List<Archivable>checks) {
		this.checks = checks;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Viewer)) return false;

		Viewer viewer = (Viewer) o;

		if (screen != viewer.screen) return false;
		if (row != viewer.row) return false;
		if (column != viewer.column) return false;
		// List equality compares elements in order, so the same checks in a different order make
		// the viewers unequal.
		if (checks != null ? !checks.equals(viewer.checks) : viewer.checks != null) return false;
		return action == viewer.action;

	}

	@Override
	public int hashCode() {
		int result = screen;
		result = 31 * result + row;
		result = 31 * result + column;
		result = 31 * result + (checks != null ? checks.hashCode() : 0);
		result = 31 * result + (action != null ? action.hashCode() : 0);
		return result;
	}


	@Override
	public String toString() {
		return "Viewer{" +
				"screen=" + screen +
				", row=" + row +
				", column=" + column +
				", checks=" + checks +
				", action=" + action +
				'}';
	}
}
