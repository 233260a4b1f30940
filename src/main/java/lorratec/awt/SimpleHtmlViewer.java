package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;

/**
 *   This Class represents a simple HTML Viewer
 *   with 1 button. The action supplied to the
 *   button is allways dispose. The button has
 *   the label OK
 *
 */
public class SimpleHtmlViewer extends JDialog
{
    // The current url is valid
    boolean urlValid = false;

    // The editorpane that holds the html file
    JEditorPane editorPane = null;

    // A FileTemplate object for automatically processing the urls
    public FileTemplate fileTemplate;

    private Frame parent;

    /**
     *   Creates the SimpleHtmlViewer for the specified url. When modal is not
     *   present then it is not modal.
     *
     * @param owner: owner of this dial
     * @param title: title of this dialog
     * @param url: The url
     */
    public SimpleHtmlViewer(Frame owner, String title, String url)
    {
        this(owner, title, url, false);
    }

    /**
     *   Creates the SimpleHtmlViewer for the specified url. When modal is not
     *   present then it is not modal.
     *
     * @param owner: owner of this dial
     * @param title: title of this dialog
     * @param url: The url
     * @param modal: Modal ?
     */
    public SimpleHtmlViewer(Frame owner, String title, String url, boolean modal)
    {
        // The owner is stored before buildTheGUI, which reads it for positioning.
        super(owner, title, modal);
        this.parent = owner;
        buildTheGUI();
        if(url != null)
            setViewerUrl(url);
    }

    /**
     * This method builds the Viewer
     */
    private void buildTheGUI()
    {
        JPanel mainPane = new JPanel();
        mainPane.setLayout(new BorderLayout(10,10));
        getContentPane().add(mainPane);

        // Adding the editorpanel
        this.editorPane = new JEditorPane();
        this.editorPane.setEditable(false);
        JScrollPane scroll = new JScrollPane(this.editorPane);
        mainPane.add("Center", scroll);

        // Adding the buttons
        JPanel buttonsPanel = new JPanel();
        FlowLayout buttonsLayout = new FlowLayout();
        buttonsLayout.setHgap(15);
        buttonsPanel.setLayout(buttonsLayout);

        JButton ok = new JButton(Language.translate("OK"));
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });
        buttonsPanel.add(ok);

        mainPane.add("South", buttonsPanel);

        // Setting the preferred size
        scroll.setPreferredSize(new Dimension(800, 550));
        pack();

        if (parent == null)
        {
            AbstractDialog.positionRelativeToScreen(this);
        }
        else
        {
            AbstractDialog.positionRelativeToOwner(this, parent);
        }

        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                dispose();
            }
        });
        
        // Starts with empty plain text, so the viewer counts as valid until a URL fails to load.
        this.setTypeAndText("text/plain", "");
    }

    /**
     * Sets the type and the text of this viewer (empty values are allowed)
     * Example use:
     * <PRE>
     *  setTypeAndText("text/plain", "This is a plain text")
     * </PRE>
     *
     * @param type: The type of the data to be provided in the text
     * @param text: The text line(s) to be added in the editorPane
     */
    public void setTypeAndText(String type, String text)
    {
        this.editorPane.setContentType(type);
        this.editorPane.setText(text);
        this.urlValid = true;
    }

    /**
     * sets the Url for the future JEditorPane page to be displayed in a safe way.
     *
     * @param url: the String with the URL to display
     */
    public void setViewerUrl(String url)
    {
        // If no url is given, avoid exceptions
        if (url == null)
        {
            return;
        }

        File urlFile = new File(url);

        // Local files are run through the template when one is set; everything else is loaded as a
        // URL.
        if (this.fileTemplate != null && urlFile.exists())
        {
            try
            {
                this.setTypeAndText("text/html", this.fileTemplate.generateFromFile(urlFile));
            }
            catch (FileTemplateException e)
            {
                System_Out_Display.addSaveError(e);
                this.setTypeAndText("text/html", "<h3>" + Language.translate("Internal error") + "</h3>");
            }
        }
        else
        {
            URL realURL = null;

            try
            {
                //workaround for windows c: paths 
                if(url.indexOf(":") == 1)
                {
                    url = "file:" + url.substring(2);
                }
                String realUrlString = url.replace(File.separatorChar, '/');
                try
                {
                    realURL = new URL(realUrlString);
                }
                catch (MalformedURLException e)
                {
                    realURL = new URL("file://" + realUrlString);
                }
    
                this.editorPane.setPage(realURL);
                this.urlValid = true;
            }
            catch (Exception e)
            {
                System_Out_Display.addSaveError(
                "SimpleHtmlViewer: impossible to open url [" + realURL + "] : " + e.toString());
                // Any load error is logged and marks the viewer invalid instead of propagating.
                this.urlValid = false;
            }
        }
    }

    /**
     * This method stated if the current Url is valid. This does say nothing
     * about the existence of the page and the validity of the content.
     *
     * @return The URL is valid or not
     */
    public boolean isUrlValid()
    {
        return this.urlValid;
    }
    
    public void setFileTemplate(FileTemplate fileTemplate)
    {
        this.fileTemplate = fileTemplate;
    }
}
