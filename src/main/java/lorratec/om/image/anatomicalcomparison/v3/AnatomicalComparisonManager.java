/*
 * Splits a list of viewers into groups and pairs one reference group with each of the others. The
 * constructor copies the list and picks a reference viewer: the given one, or else the one with
 * the largest volume size, preferring CT viewers when any exist. buildGroups then sorts and splits
 * the copy and takes out the group that holds the reference. buildPeers makes one AnatomicalPeer
 * per group that is left. A null or empty list leaves every field at its start value.
 */
package lorratec.om.image.anatomicalcomparison.v3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lorratec.awt.ViewerManager;
import lorratec.om.image.ImageSliceViewer;

public class AnatomicalComparisonManager {

	/**
	 * Stays null unless the constructor receives a non-empty list.
	 */
	private List<ImageSliceViewer> anatomicalViewers = null;

	ImageSliceViewer referenceViewer = null;

	AnatomicalViewerGroup referenceViewerGroup = null;

	private List<AnatomicalViewerGroup> anatomicalViewerGroups = new ArrayList<AnatomicalViewerGroup>();
	private List<AnatomicalPeer> anatomicalPeers = new ArrayList<AnatomicalPeer>();

	public AnatomicalComparisonManager(List<ImageSliceViewer> anatomicalViewers, ImageSliceViewer referenceViewer) {
		if ((anatomicalViewers != null) && !anatomicalViewers.isEmpty()) {

			this.anatomicalViewers = new ArrayList<ImageSliceViewer>(anatomicalViewers);

			if (referenceViewer != null) {
				this.referenceViewer = referenceViewer;
			} else {
				// This search runs on the caller's list; the copy has the same viewers.
				Optional<ImageSliceViewer> referenceViewerOpt = selectReferenceViewer(anatomicalViewers);
				this.referenceViewer = referenceViewerOpt.isPresent() ? referenceViewerOpt.get()
						: anatomicalViewers.get(0);
			}

			refreshReferenceFlag();

			// Order matters: buildPeers reads referenceViewerGroup and the reduced group list, and
			// buildGroups sets both.
			buildGroups();
			buildPeers();
		}
	}

	private void refreshReferenceFlag() {
		ViewerManager.resetReferenceViewerFlag();
		this.referenceViewer.setRegistrationReference(true);
	}

	/**
	 * This is false when every viewer ends up in the reference group (for example one study's CT
	 * and PT only), because then no peer exists.
	 */
	public boolean isValid() {
		return (this.referenceViewer != null && !this.anatomicalPeers.isEmpty() && this.referenceViewerGroup != null);
	}

	private Optional<ImageSliceViewer> selectReferenceViewer(List<ImageSliceViewer> viewers) {

		List<ImageSliceViewer> CTViewers = viewers.stream()
				.filter(v -> "CT".equals(v.getDicomStudy().getModality())).collect(Collectors.toList());

		if (CTViewers.size() > 0) {
			viewers = CTViewers;
		}

		return viewers.stream()
				.max(Comparator.comparing(p -> p.getDicomStudy().getVolumeSize()));
	}

	private void buildGroups() {
		if (this.anatomicalViewers == null || this.anatomicalViewers.isEmpty()) {
			return;
		}

		AnatomivalViewerGroupComparator anatomivalViewerGroupComparator = new AnatomivalViewerGroupComparator();
		// The sort is by study UID and then by modality, with PT ordered as CT, so a study's CT
		// and PT sit side by side and compare equal.
		Collections.sort(this.anatomicalViewers, anatomivalViewerGroupComparator);

		AnatomicalViewerGroup anatomicalViewerGroup = new AnatomicalViewerGroup();
		if (this.anatomicalViewers.size() == 1) {
			// A lone viewer forms one group, and it is that group's base only if it is the
			// reference.
			anatomicalViewerGroup.addViewer(this.anatomicalViewers.get(0), this.anatomicalViewers.get(0) == referenceViewer);
			this.anatomicalViewerGroups.add(anatomicalViewerGroup);
		} else {

			ImageSliceViewer viewer2 = null;

			// The loop walks neighbours and closes the group whenever the next viewer compares
			// greater. For example, in the sorted list [CT A, PT A, MR A], CT against PT gives 0,
			// so they stay together. PT against MR gives "CT" < "MR", which closes {CT, PT}.
			for (int i = 0; i < this.anatomicalViewers.size() - 1; i++) {

				ImageSliceViewer viewer1 = this.anatomicalViewers.get(i);
				anatomicalViewerGroup.addViewer(viewer1, viewer1 == referenceViewer);

				viewer2 = this.anatomicalViewers.get(i + 1);

				if (anatomivalViewerGroupComparator.compare(viewer1, viewer2) < 0) {
					anatomicalViewerGroups.add(anatomicalViewerGroup);
					anatomicalViewerGroup = new AnatomicalViewerGroup();
				}

			}

			// The last viewer is never viewer1 in the loop, so it joins the open group here;
			// viewer2 is set whenever the list has two or more entries.
			if (viewer2 != null) {
				anatomicalViewerGroup.addViewer(viewer2, viewer2 == referenceViewer);
				anatomicalViewerGroups.add(anatomicalViewerGroup);
			}

		}

		selectReferenceViewerGroup();

	}

	private void selectReferenceViewerGroup() {
		if (this.anatomicalViewerGroups == null || this.anatomicalViewerGroups.isEmpty()) {
			return;
		}

		// A group chosen by an earlier call is put back so that the search runs again over all
		// groups.
		if (referenceViewerGroup != null) {
			this.anatomicalViewerGroups.add(referenceViewerGroup);
			referenceViewerGroup = null;
		}

		for (AnatomicalViewerGroup anatomicalViewerGroup : this.anatomicalViewerGroups) {
			for (ImageSliceViewer viewer : anatomicalViewerGroup.getViewers()) {
				// Matching is by identity, so a reference viewer passed in from outside the list
				// matches no group, and referenceViewerGroup stays null.
				if (viewer == referenceViewer) {
					this.referenceViewerGroup = anatomicalViewerGroup;
					break;
				}
			}

			if (referenceViewerGroup != null) {
				// Removed so that only the groups to compare against it remain. The break right
				// after it ends the loop before the modified list is iterated again.
				this.anatomicalViewerGroups.remove(referenceViewerGroup);
				break;
			}
		}

	}

	private void buildPeers() {
		for (AnatomicalViewerGroup anatomicalViewerGroup : this.anatomicalViewerGroups) {
			// Every peer shares the same reference group object.
			this.anatomicalPeers.add(new AnatomicalPeer(referenceViewerGroup, anatomicalViewerGroup));
		}
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public List<AnatomicalPeer> getPeers() {
		return this.anatomicalPeers;
	}

	public ImageSliceViewer getReference() {
		return this.referenceViewer;
	}

	public AnatomicalViewerGroup getReferenceGroup() {
		return this.referenceViewerGroup;
	}
}
