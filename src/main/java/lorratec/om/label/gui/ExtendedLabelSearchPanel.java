/*
 * A compact label picker made of a completing text field and a "More" button. It does not show a
 * selection of its own; it reports chosen labels up to its LabelSelector. Pressing Enter or Tab
 * looks up the typed name in the consolidated list inherited from LabelListPanel and appends the
 * first match to the selection list. "More" opens a LabelSelectorWindow seeded with the current
 * selection, the forced flag and the preselection. The selection list is held by reference, so
 * additions land in whatever list was last handed to selectLabels. refreshGUI has to run on the
 * event thread, where it feeds the current label names to the completer.
 */
package lorratec.om.label.gui;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.awt.GBC;
import lorratec.awt.actions.Action;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.ReportDialog;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.om.label.LabelManagementCommand;
import lorratec.om.label.LabelUser;
import lorratec.util.Language;

public class ExtendedLabelSearchPanel extends LabelListPanel
{
	private boolean displayCategoryNames=true;	// true, if category names should appear
	private LabelCompleterTextField labelInputField;	// the labels input field
	/**
	 * Held by reference: selectLabels swaps in the caller's list, and selectLabel and
	 * clearSelection change it in place, so the caller sees those changes.
	 */
	private LabelList labelSelection=new LabelList();	// list of selected labels

/*
 CONSTRUCTORS
 */
	/*
	 * Constructor.
	 * @param displayCatName true, if category names should appear.
	 * @param parent the parent Window.
	 */
	public ExtendedLabelSearchPanel(boolean displayCatName, Window parent)
	{
		this.displayCategoryNames=displayCatName;
		// Inherited field; opening the "More" window or the create dialog casts it to Dialog, so a
		// non-Dialog parent fails with a ClassCastException there.
		this.parent=parent;
		buildGUI();
	}

/*
 INITIALIZATION
 */
	/**
	 * Builds the GUI
	 */
	private void buildGUI()
	{
		setLayout( new GridBagLayout() );

		labelInputField=new LabelCompleterTextField();
		// Enter and Tab are bound to the same action key, so both keys try to commit the typed
		// name as a selected label.
		labelInputField.getInputMap().put (
			KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ),
			"AddLabel" );
		labelInputField.getInputMap().put (
			KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 ),
			"AddLabel" );
		labelInputField.getActionMap().put ( "AddLabel", new Action() {
			public void actionPerformed( ActionEvent e )
			{
				addLabelFromTextField();
			} } );

		// A zero x weight keeps the field at its preferred width; the rigid area in column 2 takes
		// all extra width, which pins the field and button to the leading edge.
		GBC gbc=new GBC( 0,0 ).setWeight( 0f,1f ).setAnchor( GBC.LINE_START );
		add( labelInputField, gbc );

		JButton moreButton=new JButton( Language.translate( "More" ) );
		moreButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e )
			{
				displayMoreLabels();
			} } );

		gbc=new GBC( 1,0 ).setWeight( 0f,1f ).setAnchor( GBC.LINE_START ).setInsets( 0,5,0,0 );
		add( moreButton, gbc );

		gbc=new GBC( 2,0 ).setFill( GBC.HORIZONTAL ).setWeight( 1f,1f );
		add( Box.createRigidArea( new Dimension( 5,5 ) ), gbc );
	}

	/**
	 * Creates a new label
	 * @param name the name, or null.
	 */
	private void createNewLabel( String name )
	{
		// Starts from a private default label owned by the session user and marked not favorite; a
		// null name keeps the default name.
		Label label=Label.createDefaultPrivateLabel( LabelUser.createFromSession() );
		label.setFavorite( false );
		if ( name!=null ) {
			label.setName( name );
		}

		CreateLabelDialog dialog=new CreateLabelDialog( label, (Dialog) parent );
		dialog.setVisible( true );

		// Only OK sends anything: a create command at normal priority goes to the browser DM
		// manager, and nothing is sent when that manager is null.
		if ( dialog.getResultCode()==AbstractOkCancelDialog.RESULT_OK ) {
			DMManager manager=DMManager.getBrowserDMManager();
			if ( manager!=null ) {
				manager.setCommand( new LabelManagementCommand( LabelManagementCommand.LabelManagementCommandType.LABEL_CREATE, dialog.getLabel(), null ), CommandPriority.PRIORITY_NORMAL );
			}
		}
	}

	/**
	 * Adds a label from the text field
	 */
	private void addLabelFromTextField()
	{
		String text=labelInputField.getText();
		// The typed text goes through Label.getLabelNameFromLabelName before the name lookup, and
		// only the first match is used, so a duplicated name selects a single label.
		LabelList labels=getConsolidateLabelList().getLabelsFromName( Label.getLabelNameFromLabelName( text ) );

		// With no match the typed text stays in the field and the selection is untouched.
		if ( !labels.isEmpty() ) {
			selectLabel( labels.get( 0 ) );
			labelInputField.setText( "" );
			labelInputField.requestFocus();
		}
	}

	/**
	 * Selects a label
	 * @param label the Label to select
	 */
	private void selectLabel( Label label )
	{
		// With no selector set, the label is not even added to the selection list.
		if ( labelSelector!=null ) {
			LabelList selection=getSelectedLabels();
			// Appends without checking whether the label is already selected.
			selection.add( label );
			labelSelector.labelSelectionChanged( selection );
		}
	}

	/**
	 * Displays more labels in a window
	 */
	private void displayMoreLabels()
	{
		LabelSelectorWindow dialog=new LabelSelectorWindow( (Dialog) parent );

		// The current selection list and forced flag seed the window, so its own state starts from
		// this panel's.
		dialog.selectLabels( labelSelection, forceSelection );
		dialog.preselectLabels( preselection );
		dialog.setVisible( true );

		// Reading the result right after setVisible relies on the window blocking until it closes;
		// Cancel or a missing selector leaves the selection unchanged.
		if ( ( dialog.getResultCode()==AbstractOkCancelDialog.RESULT_OK ) && ( labelSelector!=null ) ) {
			labelSelector.labelSelectionChanged( dialog.getSelectedLabels() );
		}
	}

	@Override
	public void refreshGUI()
	{
		// Off the event thread, the method re-posts itself and returns, so the Swing calls below
		// run only on the event dispatch thread.
		if ( !SwingUtilities.isEventDispatchThread() ) {
			SwingUtilities.invokeLater( new Runnable() { public void run()
			{
				refreshGUI();
			} } );
			return;
		}

		LabelList labelList=getConsolidateLabelList();
		labelInputField.updateLabelList( labelList );

		revalidate();
		repaint();
		if ( getParent()!=null ) {
			getParent().invalidate();
		}

		// The local name shadows the field; the host is resized only when it is a ReportDialog.
		if ( parent instanceof ReportDialog ) {
			ReportDialog parent=(ReportDialog) this.parent;
			parent.resize();
		}
	}

	@Override
	public LabelList getSelectedLabels()
	{
		return labelSelection;
	}

	@Override
	public void selectLabels( LabelList labels )
	{
		this.labelSelection=labels;
	}

	@Override
	public void selectLabels( LabelList labels, boolean isForcedSelection )
	{
		this.labelSelection=labels;
		// The forced flag is stored as well, and displayMoreLabels later passes it to the "More"
		// window.
		forceSelectedLabels( isForcedSelection );
	}

	@Override
	public void clearSelection()
	{
		// Clears in place, which also empties the list the caller last passed to selectLabels.
		labelSelection.clear();
	}
}
