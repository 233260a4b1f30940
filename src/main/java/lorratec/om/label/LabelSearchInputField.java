package lorratec.om.label;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.PlainDocument;

import org.apache.commons.lang3.StringUtils;

import lorratec.awt.JLargeMenu;
import lorratec.awt.JLargePopupMenu;
import lorratec.awt.completer.CompleterTextField;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.label.gui.LabelSelectorWindow;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.VectorUtilities;

public class LabelSearchInputField extends JPanel implements ListDataListener{
    /*========================================================================================================================
     * Private members
     */
	protected CompleterTextField field=new LabelCompleterTextField();
    protected JButton button=new JButton("...");
    private final LabelList labelList;
    
    /*========================================================================================================================
	 * Constructors
	 */
	public LabelSearchInputField(LabelList labelList){
		this.labelList=labelList;
		field.setCorrectCase(true);
		field.setCaseSensitive(false);
		button.setMargin(new Insets(0, 0, 0, 0));
		// Each click builds a fresh popup, so the favourites reflect the list at that moment.
		button.addActionListener(new MyPopupListener());
		BorderLayout borderLayout=new BorderLayout();
		borderLayout.setHgap(2); // Margin between the text field and the button
		setLayout(borderLayout);
		add(field,BorderLayout.CENTER);
		add(button,BorderLayout.EAST);
		// Registering and then calling onLabelListChanged makes the initial enabled state and
		// completer choices match the list at once; later changes arrive through the
		// ListDataListener methods.
		labelList.addListDataListener(this);
		onLabelListChanged();
	}
    /*========================================================================================================================
     * Private classes
     */
	private class MyPopupListener implements ActionListener {
	    @Override
	    public void actionPerformed(ActionEvent e) {
	        JPopupMenu menu=new JLargePopupMenu();
	        
	        // Public favourites come first, sorted by LabelSortComparator, which by default
	        // ignores priority.
	        LabelList publicLabels=labelList.getPublicLabels().getFavoritesLabels();
	        Vector<Label> sortedPublicLabels=VectorUtilities.sort(publicLabels,new LabelSortComparator());
	        for(Label label:sortedPublicLabels){
                menu.add(new JLabelMenuItem(label));
            }

	        LabelList privateLabels=labelList.getPrivateLabels(thisLorratecApplication.getCurrentUserInstance()).getFavoritesLabels();
            // A separator is added only when both public and private favourites exist, so this one
            // never opens the menu.
            if(!privateLabels.isEmpty() && menu.getComponentCount()!=0){
                menu.addSeparator();
            }
            Vector<Label> sortedPrivateLabels=VectorUtilities.sort(privateLabels,new LabelSortComparator());
            
            for (Label label : sortedPrivateLabels) {
                menu.add(new JLabelMenuItem(label));
            }
            
            // The selector dialog is created on every popup opening, whether or not Select is
            // chosen.
            final LabelSelectorWindow dialog=new LabelSelectorWindow(thisLorratecApplication.getReferenceFrame());

            // This separator appears only if at least one favourite was listed.
            if(menu.getComponentCount()!=0){
                menu.addSeparator();
            }
            JMenuItem selectItem = new JMenuItem(Language.translate("Select")+"...");
            menu.add(selectItem);
            selectItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(true);
                    // The selection is read as soon as setVisible returns; a null selection
                    // reaches setLabels, which passes null to setText.
                    setLabels(dialog.getSelectedLabels());
                }
            });

            JMenuItem emptyItem = new JMenuItem(Language.translate("<none>"));
            menu.add(emptyItem);
	        emptyItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        setLabel(null);
                    }
                });
            Rectangle bounds=field.getBounds();
            menu.show(field,0,bounds.height);
        }
    }
	
	private class JLabelMenuItem extends JMenuItem {
	    public JLabelMenuItem(final Label label) {
	        super(label.getName());
	        addActionListener(new ActionListener() {
	                public void actionPerformed(ActionEvent e) {
	                    LabelSearchInputField.this.setLabel(label);
	                }
	            });
	    }
	}

	private class JLabelListUserMenuItem extends JLargeMenu {
	    /**
	     * Builds a submenu titled with the user's login, holding one entry per given label; each
	     * entry sets the field like a favourite entry.
	     */
	    public JLabelListUserMenuItem(LabelUser user, List<Label> labels) {
	        super(user.getLogin());
	        for(Label label:labels){
	            add(new JLabelMenuItem(label));
	        }
	    }
	}
	
    /*========================================================================================================================
     * Private classes
     */
	private static class LabelCompleterTextField extends CompleterTextField {
		public LabelCompleterTextField(){
			super(new String[0],true);
		}
		
		/**
		 * The parent is the enclosing panel, so the popup spans both the field and the button.
		 */
		@Override
		 public int getCompleterWindowWidth(){
			 // The completer popup window is as wide as the parent component
			 return getParent().getWidth();
			
		 }

        @Override
        protected PlainDocument newDocument() {
            // Colons are allowed in the completer field, while spaces still turn into underscores
            // as typed.
            return new LabelNameTextFieldDocument(true);
        }
		 
	}
	
	/*========================================================================================================================
	 * Public methods
	 */
	
	public void setLabel(Label label){
		// null clears the field to an empty string.
		setText(label==null ? "" : label.getName());
	}
	
	public void setLabels(LabelList labels){
		String text="";
		if(labels==null){
			text=null;
		} else {
            List<String> labelsName = labels.stream().map(label -> label.getName()).collect(Collectors.toList());
            // Example: labels named A and B become A\B, and an empty list gives an empty string.
            text=StringUtils.join(labelsName, "\\");
		}
		setText(text);
	}
		 
	/** @return the text of the label search input field*/
	public String getText(){
	    return field.getText();
	}

	public void setText(String text){
	    try{
	        field.setAdjusting(true); // Prevents the field from opening a completion popup while the text is set
	        field.setText(text);
	    } finally {
	        // Reset in finally so that a failing setText cannot leave the field stuck in adjusting
	        // mode.
	        field.setAdjusting(false);
	    }
	}

	public void setEnabled(boolean enabled){
		// An empty label list always disables both controls, whatever the caller asks.
		if(getLabelList().isEmpty())enabled=false;
		field.setEnabled(enabled);
		button.setEnabled(enabled);
	}
	
	public void requestFocus(){
		field.requestFocus();
	}
	
	public LabelList getLabelList(){
	    return labelList;
	}

	/**
	 * Every list change, whatever its kind or range, triggers the same full rebuild.
	 */
	public void contentsChanged(ListDataEvent e) {
		onLabelListChanged();
	}

	public void intervalAdded(ListDataEvent e) {
		onLabelListChanged();
	}

	public void intervalRemoved(ListDataEvent e) {
		onLabelListChanged();
	}
	
	private void onLabelListChanged(){
		setEnabled(!getLabelList().isEmpty());
		setText(getText());
		// Completion candidates are limited to the labels visible to the current user, not the
		// whole list.
		LabelList visibleLabels=getLabelList().getVisibleLabels(thisLorratecApplication.getCurrentUserInstance());
		Vector labelNames=VectorUtilities.collect(visibleLabels,new Operation<Label,String>(){
			public String perform(Label object) {
				return object.getName();
			}
		});
		field.setCompleterMatches(labelNames.toArray());
	}
}
