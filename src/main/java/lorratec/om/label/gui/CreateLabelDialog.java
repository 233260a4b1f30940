/*
 * Builds and runs a modal form for creating a new label or editing an existing one: name, category
 * with a default colour, priority, permission (private, group or public), visibility, favourite
 * flag and description. buildGui lays out the fields, prefills them from the edited label and
 * wires listeners, so the permission radio buttons drive manageVisibility and the category combo
 * drives the colour. When the dialog is confirmed, validateInput checks the input, creates the
 * label object if it is new and copies every field into it; getLabel then hands it back. The
 * category combo holds wrapper items, plus a trailing create entry that prompts for a new category
 * and rebuilds the model.
 */
package lorratec.om.label.gui;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.awt.GBC;
import lorratec.awt.search.ColoredButton;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.generic.userPreferences.UserRole;
import lorratec.om.label.ClientLabelManager;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.om.label.LabelNameTextFieldDocument;
import lorratec.om.label.LabelUser;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.LorratecInputDialog;
import lorratec.util.VectorUtilities;

/** 
 * Label creation & editing dialog content for the creation & edition of
 * a label.
 */

public class CreateLabelDialog extends AbstractOkCancelDialog {

    /**
     * Translated once when the class loads, so every instance shares the same title text.
     */
    private static final String FRAME_TITLE = Language.translate("Label");
    // Label
    private Label label = null;
    private boolean isEditing = false;
    /**
     * Holds the last real category picked in the combo, so cancelling the create-category prompt
     * can put the combo back on it; the empty string is the default category item.
     */
    private String lastSelectedCategory = "";
    // Color
    protected int color = -1;
    private JTextField nameField;
    private ColoredButton colorCustomButton;
    private JTextField priorityField;
    private JSlider prioritySlider;
    private JTextField descriptionField;
    private JComboBox categoryCombo;
    private JComboBox rolesCombo;
    private JLabel rolesTitle = new JLabel(Language.translate("Group") + " :");
    private JRadioButton publicRadioBut;
    private JRadioButton privateRadioBut;
    private JRadioButton roleRadioBut;
    private JRadioButton allVisiRadioBut;
    private JRadioButton myVisiRadioBut;
    private JRadioButton favoriteButton;
    private JRadioButton notFavoriteButton;
    /**
     * Stays false while buildGui runs, so the permission listeners ignore the selection changes
     * made during prefill, before the visibility buttons exist.
     */
    private boolean isInitialized = false;
    
    /** Constructor for editing the given label. */
    public CreateLabelDialog(Label label, Dialog owner) {
        super(owner, FRAME_TITLE);
        this.label = label;
        // With isEditing set, buildGui prefills every field from this label and validateInput
        // updates it instead of creating a new one.
        isEditing = true;
    }

    /** Constructor for editing the given label. */
    public CreateLabelDialog(Label label, Frame owner) {
        super(owner, FRAME_TITLE);
        this.label = label;
        isEditing = true;
    }

    /** Constructor for creating a new label. */
    public CreateLabelDialog(Frame owner) {
        super(owner, FRAME_TITLE);
        // The label stays null until validateInput builds one from the chosen permission.
        isEditing = false;
    }

    /** Constructor for creating a new label. */
    public CreateLabelDialog(Dialog owner) {
        super(owner, FRAME_TITLE);
        isEditing = false;
    }
    
    protected void initDialog() {
        super.initDialog();
        // The form is built during dialog initialisation, after the base class setup, and fills
        // the panel returned by getMainPanel.
        buildGui();
    }
    
    private void buildGui() {
        JPanel contentPanel = getMainPanel();
        contentPanel.setOpaque(false);
        contentPanel.setLayout(new GridBagLayout());

        // Name panel
        JPanel namePanel = new JPanel();
        namePanel.setOpaque(false);
        namePanel.setLayout(new GridBagLayout());
        GBC gbc = new GBC(0, 0).setWeight(1, 0).setFill(GBC.HORIZONTAL)
                .setAnchor(GBC.CENTER).setInsets(5, 0, 5, 0);
        contentPanel.add(namePanel, gbc);
        // Name field
        nameField = new JTextField(15);
        nameField.setFont(nameField.getFont().deriveFont(14f).deriveFont(Font.BOLD));
        nameField.setMargin(new Insets(5, 5, 5, 5));
        // The custom document is installed before setText, because setDocument replaces the
        // field's content and would drop any text set earlier.
        nameField.setDocument(new LabelNameTextFieldDocument(false));
        nameField.setText(isEditing && label != null ? label.getName() : "");
        gbc = new GBC(0, 0).setWeight(1, 1).setFill(GBC.HORIZONTAL)
                .setAnchor(GBC.LINE_START);
        namePanel.add(nameField, gbc);

        // Category panel
        JPanel categoryPanel = new JPanel();
        categoryPanel.setOpaque(false);
        categoryPanel.setLayout(new GridBagLayout());
        gbc = new GBC(0, 1).setWeight(1, 0).setFill(GBC.HORIZONTAL)
                .setAnchor(GBC.CENTER).setInsets(5, 0, 5, 0);
        contentPanel.add(categoryPanel, gbc);

        // Category label
        JLabel categoryLab = new JLabel(Language.translate("Category") + " :");
        gbc = new GBC(0, 0).setWeight(0, 0).setAnchor(GBC.LINE_START);
        categoryPanel.add(categoryLab, gbc);
        // Category combo
        categoryCombo = new JComboBox(computeCategoryComboBoxModel(null));        
        // The edited label's category is selected before the action listener is attached, so this
        // preselection does not replace the label's colour with the category default.
        if (isEditing && label != null) {
        	selectCategoryInCombo(label.getLabelCategory());
        }
        categoryCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object selectedItem = categoryCombo.getSelectedItem();
                if (selectedItem != null)  {
                	// The trailing create entry opens the new-category prompt; onNewCategory then
                	// moves the selection off it again.
                	if (selectedItem instanceof CategoryComboBoxCreateItem) {
                		onNewCategory();
                	}
                	else if (selectedItem instanceof CategoryComboBoxLabelItem) {
                		lastSelectedCategory = ((CategoryComboBoxLabelItem)selectedItem).getCategory();
                		// Choosing a category overwrites any custom colour with that category's
                		// default, or with -1 (no colour) when no available label uses it.
                		setColor(getDefaultColorForCategory(lastSelectedCategory));
                	}
                }
            }
        });
        gbc = new GBC(1, 0).setWeight(1, 0).setFill(GBC.BOTH)
                .setAnchor(GBC.CENTER).setInsets(0, 5, 0, 5);
        categoryPanel.add(categoryCombo, gbc);
        
        // Color custom button
        colorCustomButton = new ColoredButton(Language.translate("Color"));
        colorCustomButton.setFocusable(false);
        colorCustomButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // When no colour is set, color is -1 and new Color(-1) keeps only the low 24 bits,
                // so the chooser opens on white.
                Color newColor = JColorChooser.showDialog(
                        CreateLabelDialog.this, Language.translate(
                        "Choose label color"), new Color(color));
                if (newColor != null) {
                    setColor(newColor.getRGB());
                }
            }
        });
        // Runs after the combo preselection, so an edited label keeps its own colour rather than
        // its category's default.
        if (isEditing && label != null) {
            setColor(label.getColor());
        }
        gbc = new GBC(2, 0).setWeight(0, 0).setAnchor(GBC.LINE_END);
        categoryPanel.add(colorCustomButton, gbc);

        // Priority panel
        JPanel priorityPanel = new JPanel();
        priorityPanel.setOpaque(false);
        priorityPanel.setLayout(new GridBagLayout());
        gbc = new GBC(0, 2).setWeight(1, 0).setFill(GBC.HORIZONTAL)
                .setAnchor(GBC.CENTER).setInsets(5, 0, 5, 0);
        contentPanel.add(priorityPanel, gbc);
        // Priority label
        JLabel priorityLab = new JLabel(Language.translate("Priority") + " :");
        gbc = new GBC(0, 0).setWeight(0, 0).setAnchor(GBC.LINE_START);
        priorityPanel.add(priorityLab, gbc);
        // Priority field
        priorityField = new JTextField(3);
        // New labels start at priority 50; the field is read-only and only mirrors the slider
        // through the change listener below.
        priorityField.setText(String.valueOf(
                isEditing && label != null ? label.getPriority() : 50));
        priorityField.setEditable(false);
        priorityField.setFocusable(false);
        priorityField.setHorizontalAlignment(JTextField.CENTER);
        gbc = new GBC(2, 0).setWeight(0, 0).setAnchor(GBC.CENTER);
        priorityPanel.add(priorityField, gbc);
        // Priority slider
        prioritySlider = new JSlider(0, 101, isEditing && label != null ? 
                label.getPriority() : 50);
        prioritySlider.setPreferredSize(new Dimension(100, 20));
        prioritySlider.getModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                priorityField.setText(String.valueOf(prioritySlider.getValue()));
            }
        });
        gbc = new GBC(1, 0).setWeight(1, 0).setAnchor(GBC.CENTER)
                .setInsets(0, 5, 0, 5).setFill(GBC.HORIZONTAL);
        priorityPanel.add(prioritySlider, gbc);

        // Label permission radio button
        JPanel radioPanel = new JPanel();
        radioPanel.setOpaque(false);
        radioPanel.setLayout(new GridBagLayout());
        gbc = new GBC(0, 4).setWeight(1, 0).setFill(GBC.HORIZONTAL)
                .setAnchor(GBC.CENTER).setInsets(5, 0, 5, 0);
        contentPanel.add(radioPanel, gbc);
        // Label permission title
        JLabel permLab = new JLabel(Language.translate("Permission") + " :");
        gbc = new GBC(0, 0).setWeight(0.1, 0).setAnchor(GBC.LINE_START)
                .setInsets(8, 0, 8, 15);
        radioPanel.add(permLab, gbc);
        // Both the public and the group choice are offered only when public label administration
        // is allowed.
        boolean isPublicAdmin = LabelManagementWindow.arePublicLabelsAdminAllowed();
        ButtonGroup permGroup = new ButtonGroup();
        // Private radio button
        privateRadioBut = new JRadioButton(Language.translate("Private"), true);
        // Private can be chosen for a new label, or kept for a label that is already private; an
        // existing public or group label cannot be made private.
        privateRadioBut.setEnabled(!isEditing || 
        		(isEditing && label != null && (label.isPrivate())));
        privateRadioBut.getModel().addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Each permission listener does nothing until buildGui finishes, because the
                // prefill below fires these listeners before myVisiRadioBut is created.
                if(isInitialized) {
                    manageVisibility();
                }
            }
        });
        // Public radio button
        publicRadioBut = new JRadioButton(Language.translate("Public"));
        publicRadioBut.setEnabled(isPublicAdmin);
        publicRadioBut.getModel().addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if(isInitialized) {
                    manageVisibility();
                }
            }
        });
        // Role radio button
        roleRadioBut = new JRadioButton(Language.translate("Group"));
        // Group is offered to admins for new labels and for existing private or group labels,
        // never to turn an existing public label into a group one.
        roleRadioBut.setEnabled((!isEditing
        		|| (isEditing && label != null && (label.isPrivate() || label.isRole())))
        		&& isPublicAdmin);
        roleRadioBut.getModel().addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if(isInitialized) {
                    manageVisibility();
                }
            }
        });
        permGroup.add(privateRadioBut);
        permGroup.add(publicRadioBut);
        permGroup.add(roleRadioBut);
        // Order matters inside the button group: a group label is not private, so public is
        // selected first, and then the group button takes the selection from it.
        if (isEditing && label != null) {
            privateRadioBut.setSelected(label.isPrivate());
            publicRadioBut.setSelected(!label.isPrivate());
            roleRadioBut.setSelected(label.isRole());
        }
        gbc = new GBC(1, 0).setWeight(0.3, 0).setAnchor(GBC.LINE_START)
                .setInsets(0, 0, 0, 10);
        radioPanel.add(privateRadioBut, gbc);
        gbc = new GBC(2, 0).setWeight(0.3, 0).setAnchor(GBC.LINE_START)
                .setInsets(0, 0, 0, 10);
        radioPanel.add(roleRadioBut, gbc);
        gbc = new GBC(3, 0).setWeight(0.3, 0).setAnchor(GBC.LINE_START)
                .setInsets(0, 0, 0, 10);
        radioPanel.add(publicRadioBut, gbc);
        // Role Title
        gbc = new GBC(0, 1).setWeight(0.1, 0).setAnchor(GBC.LINE_START)
                .setInsets(8, 0, 8, 15);
        radioPanel.add(rolesTitle, gbc);
        // Roles combo box
        rolesCombo = new JComboBox(computeRolesComboBoxModel());
        // This initial visibility is recomputed by the manageVisibility call further down once the
        // visibility buttons exist.
        rolesCombo.setVisible(isEditing && label != null && label.isRole());
        // Selects the stored group name only if it is one of the current user's roles; otherwise
        // the combo keeps its first entry.
        if (isEditing && label != null && label.isRole() && label.getRoleName() != null) {
        	rolesCombo.setSelectedItem(label.getRoleName());
        }
        gbc = new GBC(1, 1).setWeight(0.9, 0).setAnchor(GBC.LINE_START)
                .setSpan(3, 1).setFill(GBC.HORIZONTAL);
        radioPanel.add(rolesCombo, gbc);

        // Visibility title
        JLabel visibilityLab = new JLabel(Language.translate("Visibility")
                + " :");
        gbc = new GBC(0, 2).setWeight(0.1, 0).setAnchor(GBC.LINE_START)
                .setInsets(8, 0, 8, 15);
        radioPanel.add(visibilityLab, gbc);
        // Visibility radio button
        ButtonGroup visiGroup = new ButtonGroup();
        myVisiRadioBut = new JRadioButton(Language.translate("Me"), true);        
        allVisiRadioBut = new JRadioButton(Language.translate("Everybody"));
        visiGroup.add(myVisiRadioBut);
        visiGroup.add(allVisiRadioBut);
        if (isEditing && label != null) {
            myVisiRadioBut.setSelected(!label.isVisible());
            allVisiRadioBut.setSelected(label.isVisible());
        }
        gbc = new GBC(1, 2).setWeight(0.3, 0).setAnchor(GBC.LINE_START);
        radioPanel.add(myVisiRadioBut, gbc);
        gbc = new GBC(2, 2).setWeight(0.6, 0).setAnchor(GBC.LINE_START);
        radioPanel.add(allVisiRadioBut, gbc);
        // Called explicitly once, since the permission listeners are still muted, to set the
        // visibility buttons and group row for the prefilled permission.
        manageVisibility();

        // Favorite title
        JLabel favLab = new JLabel(Language.translate("Favorite") + " :");
        gbc = new GBC(0, 3).setWeight(0.1, 0).setAnchor(GBC.LINE_START).setInsets(
                8, 0, 8, 15);
        radioPanel.add(favLab, gbc);
        // Favorite radio button
        ButtonGroup favGroup = new ButtonGroup();
        notFavoriteButton = new JRadioButton(Language.translate("No"), true);
        favoriteButton = new JRadioButton(Language.translate("Yes"));
        favGroup.add(notFavoriteButton);
        favGroup.add(favoriteButton);
        if (isEditing && label != null) {
            notFavoriteButton.setSelected(!label.isFavorite());
            favoriteButton.setSelected(label.isFavorite());
        }
        gbc = new GBC(1, 3).setWeight(0.3, 0).setAnchor(GBC.LINE_START);
        radioPanel.add(notFavoriteButton, gbc);
        gbc = new GBC(2, 3).setWeight(0.6, 0).setAnchor(GBC.LINE_START);
        radioPanel.add(favoriteButton, gbc);

        // Description panel
        JPanel descriptionPanel = new JPanel();
        descriptionPanel.setOpaque(false);
        descriptionPanel.setLayout(new GridBagLayout());
        gbc = new GBC(0, 6).setWeight(1, 0).setFill(GBC.HORIZONTAL)
                .setAnchor(GBC.CENTER).setInsets(5, 0, 5, 0);
        contentPanel.add(descriptionPanel, gbc);
        // Description label
        JLabel descLab = new JLabel(Language.translate("Description") + " :");
        gbc = new GBC(0, 0).setWeight(0, 0).setAnchor(GBC.LINE_START);
        descriptionPanel.add(descLab, gbc);
        // Description field
        descriptionField = new JTextField();
        // A new label passes null, which JTextField shows as an empty field.
        descriptionField.setText(isEditing && label != null ? label.getDescription() : null);
        gbc = new GBC(1, 0).setWeight(1, 0).setAnchor(GBC.CENTER).setFill(GBC.HORIZONTAL)
                .setInsets(0, 5, 0, 0);
        descriptionPanel.add(descriptionField, gbc);
        
        // An empty filler in the last row takes all the extra vertical space, so the rows above
        // stay packed at the top.
        gbc = new GBC(0, 7).setFill(GBC.BOTH).setWeight(1.0, 1.0);
        contentPanel.add(Box.createRigidArea(new Dimension(5, 5)), gbc);

        // Only a new label gets focus on its name field; an edited one keeps the default focus.
        if (!isEditing) {
            nameField.requestFocus();
        }
        pack();        
        setPreferredSize(new Dimension(450, 350));
        // From here on, permission changes by the user update the visibility section through
        // manageVisibility.
        isInitialized = true;
    }

	/**
	 * A cancelled prompt (null) reselects the previous category, so the combo never stays on the
	 * create entry; a trimmed empty answer selects the default category.
	 */
	private void onNewCategory() {
		String newCategory = LorratecInputDialog.simpleDialog(
				Language.translate("Label category"),
				Language.translate("Enter category name"), "", getOwner());
		if (newCategory != null) {
			selectCategoryInCombo(newCategory.trim());
		}
		else {
			selectCategoryInCombo(lastSelectedCategory);
		}
	}
	
	/**
	 * Matching ignores case, so entering "work" selects an existing "Work" item instead of adding
	 * a near duplicate; setSelectedItem fires the combo's action listener once it is attached.
	 */
	private void selectCategoryInCombo(String labelCategory) {
		final ComboBoxModel model = categoryCombo.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			final Object elt = model.getElementAt(i);
			if (elt instanceof CategoryComboBoxLabelItem && 
					((CategoryComboBoxLabelItem)elt).getCategory().equalsIgnoreCase(labelCategory)) {
				categoryCombo.setSelectedItem(elt);
				return;
			}
		}
		// Category not in the combo yet: rebuild the model with it and select it
		categoryCombo.setModel(computeCategoryComboBoxModel(labelCategory));
		// The recursion ends after one rebuild, because the new model contains labelCategory
		// itself and that item matches on the second pass.
		selectCategoryInCombo(labelCategory);
	}
	
	/**
	 * Builds the item list from every category among the user's private, public and group labels;
	 * e.g. {"Work","Home"} with newCategory "Urgent" gives five items: the sorted "", "Home",
	 * "Urgent", "Work", then the create entry.
	 */
	private ComboBoxModel computeCategoryComboBoxModel(String newCategory) {
        // Categories
        final ArrayList<String> categories = new ArrayList<String>(
        		getAllAvailableLabelForCurrentUser().getCategories());
        // The empty string is always added, so a default category item is present even when no
        // label has a category.
        categories.add("");
        if (newCategory != null && !categories.contains(newCategory)) {
        	categories.add(newCategory);
        }
        final Vector<String> sortedCategories = VectorUtilities.sort(categories, 
        		new VectorUtilities.StringComparator(true));
        // Removes the duplicates left after the empty string or newCategory is added to a category
        // list that already holds it.
        VectorUtilities.removeDoubleEntries(sortedCategories);
        final List<Object> modelList = new ArrayList<Object>();
        for (final String category : sortedCategories) {
        	modelList.add(new CategoryComboBoxLabelItem(category));
        }
        // The create entry is appended after sorting, so it always stays the last item.
        modelList.add(new CategoryComboBoxCreateItem());
        return new DefaultComboBoxModel(modelList.toArray());
	}
	
    /**
     * Lists the current user's role names alphabetically; with no user or no roles the model is
     * empty, and validateInput then refuses a group label.
     */
    private ComboBoxModel computeRolesComboBoxModel() {
        // Roles
        final List<String> roleNames = new ArrayList<String>();
        final UserInstance user = thisLorratecApplication.getCurrentUserInstance();
        if(user != null) {
            if (user.getRoles() != null) {
                for (final UserRole role : user.getRoles()) {
                	roleNames.add(role.getName());
                }
                Collections.sort(roleNames);
            }
        }
        return new DefaultComboBoxModel(roleNames.toArray());
    }
	
    /**
     * A value of -1 means no colour: the button gets a null colour, and validateInput stores -1 on
     * the label as is.
     */
    private void setColor(int color) {
        this.color = color;
        colorCustomButton.setColor(color == -1 ? null : new Color(color));
    }

    /**
     * Validates the input and stores it into the label.
     * @return True if the input is valid
     * @throws Exception if the input is not valid
     */
    protected boolean validateInput() throws Exception {
        // A new label is created here, from the permission chosen, before any check runs, so the
        // duplicate-name test below can compare ids against it.
        if (!isEditing) {
            if (privateRadioBut.isSelected()) {
                label = Label.createDefaultPrivateLabel(LabelUser.createFromSession());
            } else if (roleRadioBut.isSelected()) {
                label = Label.createDefaultPublicLabel();
                label.setRole(true);
            } else {
                label = Label.createDefaultPublicLabel();
            }
        }
        // Name
        String name = nameField.getText();
        // Checks only for zero length; any text the name document accepts, spaces included,
        // passes.
        if (name.isEmpty()) {
        	nameField.requestFocus();
        	throw new Exception(Language.translate("The name cannot be empty"));
        }
        // A group label needs a group chosen in the combo.
        if (roleRadioBut.isSelected() && rolesCombo.getSelectedItem() == null) {
        	throw new Exception(Language.translate("A group must be selected"));
        }
        // Names must be unique, ignoring case, among the user's private labels for a private
        // label, or among public and group labels together for a public or group label.
        LabelList labelsToCheck = null;
        if (privateRadioBut.isSelected()) {
        	labelsToCheck = ClientLabelManager.getInstance().getAvailableLabels().
        						getPrivateLabels(thisLorratecApplication.getCurrentUserInstance());
        }
        else if (publicRadioBut.isSelected() || roleRadioBut.isSelected()) {
        	labelsToCheck = ClientLabelManager.getInstance().getAvailableLabels().
        						getPublicLabels();
            labelsToCheck.addAll(ClientLabelManager.getInstance().getAvailableLabels().
					getRoleLabel(thisLorratecApplication.getCurrentUserInstance()));
        }
        // The id comparison excludes the label being edited, so saving it again under its own name
        // or a case change of it is allowed.
        if (VectorUtilities.atLeastOne(labelsToCheck, new Condition<Label>() {
			public boolean test(Label object) {
				return object.getName().equalsIgnoreCase(name) && 
					!object.getId().equalsIgnoreCase(label.getId());
			}
		})) {
        	throw new Exception(Language.translate("This label name is already used"));
        }
        // The name and all later fields are written only after the name checks pass.
        label.setName(name);
        // Private
        if (privateRadioBut.isSelected()) {
            label.setPrivate(true);
            label.setRole(false);
        } 
        else if (roleRadioBut.isSelected()) {
            label.setPrivate(false);
            label.setRole(true);
            // A non-null selection is guaranteed by the group check above, so toString is not
            // called on null here.
            label.setRoleName(rolesCombo.getSelectedItem().toString());
        }
        else {
            label.setPrivate(false);
            label.setRole(false);
            label.setRoleName(null);        	
        }
        // Visible
        if (label.isPrivate() || label.isRole()) {
            label.setVisible(!myVisiRadioBut.isSelected());
        }
        // Category
        final Object selectedCategoryItem = categoryCombo.getSelectedItem();
        // The create entry is never stored; with it selected the label keeps its previous
        // category.
        if (selectedCategoryItem != null && selectedCategoryItem instanceof CategoryComboBoxLabelItem) {
			label.setLabelCategory(((CategoryComboBoxLabelItem)selectedCategoryItem).category);
        }
        label.setDescription(descriptionField.getText());
        label.setColor(color);
        // Priority
        int priority = prioritySlider.getValue();
        if (priority > 101 || priority < 0) {
        	throw new Exception(Language.translateMessage(
				"The priority must be more than 0 and less than {0}", 
				Integer.valueOf(101)));
        }
        label.setPriority(priority);
        // Returns true only when every step above completed; all invalid input is reported by
        // throwing an exception with a translated message.
        label.setFavorite(favoriteButton.isSelected());
        
        return true;
    }

    /**
     * Derives the visibility section from the permission: private gives enabled "Me"/"Everybody",
     * group gives enabled "Group"/"Everybody" and shows the group row, public disables both and
     * forces "Everybody".
     */
    private void manageVisibility() {
        // A null private button is treated as private.
        final boolean isPrivate = privateRadioBut == null || privateRadioBut.getModel().isSelected();
        final boolean isRole = !isPrivate && roleRadioBut.isSelected();
        myVisiRadioBut.setEnabled(isPrivate || isRole);
        allVisiRadioBut.setEnabled(isPrivate || isRole);
        myVisiRadioBut.setText(isRole ? 
                Language.translate("Group") : Language.translate("Me"));
        // Both buttons share a button group, so selecting the first one and then the second one
        // when the condition holds leaves one selected; e.g. editing a visible private label ends
        // on "Everybody".
        myVisiRadioBut.setSelected(isPrivate || isRole);
        // isVisible is read only when editing, so the null label of a new dialog is never touched
        // here.
        allVisiRadioBut.setSelected(((isPrivate || isRole) && isEditing && label.isVisible()) || (
                !isPrivate && !isRole));        
        rolesTitle.setVisible(isRole);
        // The combo may still be null here, depending on the call order in buildGui.
        if(rolesCombo != null) {
            rolesCombo.setVisible(isRole);
        }
    }
    
    /** Returns label or null. */
    public Label getLabel() {
        return label;
    }
    
    /**
     * Gathers, in one list, the user's private labels, the public labels and the user's group
     * labels; it feeds both the category list and the default colour lookup.
     */
    private LabelList getAllAvailableLabelForCurrentUser() {
    	final LabelList labels = new LabelList();
    	labels.addAll(ClientLabelManager.getInstance().getAvailableLabels().
				getPrivateLabels(thisLorratecApplication.getCurrentUserInstance()));
    	labels.addAll(ClientLabelManager.getInstance().getAvailableLabels().
    			getPublicLabels());
        labels.addAll(ClientLabelManager.getInstance().getAvailableLabels().
                getRoleLabel(thisLorratecApplication.getCurrentUserInstance()));
    	return labels;
    }
    
    /**
     * The default colour of a category is that of its first label after sorting with
     * LabelNameComparator; e.g. labels with colours red and blue in "Work" give whichever of the
     * two sorts first.
     */
    private int getDefaultColorForCategory(String category) {
    	final LabelList labels = getAllAvailableLabelForCurrentUser();
    	if (labels != null && !labels.isEmpty()) {
    		final Map<String,List<Label>> classified = labels.getLabelsClassifiedByCategory();
    		if (classified != null && !classified.isEmpty()) {
    			List<Label> catLabs = classified.get(category);
    			if (catLabs != null && !catLabs.isEmpty()) {    				
        			catLabs = VectorUtilities.sort(catLabs, new LabelNameComparator());
        			return catLabs.get(0).getColor();
    			}
    		}
    	}
    	// -1 is returned when no available label has this category, which clears the colour
    	// button.
    	return -1;
    }
    
	/**
	 * Wraps a category string so the combo can tell real categories from the create entry; the
	 * empty category is displayed as a translated "<default>".
	 */
	private static class CategoryComboBoxLabelItem {

		private final String category;
		
		/** Creates an item for the given category. */
		public CategoryComboBoxLabelItem(String category) {
			this.category = category;
		}

		/** 
		 * Returns the category of this item.
		 */
		public String getCategory() {
			return category;
		}

		/** 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// Only the display changes; getCategory still returns the empty string, which is what
			// validateInput stores.
			return category.isEmpty() ? "<" + Language.translate("default") + ">" : category;
		}
	}	
	
	/**
	 * Combo item used to create a new category.
	 */
	private static class CategoryComboBoxCreateItem {

		/** Default constructor */
		public CategoryComboBoxCreateItem() {		
		}

		/** 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// Displayed as the final combo entry; selecting it triggers onNewCategory through the
			// combo's action listener.
			return Language.translate("Create a category") + "...";
		}
	}	
}
