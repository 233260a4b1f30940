package lorratec.om.hangingprotocol.wrappedcomponent;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes one screen by its id and its grid of viewers across and down, and converts screen
 * lists to and from Dimension arrays. The setters enforce the value rules, while the no-arg
 * constructor and copyTo skip them.
 */
public class Screen {

	/**
	 * This is positive, or -1, once set through setId. It stays 0 after the no-arg constructor.
	 */
	private int id;
	private int viewerHorizontally;
	private int viewerVertically;

	public Screen() {

	}

	public Screen(int id, int viewerHorizontally, int viewerVertically) {
		setId(id);
		setViewerHorizontally(viewerHorizontally);
		setViewerVertically(viewerVertically);
	}

	/**
	 * The fields are assigned directly, bypassing setter checks, so a default Screen with zero
	 * values copies without error.
	 */
	public void copyTo(Screen screen) {
		screen.id = id;
		screen.viewerHorizontally = viewerHorizontally;
		screen.viewerVertically = viewerVertically;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		// Zero and negatives other than -1 are rejected. For example, -1 and 3 pass, while 0 and
		// -2 throw.
		if(id<=0 && id!=-1) {
			throw new IllegalArgumentException("id must be a positive integer");
		}
		this.id = id;
	}

	public int getViewerHorizontally() {
		return viewerHorizontally;
	}

	/**
	 * @param viewerHorizontally number of horizontal viewer
	 */
	public void setViewerHorizontally(int viewerHorizontally) {
		if(viewerHorizontally<=0) {
			throw new IllegalArgumentException("viewerHorizontally must be a positive integer");
		}
		this.viewerHorizontally = viewerHorizontally;
	}

	public int getViewerVertically() {
		return viewerVertically;
	}

	/**
	 * @param viewerVertically number of vertical viewer
	 */
	public void setViewerVertically(int viewerVertically) {
		if(viewerVertically<=0) {
			throw new IllegalArgumentException("viewerVertically must be a positive integer");
		}
		this.viewerVertically = viewerVertically;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Screen)) return false;

		Screen screen = (Screen) o;

		if (id != screen.id) return false;
		if (viewerHorizontally != screen.viewerHorizontally) return false;
		return viewerVertically == screen.viewerVertically;

	}

	@Override
	public int hashCode() {
		// The hash uses the same three fields as equals, which keeps the two consistent.
		int result = id;
		result = 31 * result + viewerHorizontally;
		result = 31 * result + viewerVertically;
		return result;
	}

	@Override
	public String toString() {
		return "Screen{" +
				"id=" + id +
				", viewerHorizontally=" + viewerHorizontally +
				", viewerVertically=" + viewerVertically +
				'}';
	}

	/**
	 * A null list yields null. Each screen becomes a Dimension with width equal to its horizontal
	 * viewer count and height equal to its vertical count, and a null element would throw.
	 */
	public static Dimension[] convertListOfScreenToDimensionArray(List<Screen> screens) {
		if(screens==null) {
			return null;
		}
		Dimension []results = new Dimension[screens.size()];
		for (int i=0; i<screens.size(); i++) {
			Screen screen = screens.get(i);
			results[i] = new Dimension(screen.getViewerHorizontally(), screen.getViewerVertically());
		}
		return results;
	}

	/**
	 * Ids are assigned from array position starting at 1. For example, [(2,1),(1,1)] gives
	 * Screen(1,2,1) and Screen(2,1,1). A null array, a null element, or a zero width or height
	 * throws.
	 */
	public static List<Screen> convertDimensionArrayToListOfScreen(Dimension[] dimensions) {
		List<Screen> results = new ArrayList<Screen>();
		for (int i=0; i<dimensions.length; i++) {
			results.add(new Screen(i+1, (int)dimensions[i].getWidth(), (int)dimensions[i].getHeight()));
		}
		return results;
	}
}
