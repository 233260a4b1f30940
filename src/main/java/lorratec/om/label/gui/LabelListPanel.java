package lorratec.om.label.gui;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;

import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.label.ClientLabelManager;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.util.VectorUtilities;

/**
 * Base panel keeping one or more label lists and a selection delegated to an optional
 * labelSelector.
 */
public abstract class LabelListPanel extends JPanel implements LabelSelector
{
	protected List<LabelList> list;
	protected Comparator<Label> labelSortComparator;
	protected boolean isSelectable=false;				// true, if the labels can be selected
	protected boolean isManageable=false;			// true, if the labels can be managed
	protected LabelManager labelManager=null;			// the label manager, or null
	protected LabelSelector labelSelector=null;		// the label selector, or null
	protected Window parent;
	protected boolean forceSelection=false;
	protected LabelList preselection=null;

/*
 CONSTRUCTORS
 */
	/**
	 * Constructor.
	 */
	public LabelListPanel()
	{
		list=new ArrayList<LabelList>();

		// The panel is hidden when the user may not view labels.
		setVisible( ClientLabelManager.getInstance().isLabelViewAllowed() );
	}

	/**
	 * Displays the labels for a DocMM
	 * @param doc the DocMM, or null to clear
	 */
	public void displayLabelsForDoc( DocMM doc )
	{
		list.clear();
		// Only the first element's labels of a network document are shown, filtered to what the
		// current user may see.
		if ( ( doc!=null ) && ( doc.getFirstElement()!=null ) && ( doc.getFirstElement().getLabels()!=null ) && DicomStudyViewer.isNetworkDocument( doc ) ) {
			ElMM el=(ElMM) doc.getFirstElement();
			list.add( el.getLabels().getVisibleLabels( thisLorratecApplication.getCurrentUserInstance() ) );
		}

		// refreshGUI runs even when nothing was added, so a null doc clears the display.
		refreshGUI();
	}

	/**
	 * Displays the labels for a list of DocMMs
	 * @param docs the List of DocMM
	 */
	public void displayLabelsForDocs( List<DocMM> docs )
	{
		list.clear();
		if ( ( docs!=null ) && !docs.isEmpty() ) {
			for ( DocMM doc : docs ) {
				if ( ( doc!=null ) && ( doc.getFirstElement()!=null ) && ( doc.getFirstElement().getLabels()!=null ) && DicomStudyViewer.isNetworkDocument( doc ) ) {
					ElMM el=(ElMM) doc.getFirstElement();
					list.add( el.getLabels().getVisibleLabels( thisLorratecApplication.getCurrentUserInstance() ) );
				}
			}
		}

		refreshGUI();
	}

	/**
	 * Displays a label list
	 * @param labels a LabelList
	 */
	public void displayLabelList( LabelList labels )
	{
		list.clear();
		// Null or empty lists leave the display empty.
		if ( ( labels!=null ) && !labels.isEmpty() )
			list.add( labels );

		refreshGUI();
	}

	/**
	 * Returns all displayed labels as a single LabelList, without double entries and sorted
	 * @return the LabelList
	 */
	protected LabelList getConsolidateLabelList()
	{
		// A new list each call, so callers may change it freely.
		LabelList labels=new LabelList();

		for ( LabelList list : this.list ) {
			labels.addAll( list );
		}

		// remove double entries
		if ( !labels.isEmpty() ) {
			// Duplicates are removed before sorting so a label in several lists appears once.
			VectorUtilities.removeDoubleEntries( labels, new VectorUtilities.EqualComparator() );

			// sort
			if ( labelSortComparator!=null ) {
				// Without a comparator the order is the order the lists were added.
				labels=new LabelList( VectorUtilities.sort( labels, labelSortComparator ) );
			}
		}

		return labels;
	}

	/**
	 * Sets the label manager
	 * @param labelManager the label managr, or null for no management
	 */
	public void setLabelManager( LabelManager labelManager )
	{
		this.labelManager=labelManager;
	}

	/**
	 * Sets the label selector
	 * @param selector the label selector
	 */
	public void setLabelSelector( LabelSelector selector )
	{
		this.labelSelector=selector;
	}

	/**
	 * Refreshes the GUI
	 */
	public abstract void refreshGUI();

	/** @see LabelSelector#labelSelectionChanged(LabelList) */
	@Override
	public void labelSelectionChanged( LabelList labels )
	{
		if ( labelSelector!=null ) {
			labelSelector.labelSelectionChanged( labels );
		}
	}

	/** @see LabelSelector#labelSelectionChanged(Label, boolean) */
	@Override
	public void labelSelectionChanged( Label label, boolean isSelected )
	{
		if ( labelSelector!=null ) {
			labelSelector.labelSelectionChanged( label,isSelected );
		}
	}

	/** @see LabelSelector#forceSelectedLabels(boolean) */
	@Override
	public void forceSelectedLabels( boolean force )
	{
		forceSelection=force;
	}

	/** @see LabelSelector#preselectLabels(LabelList) */
	@Override
	public void preselectLabels( LabelList labels )
	{
		preselection=labels;
	}

	@Override
	public LabelList getPreselectedLabels()
	{
		return preselection;
	}
}
