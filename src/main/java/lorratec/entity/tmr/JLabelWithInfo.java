/*
 * Label that, once given an info text, paints a tooltip holding that text over its top-left corner
 * after its normal painting. It also widens its preferred size to fit whichever of label and
 * tooltip is larger. setInfo keeps the info text and the tooltip component in step, and main opens
 * a small demo window.
 */
package lorratec.entity.tmr;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JToolTip;

import lorratec.runtime.ExitCode;

public class JLabelWithInfo extends JLabel {

    private String info = null;

    private JToolTip tooltip = null;

    protected JLabelWithInfo(String text) {
        super(text);
    }

    /**
     * Demo: shows the label with info between two plain labels; closing or disposing the window
     * exits with the OK exit code.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame("Test;");
        Container contentPane = frame.getContentPane();

        contentPane.setLayout(new FlowLayout());

        JLabelWithInfo labelWithInfo = new JLabelWithInfo("simple texte");
        labelWithInfo.setInfo("info");

        contentPane.add(new JLabel("haha"));
        contentPane.add(labelWithInfo);
        contentPane.add(new JLabel("humhum"));

        frame.addWindowListener(new WindowAdapter() {

            /* (non-Javadoc)
             * @see java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent)
             */
            @Override
            public void windowClosing(WindowEvent e) {
                super.windowClosing(e);
                System.exit(ExitCode.OK.getExitCode());
            }

            /*
             * (non-Javadoc)
             *
             * @see java.awt.event.WindowAdapter#windowClosed(java.awt.event.WindowEvent)
             */
            @Override
            public void windowClosed(WindowEvent e) {
                super.windowClosed(e);
                System.exit(ExitCode.OK.getExitCode());
            }
        });
        frame.setSize(100, 100);
        frame.setVisible(true);
    }

    /**
     * @param info
     *            the info to set
     */
    public void setInfo(String info) {
        // A null info removes the tooltip, so painting and sizing fall back to the plain label; a
        // non-null one builds a fresh tooltip on each call.
        this.info = info;
        if (info != null) {
            this.tooltip = new JToolTip();
            this.tooltip.setTipText(info);
        } else {
            this.tooltip = null;
        }
        repaint();
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // tooltip is non-null whenever info is, since setInfo sets both together.
        if (this.info != null) {
            Dimension preferredSize = this.tooltip.getPreferredSize();
            // The tooltip gets no bounds from a layout, so they are set to its preferred size at
            // the origin before each paint, drawing it over the label's own text.
            this.tooltip.setBounds(0, 0, preferredSize.width, preferredSize.height);
            this.tooltip.paint(g);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.Component#getPreferredSize()
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension labelPreferedSize = super.getPreferredSize();
        Dimension size = labelPreferedSize;
        if (this.tooltip != null) {
            Dimension tooltipPreferedSize = this.tooltip.getPreferredSize();
            // Example: a label preferring 80x16 with a tooltip preferring 40x20 reports 80x20.
            size = new Dimension(Math.max(labelPreferedSize.width, tooltipPreferedSize.width), Math.max(labelPreferedSize.height, tooltipPreferedSize.height));
        }

        return size;
    }

}
