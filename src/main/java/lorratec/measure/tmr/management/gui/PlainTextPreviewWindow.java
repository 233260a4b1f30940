/*
 * Shows text retrieved from a server in a read-only monospaced area, under a title banner that
 * carries a copy-to-clipboard icon. Callers use prepare to set the title, empty the text and show
 * a progress glass pane, then call setContentText when the text arrives to fill the area and hide
 * the pane. Both methods use the text area, the title label and the glass pane that the
 * constructor builds.
 */
package lorratec.measure.tmr.management.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import lorratec.awt.GBC;
import lorratec.awt.ImageIconManager;
import lorratec.awt.ProgressGlassPane;
import lorratec.util.Language;

public class PlainTextPreviewWindow extends JFrame {

    private ProgressGlassPane progressGlassPane;
    private JTextArea content;
    private JLabel titleLabel;

    public PlainTextPreviewWindow(String title) {
        super(title);
        buildGUIStructure();
    }

    private void buildGUIStructure() {
        setPreferredSize(new Dimension(700, 600));
        // The 700x600 preferred size is what pack() at the end applies; the bounds fix the
        // top-left corner at 20,70.
        setBounds(20, 70, getPreferredSize().width, getPreferredSize().height);

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        setIconImage(ImageIconManager.getInstance().retrieveImage("trayicon.png"));

        progressGlassPane = new ProgressGlassPane(this, true);
        progressGlassPane.setMessage(Language.translate("Retrieving content from the server..."));
        // No progress model is given, and the pane stays hidden until prepare shows it.
        progressGlassPane.setProgressModel(null);
        progressGlassPane.setVisible(false);
        setGlassPane(progressGlassPane);

        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new GridBagLayout());
        contentPane.add(headerPanel, BorderLayout.NORTH);

        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new GridBagLayout());
        titlePanel.setBackground(UIManager.getColor("Lorratec.dialog.title.banner.background"));
        GBC gbc = new GBC(0, 0).setWeight(1, 1).setAnchor(GridBagConstraints.LINE_START).setInsets(10).setFill(GridBagConstraints.HORIZONTAL);
        gbc.gridwidth = 2;
        headerPanel.add(titlePanel, gbc);

        // The label starts with the title passed to the constructor; prepare can replace both the
        // frame title and this text.
        titleLabel = new JLabel(getTitle(), ImageIconManager.getInstance().retrieveDefaultIcon("document-server_32.png"), SwingConstants.LEFT);
        titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
        titleLabel.setFont(titleLabel.getFont().deriveFont(20f).deriveFont(Font.BOLD));
        titleLabel.setOpaque(true);
        titleLabel.setIconTextGap(15);
        titleLabel.setBackground(UIManager.getColor("Lorratec.dialog.title.banner.background"));
        titleLabel.setForeground(UIManager.getColor("Lorratec.dialog.title.banner.foreground"));
        titleLabel.setBorder(new EmptyBorder(5, 5, 5, 5));
        gbc = new GBC(0, 0).setWeight(1, 1).setAnchor(GridBagConstraints.LINE_START).setFill(GridBagConstraints.HORIZONTAL);
        titlePanel.add(titleLabel, gbc);

        JLabel copyIconLabel = new JLabel(ImageIconManager.getInstance().retrieveDefaultIcon("copy_16.png"));
        copyIconLabel.setToolTipText(Language.translate("Copy displayed data in clipboard"));
        copyIconLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                // Copies the whole text of the area at the moment of the press, not just a
                // selection. The StringSelection serves as both the contents and the clipboard
                // owner.
                StringSelection selection = new StringSelection(content.getText());
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(selection, selection);
            }
        });
        gbc = new GBC(1, 0).setWeight(1, 1).setAnchor(GridBagConstraints.LINE_END).setInsets(5);
        titlePanel.add(copyIconLabel, gbc);

        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new GridBagLayout());
        contentPane.add(centerPanel, BorderLayout.CENTER);

        content = new JTextArea();
        content.setFont(new Font("monospaced", Font.PLAIN, 12));
        content.setEditable(false);
        JScrollPane scroll = new JScrollPane(content, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Fill BOTH with weight 1 lets the scroll pane take all of the center panel's space.
        gbc = new GBC(1, 1).setWeight(1, 1).setAnchor(GridBagConstraints.LINE_START).setInsets(5).setFill(GridBagConstraints.BOTH);
        centerPanel.add(scroll, gbc);

        pack();
    }

    /**
     * A null title keeps the current one. The text is cleared and the progress pane is shown in
     * every case.
     */
    public void prepare(String title) {
        if (title != null) {
            setTitle(title);
            titleLabel.setText(title);
        }
        content.setText(null);
        progressGlassPane.setVisible(true);
    }

    /**
     * Replaces the text and hides the progress pane; passing null leaves the area empty.
     */
    public void setContentText(String contentText) {
        content.setText(contentText);
        progressGlassPane.setVisible(false);
    }

}
