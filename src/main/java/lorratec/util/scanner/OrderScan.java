package lorratec.util.scanner;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import lorratec.worklist.WkObject;

/**
 * A scanning order: the worklist entries a scan belongs to and, once acquired, the scanned image.
 */
public class OrderScan {

	/**
	 * Starts empty, so getWorklist returns a list until null is set.
	 */
	private List<WkObject> worklist = new ArrayList<WkObject>();

	private Image image;

	/**
	 * @return the worklist entries of the order
	 */
	public List<WkObject> getWorklist() {
		return worklist;
	}

	/**
	 * @return the worklist entry at the index
	 */
	public WkObject getWorklist(int index) {
		// Throws IndexOutOfBoundsException for an index outside the list.
		return worklist.get(index);
	}

	/**
	 * @param worklist the worklist entries of the order
	 */
	public void setWorklist(List<WkObject> worklist) {
		// The list is kept, not copied: later changes by the caller show in the order.
		this.worklist = worklist;
	}

	/**
	 * @return the scanned image, null before the acquisition
	 */
	public Image getImage() {
		return image;
	}

	/**
	 * @param image the scanned image
	 */
	public void setImage(Image image) {
		this.image = image;
	}
}
