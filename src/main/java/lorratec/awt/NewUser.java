/*
 * Dialog that collects a recipient's name and address and adds them to the address book held by a
 * ChooseAUser dialog. The constructor lays out two labelled fields and OK/Cancel buttons. OK runs
 * a check-then-store sequence: both fields must be non-empty, the name must not already be found
 * through the chooser's um field, and only then is the entry stored and the chooser told to call
 * instantiateUserManager. Cancel closes the dialog without touching the address book.
 */
package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lorratec.awt.forward.ChooseAUser;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/**
 * Adds a recipient to the address book of a {@link ChooseAUser} dialog: its name and its address
 * (user@server, or several addresses separated by commas).
 */
public class NewUser extends JDialog
{
	/**
	 * The dialog keeps the chooser so that onOk can both query and update the address book through
	 * it.
	 */
	private final ChooseAUser chooser;
	private final JTextField nameField = new JTextField(25);
	private final JTextField addressField = new JTextField(25);

	/**
	 * @param chooser the dialog whose address book gets the recipient
	 * @param parent the owner of the dialog
	 * @param modal whether the dialog blocks its owner
	 */
	public NewUser(ChooseAUser chooser, Frame parent, boolean modal)
	{
		super(parent, Language.translate("New recipient"), modal);
		this.chooser = chooser;

		JPanel fields = new JPanel(new GridBagLayout());
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		// Labels sit in column 0, anchored at the line start. The fields in column 1 have weight 1
		// and horizontal fill, so any extra width of the dialog goes to the fields only.
		fields.add(new JLabel(Language.translate("Name") + " :"), new GBC(0, 0).setAnchor(GBC.LINE_START).setInsets(3));
		fields.add(nameField, new GBC(1, 0).setFill(GBC.HORIZONTAL).setWeight(1, 0).setInsets(3));
		fields.add(new JLabel(Language.translate("Address") + " :"), new GBC(0, 1).setAnchor(GBC.LINE_START).setInsets(3));
		fields.add(addressField, new GBC(1, 1).setFill(GBC.HORIZONTAL).setWeight(1, 0).setInsets(3));

		JButton ok = new JButton(Language.translate("OK"));
		ok.addActionListener(e -> onOk());
		JButton cancel = new JButton(Language.translate("Cancel"));
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		// With OK as the default button, pressing Enter in either field runs the same validation
		// as clicking OK.
		getRootPane().setDefaultButton(ok);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// pack runs before setLocationRelativeTo so that the centring uses the dialog's final
		// size.
		pack();
		setLocationRelativeTo(parent);
	}

	private void onOk()
	{
		// Both values are trimmed, so a field holding only spaces counts as empty and is rejected.
		String name = nameField.getText().trim();
		String address = addressField.getText().trim();
		if (name.isEmpty() || address.isEmpty())
		{
			LorratecDialog.dialog(Language.translate("New recipient"),
					Language.translate("The name and the address must be given"), Language.translate("OK"), null, this,
					LorratecDialog.ICON_WARNING);
			return;
		}
		// On a duplicate name the method returns without disposing, so the dialog stays open for a
		// correction.
		if (chooser.um.findUser(name) != null)
		{
			LorratecDialog.dialog(Language.translate("New recipient"),
					Language.translate("A recipient with this name is already in the address book"),
					Language.translate("OK"), null, this, LorratecDialog.ICON_WARNING);
			return;
		}
		// The entry is stored before instantiateUserManager is called, and the dialog is disposed
		// only after both steps succeed.
		chooser.um.setUser(name, address);
		chooser.instantiateUserManager();
		dispose();
	}
}
