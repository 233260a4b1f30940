/*
 * Shows the interactive users as one radio button per user, ordered by name, in an OK/cancel
 * dialog and hands back the chosen user. The constructor sorts the list, initDialog builds one
 * button per user into a shared ButtonGroup, validateInput blocks OK until a button is selected,
 * and getSelectedUser reads the user back from the selected button model. initDialog must have run
 * before validateInput or getSelectedUser, because it creates the button group.
 */
package lorratec.interactivity.tmr;

import java.awt.Frame;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.SpringLayout;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.awt.SpringUtilities;
import lorratec.interactivity.InteractiveUser;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;

/** @see InteractiveSlave */
public class InteractivitySelectUserDialog
extends AbstractOkCancelDialog
{
	/**
	 * Button model that carries its user, so the ButtonGroup selection (a ButtonModel) leads
	 * straight back to an InteractiveUser without a separate lookup.
	 */
	public static class InteractiveUserRadioButtonModel
	extends JToggleButton.ToggleButtonModel
	{
		private final InteractiveUser interactiveUser;
		private String text;

		/**
		 * The label is the user name, plus the phone in parentheses only when the phone is
		 * non-null and non-empty; a user with phone "123" gets the label "<name> (123)", and a
		 * user with a null or "" phone gets the bare name.
		 */
		public InteractiveUserRadioButtonModel( InteractiveUser user )
		{
			this.interactiveUser = user;
			this.text = user.getName();
			if( user.getPhone() != null && ! user.getPhone().isEmpty( ) )
			{
				this.text = this.text + " (" + user.getPhone() + ")";
			}
		}
	}
 
	/***********************************************************************************************
	 * FIELDS
	 **********************************************************************************************/
	private final List<InteractiveUser> users;
	private ButtonGroup buttonGroup;

	/***********************************************************************************************
	 * CONSTRUCT DESTRUCT
	 **********************************************************************************************/
	public InteractivitySelectUserDialog( Frame owner, List<InteractiveUser> users )
	{
		super( owner, Language.translate( "Share this viewer" ) );
		// Sorting by name here fixes the order in which initDialog adds the buttons.
		this.users = VectorUtilities.sort( users, new Comparator<InteractiveUser>()
		{
			public int compare( InteractiveUser o1, InteractiveUser o2 )
			{
				return new VectorUtilities.StringComparator( true ).compare( o1.getName(), o2.getName() );
			}
		});
	}

	/***********************************************************************************************
	 * THE MODIFYING METHODS
	 **********************************************************************************************/
	@Override
	protected boolean validateInput()
	throws Exception
	{
		// OK is accepted only once some radio button is selected; with several users and no click,
		// validation fails.
		return this.buttonGroup.getSelection() != null;
	}

	/***********************************************************************************************
	 * THE VIEW METHODS
	 **********************************************************************************************/
	@Override
	protected void initDialog()
	{
		super.initDialog();

		JPanel panel = getMainPanel();
		panel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
		
		// Use a layout manager on this dialog
		SpringLayout springLayout = new SpringLayout();
		panel.setLayout( springLayout );

		// Remembers the first model so that a lone user can be preselected after the loop.
		InteractiveUserRadioButtonModel modelOfFirstElement = null;

		// Create button group
		this.buttonGroup = new ButtonGroup();

		// Display all users
		for( InteractiveUser user : this.users )
		{
			InteractiveUserRadioButtonModel model = new InteractiveUserRadioButtonModel( user );
			if( modelOfFirstElement == null )
			{
				modelOfFirstElement = model;
			}
			JRadioButton item = new JRadioButton( model.text );
			// Replacing the default model makes the group's selection an
			// InteractiveUserRadioButtonModel, which the cast in getSelectedUser relies on.
			item.setModel( model );
			this.buttonGroup.add( item );
			panel.add( item );
		}

		// Lays the buttons out in a grid with as many rows as there are users.
		SpringUtilities.makeCompactGrid( false, panel, this.users.size(), 2, 0, 0, 30, 0 );
		pack();

		// Preselect the only user
		if( this.buttonGroup.getButtonCount() == 1 && modelOfFirstElement != null )
		{
			this.buttonGroup.setSelected( modelOfFirstElement, true );
		}
	}

	/***********************************************************************************************
	 * THE ACCESSING METHODS
	 **********************************************************************************************/
	/** @return the selected user or null if the cancel button was clicked.
	 */
	public InteractiveUser getSelectedUser( )
	{
		// A cancelled dialog yields null, even when a button had been selected.
		if( this.getResultCode() != RESULT_OK )
		{
			return null;
		}
		if( this.buttonGroup.getSelection() == null )
		{
			return null;
		}
		return( (InteractiveUserRadioButtonModel)this.buttonGroup.getSelection() ).interactiveUser;
	}

}
