/*
 * Frame that previews a print layout: a panel paints through the IImageWindowPrintProvider at the
 * requested dimension, and a button bar below offers Close and, when the owner is an ImageWindow,
 * Print. Closing the window or pressing Close only hides the frame; the window-closing path also
 * drops the owner reference.
 */
package lorratec.om.image.previewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.MemoryImageSource;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import lorratec.awt.AbstractDialog;
import lorratec.om.image.IImageWindowPrintProvider;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

public class Preview extends Frame {

  private class PreviewPanel extends JPanel {
    public void paint(Graphics g) {
      // Delegates every repaint to the provider, passing the panel's top and bottom insets as the
      // point argument.
      printProvider.printInGraphics(g, 1, dim, new Point(insets().top, insets().bottom), 1.0F);
    }
  }

  private class SymWindow extends WindowAdapter {

    public void windowClosed(WindowEvent event) {
      Object object = event.getSource();
      if (object == Preview.this) {
        Preview.this.setVisible(false);
      }
    }

    /**
     * Hides instead of disposing; dw is cleared only on this path, not in windowClosed or by the
     * Close button.
     */
    public void windowClosing(WindowEvent event) {
      Object object = event.getSource();
      if (object == Preview.this) {
        dw = null;
        Preview.this.setVisible(false);
      }
    }
  }

  private Frame dw = null;
  private Dimension dim = null;
  private final IImageWindowPrintProvider printProvider;
  private JPanel previewPanel;
  private ImageWindow iw = null;

  public Preview(Dimension d, Frame dwP, IImageWindowPrintProvider provider) {
    super();
    dw = dwP;
    // Print is wired only for ImageWindow owners, because its action sends addACommand(3) to that
    // window.
    if (dw instanceof ImageWindow)
      iw = (ImageWindow) dw;
    dim = d;
    this.printProvider = provider;

    AbstractDialog.positionRelativeToOwner(this, dw);

    // Precondition: width and height of at least 2, because the gradient divides by h - 1 and w -
    // 1.
    int w = d.width;
    int h = d.height;
    int pix[] = new int[w * h];
    int index = 0;
    for (int y = 0; y < h; y++) {
      int red = y * 255 / (h - 1);
      for (int x = 0; x < w; x++) {
        int blue = x * 255 / (w - 1);
        // Opaque alpha, with red growing down the rows and blue across the columns; with h = 101,
        // row 50 gives red 50 * 255 / 100 = 127.
        pix[index++] = 255 << 24 | (red << 16) | blue;
      }
    }
    createImage(new MemoryImageSource(w, h, pix, 0, w));

    SymWindow aSymWindow = new SymWindow();
    this.addWindowListener(aSymWindow);
    setTitle(Language.translate("Preview"));

    setLayout(new BorderLayout());

    previewPanel = new PreviewPanel();
    // Thirty pixels of slack per axis, so pack sizes a 400 by 300 preview as a 430 by 330 panel.
    previewPanel.setPreferredSize(new Dimension(d.width + 30, d.height + 30));
    add(previewPanel, BorderLayout.CENTER);

    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    buttonPanel.add(Box.createHorizontalGlue());
    JButton closeBtn = new JButton(Language.translate("Close"));
    JButton printBtn = new JButton(Language.translate("Print"));
    if (iw != null) {
      printBtn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          iw.addACommand(3);
        }
      });
      buttonPanel.add(printBtn);
      buttonPanel.add(Box.createHorizontalStrut(25));
    }
    closeBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Preview.this.setVisible(false);
      }
    });
    buttonPanel.add(closeBtn);
    buttonPanel.add(Box.createHorizontalGlue());

    add(buttonPanel, BorderLayout.SOUTH);

    pack();
  }
}
