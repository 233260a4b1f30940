package lorratec.om.image.oneclickcompare;

import java.util.ArrayList;
import java.util.List;

import lorratec.db.basicElHeader;

/**
 * What a selection window found for the automatic compare (ZCC): for each history study, from the
 * most recent, a series of the study and the number of viewers it can be assigned to
 * automatically. The manager launches the ZCC at the first level where every window can assign
 * all its viewers.
 */
public class ZccViewerDecisionData {

	/** One history study: a series of it and its number of possible automatic assignations. */
	public static class StudyDecision {
		public final basicElHeader element;
		/**
		 * Count of the viewers that can take a series of this study automatically; zero means the
		 * study offers none at this level.
		 */
		public final int nbAssignations;

		public StudyDecision(basicElHeader element, int nbAssignations) {
			this.element = element;
			this.nbAssignations = nbAssignations;
		}

		@Override
		public String toString() {
			return element + " -> " + nbAssignations;
		}
	}

	/** the selection window the decision comes from */
	public final HistoryComparisonViewer historyComparisonViewer;
	/** the history studies, in the order of the window */
	public final List<StudyDecision> studies = new ArrayList<StudyDecision>();

	public ZccViewerDecisionData(HistoryComparisonViewer historyComparisonViewer) {
		this.historyComparisonViewer = historyComparisonViewer;
	}

	@Override
	public String toString() {
		// The window is shown by its hash code only, which tells windows apart in logs without
		// printing their whole state.
		return "ZccViewerDecisionData[viewer #" + historyComparisonViewer.hashCode() + ", " + studies + "]";
	}
}
