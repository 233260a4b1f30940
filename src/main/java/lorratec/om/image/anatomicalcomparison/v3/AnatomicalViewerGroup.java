package lorratec.om.image.anatomicalcomparison.v3;

import java.util.ArrayList;
import java.util.List;

import lorratec.om.image.ImageSliceViewer;

public class AnatomicalViewerGroup {

	ImageSliceViewer baseViewer = null;
	List<ImageSliceViewer> viewers = new ArrayList<ImageSliceViewer>();
	protected String initializeIDChain = "";

	/**
	 * A forced base always wins; otherwise the base stays as it is, or is the first viewer when
	 * there is none yet.
	 */
	public void addViewer(ImageSliceViewer viewer, boolean forceAsBase) {
		viewers.add(viewer);

		if (forceAsBase) {
			baseViewer = viewer;
		} else if (baseViewer == null) {
			selectBaseViewer();
		}
	}

	public List<ImageSliceViewer> getViewers() {
		return this.viewers;
	}

	public ImageSliceViewer getBaseViewer() {
		return this.baseViewer;
	}

	/**
	 * The list is never null here, so the empty case only arises before any viewer is added.
	 */
	private void selectBaseViewer() {
		if (this.viewers == null || this.viewers.isEmpty()) {
			this.baseViewer = null;
		} else {
			this.baseViewer = this.viewers.get(0);
		}
	}

	public void setInitializeIDChain(String initializeIDChain) {
		this.initializeIDChain = initializeIDChain;
	}

	/**
	 * 
	 * @return the initializeIDChain
	 */
	public String getInitializeIDChain() {
		return this.initializeIDChain;
	}

}
