/*
 * Shows the comments of one study layer as a list of author names beside a read-only text area,
 * and lets the user add comments when the layer is modifiable. setLayer rebuilds the author list
 * from the layer's comment list model, whose entries are String arrays with the author at index 0
 * and the text at index 1, and registers the panel as a data listener on that model. Every add,
 * remove or change event on the model calls setLayer again, so the list is always rebuilt whole.
 * Selecting an author shows the matching comment text. finish detaches the listeners when the
 * panel is discarded.
 */
package lorratec.om.image.layer;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lorratec.awt.AbstractDialogOld;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class LayerCommentsPanel extends JPanel implements ListDataListener, ListSelectionListener {
    
    /**
     * Layer currently shown, or null for an empty panel with Add disabled; the panel listens to
     * this layer's comment model only while it is the current one.
     */
    private StudyLayer myStudyLayer=null;
    
    private JList authors=new JList();
    private JTextArea text=new JTextArea();
    
    /**
     * Author name from the last saved comment, prefilled in the next comment dialog; it starts
     * empty and lives only as long as this panel.
     */
    private String lastAuthor="";
    private JButton addButton=new JButton(Language.translate("Add comment"));
    
    private JSplitPane dataPane=null;
    
    public LayerCommentsPanel() {
        
        setLayout(new BorderLayout());
        
        addButton.addActionListener(new AddListener());
        JPanel buttonPane=new JPanel();
        buttonPane.add(addButton);
        add(buttonPane, BorderLayout.SOUTH);
        
        authors=new JList();
        authors.addListSelectionListener(this);
        authors.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        JScrollPane authorsScrollPane=new JScrollPane(authors);
        
        text=new JTextArea("",5,20);
        text.setEditable(false);
        
        JScrollPane textScrollPane=new JScrollPane(text);
        
        dataPane=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, authorsScrollPane, textScrollPane);
        
        // Gives the author list an initial width of 100 pixels on the left of the split.
        dataPane.setDividerLocation(100);
        add(dataPane, BorderLayout.CENTER);
        
        // Puts the panel in its empty state: an empty author list, cleared text and a disabled Add
        // button.
        setLayer(null);
    }
    
    public void setLayer(StudyLayer layer) {
        // The listener is removed before being added again, so calling setLayer with the same
        // layer, as the data listeners do, never registers this panel twice on one model.
        if (myStudyLayer!=null) {
            // Remove the listener on the old layer
            myStudyLayer.getCommentList().getModel().removeListDataListener(this);
        }
        // Both this clear and the text of the selected comment go through invokeLater, so they run
        // in the order queued and the selected comment's text lands after the clear.
        setText("");
        myStudyLayer=layer;
        if (myStudyLayer!=null) {
            ListModel model=myStudyLayer.getCommentList().getModel();
            model.addListDataListener(this);
            DefaultListModel authorsModel=new DefaultListModel();
            for (int i=0; i<model.getSize(); i++) {
                // Only the author is copied into the list; valueChanged fetches the text from the
                // layer by index, so list index and comment index must stay equal.
                authorsModel.addElement(((String[])model.getElementAt(i))[0]);
            }
            authors.setModel(authorsModel);
            // Select the first comment
            authors.setSelectedIndex(0);
        } else {
            authors.setModel(new DefaultListModel());
            // Clean the text field
            setText("");
        }
        // Add is enabled only for a non-null layer that reports itself modifiable.
        if (myStudyLayer!=null && myStudyLayer.isModifiable()) {
            addButton.setEnabled(true);
        } else {
            addButton.setEnabled(false);
        }
    }
    
    // Make sure the text is set in the Event Dispatching Thread
    private void setText(final String newText) {
        Runnable r=new Runnable() {
            public void run() {
                text.setText(newText);
            }
        };
        // invokeLater queues the update even when already on the dispatch thread, so the text
        // never changes synchronously.
        SwingUtilities.invokeLater(r);
    }
    
    /**
     * Every data event rebuilds the whole author list instead of applying only the reported
     * interval.
     */
    public void contentsChanged(ListDataEvent e) {
        setLayer(myStudyLayer);
    }
    
    public void intervalAdded(ListDataEvent e) {
        setLayer(myStudyLayer);
        if (myStudyLayer!=null) { // Should always happen
            // Selects the last comment after the rebuild; for example, going from 2 to 3 comments
            // selects index 2, the one just appended.
            int last=myStudyLayer.getNumberOfComments()-1;
            authors.setSelectedIndex(last);
        }
    }
    
    public void intervalRemoved(ListDataEvent e) {
        setLayer(myStudyLayer);
    }
    
    public void valueChanged(ListSelectionEvent e) {
        int selected=authors.getSelectedIndex();
        // A negative index means no selection, as happens when setLayer replaces the list model.
        if (selected<0) return;
        // Guards against the list and the layer disagreeing on the number of comments.
        if (myStudyLayer!=null && myStudyLayer.getNumberOfComments()>selected) {
            setText(myStudyLayer.getCommentAt(selected)[1]);
        }
    }
    
    /**
     * Without this call the layer's comment model keeps a reference to this panel and keeps
     * rebuilding it on every change.
     */
    public void finish() {
        authors.removeListSelectionListener(this);
        if (myStudyLayer!=null) {
            myStudyLayer.getCommentList().getModel().removeListDataListener(this);
        }
    }
    
    private class AddListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (myStudyLayer!=null) {
                ImageSliceViewer isv=myStudyLayer.getStudyLayerList().getReferenceImageWindow();
                if (myStudyLayer.isModifiable()) {
                    // The dialog is prefilled with the last author and owned by the reference
                    // image window of the layer's list; its result is read as soon as setVisible
                    // returns.
                    CommentFrame commenter=new CommentFrame(lastAuthor,isv);
                    commenter.setVisible(true);
                    if (commenter.isOkResult()) {
                        String finalAuthor=commenter.getAuthor();
                        String finalText=commenter.getComment();
                        
                        // Record the author name for next time
                        lastAuthor=finalAuthor;
                        
                        myStudyLayer.addComment(finalAuthor, finalText);
                    }
                } else {
                    // Display a small info frame
                    addButton.setEnabled(false);
                    StudyLayer.unmodifiableLayer(isv);
                }
            }
        }
    }
    
    // Display a small window to enter author name and comment
    private static class CommentFrame extends AbstractDialogOld {
        
        JTextField authorField=new JTextField();
        JTextArea text=new JTextArea();
        
        public CommentFrame(String author, Frame owner) {
            super(owner, Language.translate("Add comment"), Language.translate("Save"));
            buildMainPane();
            JPanel contentPane=getMainPanel();
            contentPane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
            contentPane.setLayout(new BorderLayout());
            JPanel authorPane=new JPanel();
            authorPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), Language.translate("Author")));
            authorPane.setLayout(new BoxLayout(authorPane, BoxLayout.Y_AXIS));
            authorField=new JTextField(author, 20);
            authorPane.add(authorField);
            authorField.setAlignmentX(LEFT_ALIGNMENT);
            
            JPanel commentPane=new JPanel();
            commentPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), Language.translate("Comment")));
            commentPane.setLayout(new BorderLayout());
            text=new JTextArea("",5,20);
            JScrollPane textScrollPane=new JScrollPane(text);
            commentPane.add(textScrollPane, BorderLayout.CENTER);
            
            contentPane.add(authorPane, BorderLayout.NORTH);
            contentPane.add(commentPane, BorderLayout.CENTER);
            
            pack();
        }
        
        /**
         * Only the author is checked: an empty name throws, while an empty comment text is
         * accepted.
         */
        protected boolean validateInput() throws Exception {
            if (getAuthor().isEmpty()) {
                throw new Exception("Please enter your name in the Author entry.");
            }
            return true;
        }
        
        public String getAuthor() {
            return authorField.getText();
        }
        
        public String getComment() {
            return text.getText();
        }
        
    }
}
