/*
 * Shows a patient's other identifiers as removable rows in a scroll pane. When an issuer manager
 * exists and is not local, it also shows a form that adds one identifier per issuer not yet used.
 * All edits go to the clone taken in the constructor, which getIdentifiers returns. Adding or
 * removing a row takes the issuer's display name out of selectableIssuers or puts it back, then
 * rebuilds the form. rebuild then discards every row and recreates it from the identifiers copy.
 * On OK, validateInput adds any identifier still typed in the form and lets each row apply its
 * value.
 */
package lorratec.awt.property;

import com.lorratec.model.core.enums.IdType;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.awt.GBC;
import lorratec.awt.ImageIconManager;
import lorratec.db.identifier.Issuer;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.util.Language;

/**
 * Dialog to view, add and remove the other identifiers of a patient.
 */
public class IdentifiersPanel extends AbstractOkCancelDialog {
	/** The identifiers. */
	private final PersonIdentifiers identifiers;

	/** The selectable issuers. */
	private List<String> selectableIssuers = new ArrayList<>();
	/**
	 * Issuers known to the dialog; a removed identifier's issuer goes back into selectableIssuers
	 * only when it is in this list.
	 */
	private List<Issuer> issuers = new ArrayList<>();

	/**
	 * Stays null when IssuerManager has no instance; then no add form is built and removing a row
	 * leaves selectableIssuers untouched.
	 */
	private IssuerManager issuerManager;

	/** The panel. */
	private final JPanel panel = new JPanel();

	/** The main panel. */
	private final JPanel mainPanel = new JPanel();

	/** The add new identifier panel. */
	private final JPanel addIdentifierPanel = new JPanel();

	/**
	 * Replaced in buildScrollPanel by a pane that wraps panel, before anything is added to
	 * mainPanel.
	 */
	private JScrollPane jScrollPane = new JScrollPane();

	private DisplayableProperty issuerProperty;
	private DisplayableProperty identifierValue;

	/**
	 * Used as both the minimum and the maximum size in setVisible, so the shown dialog stays 560
	 * by 500.
	 */
	private static final Dimension preferredSize = new Dimension(560, 500);

	/**
	 * Instantiates a new identifiers dialog.
	 *
	 * @param owner            the owner
	 * @param title            the title
	 * @param personIdentifier the identifiers, edited on a copy
	 */
	public IdentifiersPanel(Frame owner, String title, @NotNull PersonIdentifiers personIdentifier) {
		super(owner, title);
		identifiers = personIdentifier.clone();
		build();

	}

	private void build() {
		if (getOwner() != null)
			setLocationRelativeTo(getOwner());
		setResizable(false);
		mainPanel.setLayout(new GridBagLayout());

		buildScrollPanel();
		GBC mainGBC = new GBC(0, 0).setFill(GBC.BOTH);
		mainPanel.add(jScrollPane, mainGBC);

		issuerManager = IssuerManager.getInstance();
		if (issuerManager != null) {
			// On a local instance the add form is built from an empty list but never added to
			// mainPanel, so no form appears; issuers still holds the issuers of the existing
			// identifiers.
			if (issuerManager.localInstance) {
				/**
				 * Only the issuers of the other identifiers are used; no new identifier can
				 * be added on a local instance
				 */
				issuers = identifiers.getOtherPatientIds()
						.stream()
						.map(PersonIdentifier::getIssuerObject)
						.collect(Collectors.toList());
				selectableIssuers = new ArrayList<>();
				buildAddIdentifierPanel(selectableIssuers);
			} else {
				// Example: other issuers A and B plus global issuer G, with the patient already
				// holding an A identifier, leave the display names of B and G, provided each has a
				// non-empty displayName.
				issuers = issuerManager.getOtherIssuers();
				issuers.add(issuerManager.getGlobal());
				selectableIssuers = issuers.stream()
						.filter(is -> StringUtils.isNotEmpty(is.displayName)
								&& !identifiers.containsOtherPatientIdWithIssuer(is))
						.map(PersonIdentifiers::displayIssuer)
						.collect(Collectors.toList());
				buildAddIdentifierPanel(selectableIssuers);
				GBC identifierPanelGBC = new GBC(0, 1).setAnchor(GBC.PAGE_END).setSpan(1, 0).setFill(GBC.BOTH);
				mainPanel.add(addIdentifierPanel, identifierPanelGBC);
			}
		}

	}

	private void buildScrollPanel() {
		buildIdentifiersListPanel();
		jScrollPane = new JScrollPane(panel);
		jScrollPane.setBorder(BorderFactory.createTitledBorder(Language.translate("Other patient identifiers")));
		jScrollPane.setPreferredSize(new Dimension(520, 300));
		jScrollPane.setMinimumSize(new Dimension(520, 300));
	}

	private void buildIdentifiersListPanel() {
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		for (PersonIdentifier identifier : identifiers.getOtherPatientIds()) {
			addIdentifier(identifier);
		}
	}

	/**
	 * Builds the panel used to add a new identifier.
	 *
	 * @param selectableIssuers the issuers that can be chosen
	 */
	private void buildAddIdentifierPanel(List<String> selectableIssuers) {
		addIdentifierPanel.setLayout(new GridLayout(2, 1));

		addIdentifierPanel.setBorder(BorderFactory.createTitledBorder(Language.translate("Add new Identifier")));

		PropertyFieldText propertyFieldText = new PropertyFieldText("");
		identifierValue = new DisplayableProperty(Language.translate("Identifier"), propertyFieldText);

		// With nothing left to choose, a read-only text replaces the form; identifierValue is
		// still created here, while issuerProperty is not.
		if (!selectableIssuers.isEmpty()) {
			identifierValue.init();
			addIdentifierPanel.add(identifierValue, new GBC(0, 0).setFill(GBC.BOTH));

			issuerProperty = new DisplayableProperty(Language.translate("Issuer"),
					new PropertyFieldCombo(selectableIssuers, 0));
			issuerProperty.init();
			addIdentifierPanel.add(issuerProperty, new GBC(0, 1).setFill(GBC.BOTH));

			JButton jButton = new JButton(Language.translate("Create new patient identifier"),
					ImageIconManager.getInstance().retrieveDefaultIcon("add_32.png"));
			// Starts disabled; the identifier field's action listener enables it only while the
			// field holds text and disables it again when the field is empty.
			jButton.setEnabled(false);
			identifierValue.addActionListener(e -> {
				if (StringUtils.isNotEmpty(identifierValue.getValue()) && !jButton.isEnabled()) {
					jButton.setEnabled(true);
				} else if (StringUtils.isEmpty(identifierValue.getValue()) && jButton.isEnabled()) {
					jButton.setEnabled(false);

				}
			});

			// Reads the entered value and selected issuer before the form is cleared. The form is
			// then rebuilt from the same list that addNewIdentifier just shrank, so the used
			// issuer is no longer offered and the field starts over.
			jButton.addActionListener(e -> {
				addNewIdentifier();
				addIdentifierPanel.removeAll();
				buildAddIdentifierPanel(selectableIssuers);
				rebuild();
			});
			addIdentifierPanel.add(jButton, new GBC(0, 2).setFill(GBC.BOTH));
		} else {
			JTextField text = new JTextField(
					Language.translate("The patient has already all possible identifiers with known issuers."));
			text.setBorder(BorderFactory.createEmptyBorder());
			text.setEditable(false);
			addIdentifierPanel.add(text);
		}
	}

	/**
	 * Adds a new identifier from the entered value and the selected issuer.
	 */
	private void addNewIdentifier() {
		String issuerValue = issuerProperty.getValue();
		// The combo holds display names; a name with no namespace match falls back to findIssuer
		// with an Issuer whose three arguments are all that name.
		Issuer issuer = issuerManager.findIssuerFromNameSpace(issuerValue);
		if (issuer == null) {
			issuer = issuerManager.findIssuer(new Issuer(issuerValue, issuerValue, issuerValue));
		}

		PersonIdentifier personIdentifier = new PersonIdentifier(IdType.SECONDARY, identifierValue.getValue(), issuer);

		identifiers.addOtherPatientId(personIdentifier);
		addIdentifier(personIdentifier);
		// Keeps the chosen issuer out of the combo until its identifier row is removed.
		selectableIssuers.remove(issuerValue);
	}

	/**
	 * Adds the line of an identifier, with its remove button.
	 *
	 * @param personIdentifier the identifier
	 */
	public void addIdentifier(PersonIdentifier personIdentifier) {
		IdentifierPanel identifierPanel = new IdentifierPanel(personIdentifier);
		identifierPanel.getRemoveButton().addActionListener(e -> {
			// Removes every other identifier with this issuer from the copy, not only the one on
			// this row.
			identifiers.removeOtherIdentifiersByIssuer(personIdentifier.getIssuerObject());
			panel.remove(identifierPanel);
			if (issuerManager != null && issuers.contains(personIdentifier.getIssuerObject())) {
				selectableIssuers.add(PersonIdentifiers.displayIssuer(personIdentifier.getIssuerObject()));
				addIdentifierPanel.removeAll();
				buildAddIdentifierPanel(selectableIssuers);
			}
			panel.setLayout(new GridLayout(identifiers.getOtherPatientIds().size(), 1));
			rebuild();
		});
		panel.add(identifierPanel);

	}

	private void rebuild() {
		// Rows get changeValue before they are discarded; buildIdentifiersListPanel then recreates
		// them from identifiers, each with a fresh remove listener.
		for (Component component : panel.getComponents()) {
			if (component instanceof IdentifierPanel) {
				((IdentifierPanel) component).changeValue();
			}
		}
		panel.removeAll();
		buildIdentifiersListPanel();
		addIdentifierPanel.revalidate();
		addIdentifierPanel.repaint();
		jScrollPane.revalidate();
		jScrollPane.repaint();
		mainPanel.revalidate();
		mainPanel.repaint();
		revalidate();
		repaint();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see lorratec.awt.AbstractOkCancelDialog#initDialog()
	 */
	@Override
	protected void initDialog() {
		super.initDialog();
		getMainPanel().setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getMainPanel().setLayout(new BorderLayout());
		getMainPanel().add(mainPanel);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see lorratec.awt.AbstractOkCancelDialog#validateInput()
	 */
	@Override
	protected boolean validateInput() throws Exception {
		// Text that was typed but never added with the button is added on OK; the method then
		// always returns true.
		if (identifierValue != null && StringUtils.isNotEmpty(identifierValue.getValue()))
			addNewIdentifier();
		for (Component component : panel.getComponents()) {
			if (component instanceof IdentifierPanel) {
				((IdentifierPanel) component).changeValue();
			}
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.awt.Window#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean b) {
		if (b) {
			setMaximumSize(preferredSize);
			setMinimumSize(preferredSize);
		}
		super.setVisible(b);
	}

	public PersonIdentifiers getIdentifiers() {
		return identifiers;
	}

}
