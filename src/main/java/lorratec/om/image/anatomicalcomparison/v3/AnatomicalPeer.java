/*
 * Pairs the reference group with one other group. The viewer getters return each group's base
 * viewer, so which viewer a peer yields depends on how that group chose its base.
 */
package lorratec.om.image.anatomicalcomparison.v3;

import lorratec.om.image.ImageSliceViewer;

public class AnatomicalPeer {
	AnatomicalViewerGroup referenceViewerGroup;
	AnatomicalViewerGroup modelViewerGroup;

	/**
	 * The constructor is package-private, so peers can only be created within this package, as the
	 * manager's buildPeers does.
	 */
	AnatomicalPeer(AnatomicalViewerGroup referenceViewerGroup, AnatomicalViewerGroup modelViewerGroup) {
		this.referenceViewerGroup = referenceViewerGroup;
		this.modelViewerGroup = modelViewerGroup;
	}

	public AnatomicalViewerGroup getReferenceViewerGroup() {
		return referenceViewerGroup;
	}

	public AnatomicalViewerGroup getModelViewerGroup() {
		return modelViewerGroup;
	}

	public ImageSliceViewer getReferenceViewer() {
		return this.referenceViewerGroup.getBaseViewer();
	}

	public ImageSliceViewer getModelViewer() {
		return this.modelViewerGroup.getBaseViewer();
	}

}
