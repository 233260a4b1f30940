/*
 * Dialog asking for a grid size as a number of columns and rows, each bounded to a range shown
 * beside its field. When the parent is an ImageWindow, the upper bounds become the window's width
 * and height divided by 100 pixels. Accepted values become the static defaults, so the next dialog
 * opens on the last valid choice. Callers show the dialog and then read getDimX and getDimY.
 */
package lorratec.om.image;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lorratec.awt.AbstractDialogOld;
import lorratec.awt.WholeNumberField;
import lorratec.util.Language;

/**
 * dialog used to select a matrix size
 */
public class matrixSize extends AbstractDialogOld {
    /**
     * These fields are static and shared by every instance: validateInput overwrites the defaults,
     * and an ImageWindow parent overwrites the maximums.
     */
    private static int defaultDimX = 4;
    private static int defaultDimY = 4;
    private static int minNbRows=1;
    private static int minNbCol = 1;
    private static int maxNbRows=50;
    private static int maxNbCol = 50;
    /**
     * Minimum pixels per grid cell, used to derive the maximums from the window size.
     */
    private int minNbOfPixels= 100;

    WholeNumberField sizeXField;
    WholeNumberField sizeYField;

    public matrixSize(Frame parent) {
        this(parent,Language.translate("Matrix size"));
    }

    /**
     * Builds the dialog with its X and Y dimension fields
     * @param title the popups title
     */
    public matrixSize(Frame parentFrame, String title) {
        super( parentFrame, title);
        buildMainPane();
        JPanel mainPanel = getMainPanel();
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        mainPanel.setLayout(new GridLayout(2,2,10,10));
        if (parentFrame instanceof ImageWindow) {
            ImageWindow iw = (ImageWindow) parentFrame;
            System.out.println("MatrixSize:" + iw.getImageWindowParam().getWindowDimension());
            // Example: a 1280×1024 window gives 12 columns and 10 rows; since the maximums are
            // static, they stay in effect for later dialogs, including those without an
            // ImageWindow parent.
            maxNbCol = iw.getImageWindowParam().getWindowDimension().width/minNbOfPixels;
            maxNbRows = iw.getImageWindowParam().getWindowDimension().height/minNbOfPixels;
        }
        JLabel sizeXLabel = new JLabel(Language.translate("X dim") + " :");
        mainPanel.add(sizeXLabel);
        // Starts from the last accepted column count.
        sizeXField = new WholeNumberField(defaultDimX, 3);
        sizeXLabel.setLabelFor(sizeXField);
        mainPanel.add(sizeXField);
        mainPanel.add(new JLabel("("+minNbCol+" - "+ maxNbCol +")"));

        JLabel sizeYLabel = new JLabel(Language.translate("Y dim") + " :");
        mainPanel.add(sizeYLabel);
        sizeYField = new WholeNumberField(defaultDimY, 3);
        sizeYLabel.setLabelFor(sizeYField);
        mainPanel.add(sizeYField);
        mainPanel.add(new JLabel("("+minNbRows+" - "+ maxNbRows +")"));

        // The bounds are set on the fields as well as checked again in validateInput.
        sizeXField.setMinimum(minNbCol);
        sizeYField.setMinimum(minNbRows);
        sizeXField.setMaximum(maxNbCol);
        sizeYField.setMaximum(maxNbRows);

        pack();
    }

    @Override
    public void setVisible( boolean b) {
        // Focus goes to the X field before the dialog is shown.
        sizeXField.requestFocus();
        super.setVisible( b);
    }

    public int getDimX() {return sizeXField.getValue();}
    public int getDimY() {return sizeYField.getValue();}

    @Override
    protected boolean validateInput() throws Exception {
        // Accepts only when both values lie inside their ranges; with maximums of 12 and 10, a 4×4
        // grid passes and becomes the new default, while 0 or 13 columns is rejected and the
        // defaults stay unchanged.
        if ((getDimX() >= minNbCol) && (getDimX() <= maxNbCol) &&
            (getDimY() >= minNbRows) && (getDimY() <= maxNbRows)) {
            defaultDimX = getDimX();
            defaultDimY = getDimY();
            return true;
        }
        return false;
    }

    // main is only for testing
    public static void main(String[] args) {
        // Opens a small test frame whose button shows the dialog.
        final JFrame aFrame = new JFrame();
        JButton aButton = new JButton("test");
        aButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                (new matrixSize(aFrame)).setVisible(true);
            }
        });
        aFrame.getContentPane().add(aButton);
        aFrame.setSize(new Dimension(100,100));
        aFrame.setVisible(true);
    }
}
