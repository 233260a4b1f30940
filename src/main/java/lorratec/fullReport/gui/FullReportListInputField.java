/*
 * Panel that pairs a completing text field with a "..." popup button, letting the user pick one of
 * the full report templates held by FullReportTemplatePresetManager. Pressing Enter or Tab, an
 * event from the field, or choosing a popup entry each run AddAction. AddAction looks the template
 * up by name and hands it, or null for an empty field, to the parent ISetReportTextInterface. The
 * template list is read at construction, again on addNotify, and on every preset manager event
 * while the panel is displayed. The mode picks the field's tip and whether the popup offers
 * template management.
 */
package lorratec.fullReport.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import lorratec.awt.JLargePopupMenu;
import lorratec.awt.completer.CompleterTextField;
import lorratec.fullReport.templates.FullReportTemplate;
import lorratec.fullReport.templates.FullReportTemplatePresetManager;
import lorratec.fullReport.templates.TemplateComparator;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 * Input field listing the available full report templates. When a template is chosen, the report text is set
 * from that template.
 *
 */
public class FullReportListInputField extends JPanel {
	/**
	 * ENTER_REPORT adds the manage-templates popup entry and the "template to use" tip;
	 * CREATE_REPORT shows the "template to clone" tip.
	 */
	public enum Mode { ENTER_REPORT, CREATE_REPORT };

	private FullReportTemplatesCompleterTextField field = null; // field that lists the template templatesCompleterTextField
	/**
	 * Replaced as a whole by onTemplateListChanged; AddAction and the popup read this list, not
	 * the manager.
	 */
	private List<FullReportTemplate> templateList = null; // the list of available templates
	private Mode mode = null; // switch between enter report mode and create report mode
	private JButton button = new JButton("...");
	private AddAction addAction = null;
	private ISetReportTextInterface parentReportTextInterface = null;
	private Window owner = null;
	private IEventListener templateListener = null; // registered with the preset manager while displayed

	public FullReportListInputField(ISetReportTextInterface parentDialog, Window owner, Mode mode) {
	    super();
	    parentReportTextInterface = parentDialog;
	    this.owner = owner;
        // Must be assigned before the field is built, because the completer field's constructor
        // reads mode to choose its tip.
        this.mode = mode;
        // The listener is registered with the singleton preset manager only while this panel is
        // displayed, so a disposed panel is not kept reachable by that manager.
        templateListener = new IEventListener() {
            public void eventReceived(Event event) {
                onTemplateListChanged();
            }
        };
        
        field = new FullReportTemplatesCompleterTextField();
    	field.setCorrectCase(true);
        field.setCaseSensitive(false);
        field.setPreferredSize(new Dimension(150, 20));

        // Enter and Tab are both bound to the "AddLabel" key, which the action map links to
        // AddAction.
        field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "AddLabel");
        field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "AddLabel");
        addAction = new AddAction(field);
        field.getActionMap().put("AddLabel", addAction);
        // Events from the field's own producer also commit the current text through AddAction,
        // with a null ActionEvent that AddAction does not use.
        field.getEventProducer().addEventListener(new IEventListener() {
            public void eventReceived(Event event) {
                addAction.actionPerformed(null);
            }
        });

        // BUILD THE POPUP
        button.setMargin(new Insets(0, 0, 0, 0));
        button.addActionListener(new MyPopupListener());

        // PUT ALL THIS TOGETHER
        BorderLayout borderLayout = new BorderLayout();
        borderLayout.setHgap(2);
        setLayout(borderLayout);
        add(field, BorderLayout.CENTER);
        add(button, BorderLayout.EAST);

        // Fills the completer and the enabled state right away, before the panel is displayed and
        // the listener registered.
        onTemplateListChanged();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Registered here and removed in removeNotify, so the list follows preset changes only
        // while displayed; the re-read picks up changes made while hidden.
        FullReportTemplatePresetManager.getInstance().getEventProducer().addEventListener(templateListener);
        onTemplateListChanged();
    }

    @Override
    public void removeNotify() {
        FullReportTemplatePresetManager.getInstance().getEventProducer().removeEventListener(templateListener);
        super.removeNotify();
    }

    private void onTemplateListChanged() {
        templateList = FullReportTemplatePresetManager.getInstance().getFullReportTemplates();
        // The panel is enabled only when at least one template exists.
        setEnabled(!templateList.isEmpty());
        @SuppressWarnings("unchecked") Vector<String> templatesNames = VectorUtilities.collect(templateList, new Operation<FullReportTemplate, String>() {
            public String perform(FullReportTemplate object) {
                return object.getName();
            }
        });
        // Completion candidates are the template names in the manager's order.
        field.setCompleterMatches(templatesNames.toArray());    
    }

    /** sets the text to the label input field */
    public void setText(String text) {
        try {
            // Adjusting is reset in finally, so the field does not stay in adjusting state if
            // setText throws.
            field.setAdjusting(true);
            field.setText(text);
        } finally {
            field.setAdjusting(false);
        }
    }

    /** set the template */
	public void setTemplate(FullReportTemplate template) {
		// A null template clears the field.
		setText(template == null ? "" : template.getName());
	}

	private class MyPopupListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			JPopupMenu menu = new JLargePopupMenu();
			menu.add(new JTemplateMenuItem(null));
			Vector<FullReportTemplate> sortedTemplate = VectorUtilities.sort(templateList, new TemplateComparator());
			for(FullReportTemplate template : sortedTemplate) {
		        menu.add(new JTemplateMenuItem(template));
			}
			if(mode == Mode.ENTER_REPORT) {
		        menu.add(new JManageTemplatesMenuItem());
			}
			Rectangle bounds = field.getBounds();
	        // Shown at x 0 and y equal to the field height, just below the field.
	        menu.show(field, 0, bounds.height);

			Container parent = menu.getParent();
			if(parent != null && parent instanceof JComponent) {
				// force l'éventuel pack de l'autre menu !!
				((JComponent) parent).revalidate();
			}
		}
	}

	private class JTemplateMenuItem extends JMenuItem {
		public JTemplateMenuItem(final FullReportTemplate template) {
			super(template == null ? Language.translate("<none>") : template.getName());
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setTemplate(template);
					addAction.actionPerformed(null);
				}
			});
		}
	}
	private class JManageTemplatesMenuItem extends JMenuItem {
		public JManageTemplatesMenuItem() {
			super("[" + Language.translate("Manage full report templates") + "... ]");
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Opens template management with this panel's owner window; any preset manager
					// events it causes reach the list through templateListener while displayed.
					new ManageFullReportTemplatesAction(owner).actionPerformed(null);
				}
			});
		}
	}

	private final class AddAction extends AbstractAction {
        private final JTextField field;

        private AddAction(JTextField textField) {
            super(Language.translate("Add"));
            this.field = textField;
        }

        public void actionPerformed(ActionEvent e) {
            // The lookup is an exact, case-sensitive name comparison and the first match wins. A
            // non-empty name with no match is only logged, and nothing is sent to the parent.
            String text = field.getText();
            if (text == null || text.isEmpty()) {
            	parentReportTextInterface.setFullReportText(null);
            }
            else {
            	boolean found = false;
                for(FullReportTemplate temp : templateList) {
                	if(temp.getName().equals(text)) {
                		parentReportTextInterface.setFullReportText(temp);
                		field.setText("");
                		found = true;
                		break;
                	}
                }
                if (!found) {
                	System_Out_Display.addSaveError("FullReportListInputField.AddAction: template [" + text + "] not found");
                }
            }
        }
    }

	
	private class FullReportTemplatesCompleterTextField extends CompleterTextField {

		public FullReportTemplatesCompleterTextField() {
			super(new String[0], true);
			setColumns(40); // APPROX
			// Reads the manager directly, because the outer templateList is still null while this
			// constructor runs.
			updateList(); // list of existing templates

	        if(mode == Mode.ENTER_REPORT) {
	            this.setTip(Language.translate("Select the report template to use and press ENTER"));
	        }
	        else {
	            this.setTip(Language.translate("Select the report template to clone and press ENTER"));
	        }

	        setPaintToolTipOnEmptyText(true);

	        // définit note règle de test qui sera vraie si le début de la chaîne matche
	        setCompleterMatchCondition(new CompleterTextField.CompleterMatchCondition() {
	    		// Case-insensitive prefix match: typed "ab" matches "Abdomen"; null or empty typed
	    		// text matches nothing.
	    		public boolean matches(String typedText, String completerText) {
	    			if(typedText == null || typedText.length() < 1) return false;
	    			return completerText.toLowerCase().startsWith(typedText.toLowerCase());
	    		}
	    		public boolean equals(String typedText, String completerText) {
	    			// Full-name equality also ignores case.
	    			return typedText != null && typedText.equalsIgnoreCase(completerText);
	    		}
	        });
		}
		
		/** updates the completer list with templates from the preset manager */
		public void updateList() {
            @SuppressWarnings("unchecked") Vector<String> names = VectorUtilities.collect(FullReportTemplatePresetManager.getInstance().getFullReportTemplates(),
                    new Operation<FullReportTemplate, String>() {
						public String perform(FullReportTemplate object) {
							return object.getName();
						}});
			setCompleterMatches(names.toArray());
		}
	}

	/** default requert focus goes to the field part (not the button) */
	public void requestFocus() {
		// Focus goes to the text field rather than the button; the null check covers a call made
		// before the field exists.
		if(field != null) {
			field.requestFocus();
		}
		else {
			super.requestFocus();
		}
	}
}
