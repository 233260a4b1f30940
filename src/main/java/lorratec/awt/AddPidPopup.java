/*
 * Dialog for adding a person identifier: a combo of issuer display names and a text field for the
 * identifier value. The combo offers only issuers from getOtherIssuers that have a non-empty
 * display name and are not already used by the person's identifiers. On OK, both fields are read
 * into issuer and id before the base class validates, so validateInput checks the value just
 * typed. After an OK result, getIssuer and getId return the chosen issuer and identifier.
 */
package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;

import org.apache.commons.lang3.StringUtils;

import lorratec.awt.property.DisplayableProperty;
import lorratec.awt.property.PropertyFieldCombo;
import lorratec.awt.property.PropertyFieldText;
import lorratec.awt.property.PropertyListPanel;
import lorratec.db.identifier.Issuer;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.util.Language;

public class AddPidPopup extends AbstractOkCancelDialog {

	private Issuer issuer = new Issuer();

	private String id;

	DisplayableProperty[] properties;

	public AddPidPopup(Frame owner, String title,
			PersonIdentifiers personIdentifiers) {
		super(owner, title);

		IssuerManager issuerManager = IssuerManager.getInstance();

		// Example: an issuer with an empty display name, or one the person already has an
		// identifier for, is left out of the combo.
		List<String> selectableIssuers = issuerManager.getOtherIssuers()
				.stream()
				.filter(is -> StringUtils.isNotEmpty(is.displayName)
						&& !personIdentifiers.containsOtherPatientIdWithIssuer(is))
				.map(iss -> iss.displayName).collect(Collectors.toList());

		properties = new DisplayableProperty[2];
		properties[0] = new DisplayableProperty(Language.translate("Issuer"),
				new PropertyFieldCombo(selectableIssuers, 0));

		Color defaultBackground = properties[0].getBackground();

		// An empty issuer disables OK, paints the field red and sets a tooltip; the normal state
		// is restored only if OK is currently disabled, so repeated non-empty selections do
		// nothing.
		properties[0].addActionListener(e -> {
			if (StringUtils.isEmpty(properties[0].getValue())) {
				getOkButton().setEnabled(false);
				properties[0].setBackground(Color.RED);
				getOkButton().setToolTipText(
						Language.translate("Identifier can not be empty"));
			} else if (!getOkButton().isEnabled()) {
				getOkButton().setEnabled(true);
				properties[0].setBackground(defaultBackground);
				getOkButton().setToolTipText(null);
			}
		});

		// id is still null here, because the field is only assigned in onOk.
		properties[1] = new DisplayableProperty(
				Language.translate("Identifier"), new PropertyFieldText(id));

	}

	@Override
	protected boolean validateInput() throws Exception {
		// An empty id makes onOk return without closing and without an error message.
		return StringUtils.isNotEmpty(id);
	}

	@Override
	protected void initDialog() {
		super.initDialog();

		getMainPanel().setBorder(BorderFactory.createEmptyBorder(10, 10, 10,
				10));
		getMainPanel().setLayout(new BorderLayout());

		PropertyListPanel propertyListPanel = new PropertyListPanel(properties);
		getMainPanel().add(propertyListPanel);

	}

	@Override
	protected void onOk() {
		// The issuer is looked up by the selected display name, since the combo holds names rather
		// than Issuer objects.
		issuer = IssuerManager.getInstance().findIssuerFromDisplayName(
				properties[0].getValue());
		id = properties[1].getValue();

		super.onOk();
	}

	public Issuer getIssuer() {
		return issuer;
	}

	public String getId() {
		return id;
	}
}
