/*
 * Builds the label add/remove actions for a slice viewer and keeps their enabled state in step
 * with the label lists of the viewer's documents. addLabelActions registers the action groups,
 * then attaches one shared listener to the label list of each document's first element and records
 * that list. Any change in a watched list calls reevaluateEnabledActions. cleanMemory detaches the
 * listener from every recorded list, cleans each action, then clears the record before the
 * superclass cleanup. Two static helpers decide whether reporting is allowed and enabled.
 */
package lorratec.om.image.action.slice;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;
import lorratec.db.DocMM;
import lorratec.entity.tmr.actions.label.AddLabelActionGroup;
import lorratec.entity.tmr.actions.label.AddLabelAvailableActionGroup;
import lorratec.entity.tmr.actions.label.RemoveLabelActionGroup;
import lorratec.entity.tmr.actions.label.RemoveLabelAvailableActionGroup;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.IDocumentProvider;
import lorratec.om.image.DicomStudyViewerDocumentProvider;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.label.LabelList;

public abstract class ImageSliceViewerActions extends ActionList {

	/**
	 * One listener instance shared by every watched list, so the same object can be removed from
	 * each list in cleanMemory.
	 */
	private final ListDataListener labelListDataListener;

	/**
	 * Lists the listener was added to, kept because cleanMemory has to detach from each of them.
	 */
	private final List<LabelList> labelsListsToClean;

	/**
	 * Every kind of list event leads to the same re-evaluation of enabled actions.
	 */
	private final class LabelListDataListener
			implements ListDataListener {

		LabelListDataListener() {
		}

		public void contentsChanged( final ListDataEvent e ) {
			reevaluateEnabledActions();
		}

		public void intervalAdded( final ListDataEvent e ) {
			reevaluateEnabledActions();
		}

		public void intervalRemoved( final ListDataEvent e ) {
			reevaluateEnabledActions();
		}
	}

	protected ImageSliceViewerActions() {
		this.labelListDataListener = new LabelListDataListener();
		this.labelsListsToClean = new ArrayList<>();
	}

	/**
	 * The viewer argument is not used; this only runs the no-argument constructor.
	 */
	protected ImageSliceViewerActions( final ImageSliceViewer referenceViewer ) {
		this();
	}

	protected void addLabelActions( final ImageSliceViewer iw ) {

			// One provider is shared by all four action groups and the listener loop, so they all
			// work on the same documents.
			final IDocumentProvider labelDocProvider = new DicomStudyViewerDocumentProvider( iw );

			final AddLabelActionGroup labelAddActionGroup = new AddLabelActionGroup( iw, labelDocProvider );
			addAction( labelAddActionGroup );
			addActions( new AddLabelAvailableActionGroup( iw, labelDocProvider ).getActions() );

			final RemoveLabelActionGroup labelRemoveActionGroup = new RemoveLabelActionGroup( iw, labelDocProvider );
			addAction( labelRemoveActionGroup );
			addActions( new RemoveLabelAvailableActionGroup( iw, labelDocProvider ).getActions() );

			// Only the first element of each document is watched.
			for ( final DocMM doc : labelDocProvider.getDocMMs() ) {
				final LabelList labelList = doc.getFirstElement().getLabels();
				this.labelsListsToClean.add( labelList );
				labelList.addListDataListener( this.labelListDataListener );
			}

	}

	@Override
	public void cleanMemory() {
		for ( final LabelList list : this.labelsListsToClean ) {
			list.removeListDataListener( this.labelListDataListener );
		}

		for ( final Action action : this.actions ) {
			action.cleanMemory();
		}

		// Cleared after detaching, so a later cleanMemory call does not detach from these lists
		// again.
		this.labelsListsToClean.clear();
		super.cleanMemory();
	}

	/**
	 * Both conditions must hold; a missing reportPermission property counts as false.
	 */
	public static boolean isReportAllowed() {
		return tmr.isTmrHE() && thisLorratecApplication.getBooleanProperty( "reportPermission", false );
	}

	/**
	 * Enabled only when the viewer has at least one concerned network document.
	 */
	public static boolean isReportEnabled( final IImageSliceViewerAction action ) {
		return !action.getImageSliceViewer().getConcernedNetworkDocuments().isEmpty();
	}
}
