/*
 * Lets the user design a film layout as a grid of boxes and stretch a box by pressing on it and
 * releasing over another cell. Two layouts are kept. basicLayout is a plain grid with the current
 * row count, column count and orientation, and it supplies the clickable LayoutBox cells.
 * newLayout holds the result of every stretch; BoxesPanel paints it as gray outlines on black, and
 * getFilmLayout returns it. The row and column buttons rebuild everything from basicLayout, one
 * more or one fewer and never below one. Rotate flips newLayout's orientation and rebuilds the
 * cells around it.
 */
package lorratec.om.image.dicomprint.ui.component;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import lorratec.om.image.dicomprint.ui.layout.DicomPrintLayoutBox;
import lorratec.om.image.dicomprint.ui.layout.DicomPrintLayoutInfo;
import lorratec.om.image.dicomprint.ui.layout.PreviewConstrainedLayoutManager;

/**
 * A Panel allowing to design a {@link DicomPrintLayoutInfo}.
 * 
 */
public class FilmLayoutDesignerPanel extends JPanel {

   /** The layout */
   private DicomPrintLayoutInfo basicLayout = null;

   /**
    * Holds the BoxesPanel, placed by a PreviewConstrainedLayoutManager built for the layout's
    * orientation.
    */
   private JPanel boxesPanel = new JPanel();

   /**
    * The edited layout, including all stretches; this is what getFilmLayout returns.
    */
   private DicomPrintLayoutInfo newLayout = null;

   /**
    * Constructor.
    * 
    * @param l
    *           a layout
    */
   public FilmLayoutDesignerPanel(final DicomPrintLayoutInfo l) {
      DicomPrintLayoutInfo layout = l;
      if (layout == null) {
         // With no layout given, the panel starts with 3 rows, 2 columns, portrait.
         layout = new DicomPrintLayoutInfo(3, 2, true);
      }
      // This calls the private overload taking a layout info, which builds the cell grid. The next
      // call is the JPanel method that sets this panel's own BorderLayout.
      setLayout(layout);
      newLayout = layout;
      setLayout(new BorderLayout());
      add(boxesPanel, BorderLayout.CENTER);
      add(getConfigPanel(), BorderLayout.NORTH);
      setMinimumSize(new Dimension(400, 800));
      setPreferredSize(new Dimension(400, 800));
   }

   /**
    * The Layout
    * 
    * @return the layout
    */
   public DicomPrintLayoutInfo getFilmLayout() {
      return newLayout;
   }

   private void setLayout(final DicomPrintLayoutInfo layout) {
      boxesPanel.invalidate();
      // Only rows, columns and orientation are copied, so the clickable cells always form a plain
      // grid even when the given layout already has stretched boxes.
      basicLayout = new DicomPrintLayoutInfo(layout.getRows(), layout.getColumns(), layout.isPortrait());
      newLayout = layout;
      boxesPanel.setLayout(new PreviewConstrainedLayoutManager(layout.isPortrait()));
      boxesPanel.removeAll();
      final BoxesPanel innerPanel = new BoxesPanel();
      // One LayoutBox is created for each box of basicLayout, placed in a grid of the same size.
      innerPanel.setLayout(new GridLayout(basicLayout.getRows(), basicLayout.getColumns()));
      List<DicomPrintLayoutBox> boxes = basicLayout.getBoxes();
      for (DicomPrintLayoutBox box : boxes) {
         final LayoutBox layoutBox = new LayoutBox(box);
         innerPanel.add(layoutBox);
         layoutBox.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(final MouseEvent e) {
               // Swing delivers the release to the box where the press began, so the point is
               // relative to that box. Shifting it by the box's position gives innerPanel
               // coordinates: a release at (10,5) in a box at (120,0) becomes (130,5).
               Point p = e.getPoint();
               p.translate(layoutBox.getX(), layoutBox.getY());
               innerPanel.stretchBox(layoutBox.box, p);
            }
         });
      }
      boxesPanel.add(innerPanel);
      // After removeAll the panel must be validated and repainted for the new grid to appear.
      boxesPanel.validate();
      boxesPanel.repaint();
   }

   /**
    * A grid cell that draws only a thin gray outline; it keeps its layout box so a stretch knows
    * which boxes were pressed and released on.
    */
   private static class LayoutBox extends JPanel {
      private DicomPrintLayoutBox box;

      public LayoutBox(final DicomPrintLayoutBox b) {
         box = b;
      }

      @Override
      protected void paintComponent(final Graphics g) {
         Graphics2D g2d = (Graphics2D) g;
         g2d.setColor(Color.GRAY);
         Stroke oldStroke = g2d.getStroke();
         g2d.setStroke(new BasicStroke(0.1f));
         g2d.drawRect(0, 0, getWidth(), getHeight());
         g2d.setStroke(oldStroke);
      }
   }

   private class BoxesPanel extends JPanel {

      @Override
      public void paintComponent(final Graphics g) {
         super.paintComponent(g);
         // Paints newLayout rather than the cells: a black fill, then a thick gray outline for
         // each box at the bounds newLayout computes for this panel's current size.
         List<DicomPrintLayoutBox> boxes = newLayout.getBoxes();
         Graphics2D g2d = (Graphics2D) g;
         g2d.setColor(Color.BLACK);
         g2d.fillRect(0, 0, getWidth(), getHeight());
         g2d.setColor(Color.GRAY);
         Stroke oldStroke = g2d.getStroke();
         g2d.setStroke(new BasicStroke(7f));
         for (DicomPrintLayoutBox box : boxes) {
            Rectangle bounds = newLayout.getBounds(box, getSize());
            g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
         }
         g2d.setStroke(oldStroke);
      }

      /**
       * Only a release that lands on a LayoutBox changes anything; a release on a gap or outside
       * the cells leaves the layout as it is. The layout returned by stretchBox replaces
       * newLayout.
       */
      private void stretchBox(final DicomPrintLayoutBox box, final Point p) {
         Component comp = getComponentAt(p);
         if (comp instanceof LayoutBox) {
            LayoutBox layoutBox = (LayoutBox) comp;
            FilmLayoutDesignerPanel.this.newLayout = FilmLayoutDesignerPanel.this.newLayout.stretchBox(box, layoutBox.box);
            BoxesPanel.this.repaint();
         }
      }
   }

   private JPanel getConfigPanel() {

      JButton colAdd = new JButton("Col +");
      colAdd.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed(final ActionEvent e) {
            // Building from basicLayout instead of newLayout means adding or removing a row or
            // column drops all earlier stretches.
            DicomPrintLayoutInfo info = new DicomPrintLayoutInfo(basicLayout.getRows(), basicLayout.getColumns() + 1, basicLayout.isPortrait());
            setLayout(info);
         }
      });

      JButton colRemove = new JButton("Col -");
      colRemove.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed(final ActionEvent e) {
            // Math.max keeps at least one column: with 1 column, Col - still gives 1. The same
            // holds for rows under Line -.
            DicomPrintLayoutInfo info = new DicomPrintLayoutInfo(basicLayout.getRows(), Math.max(basicLayout.getColumns() - 1, 1), basicLayout.isPortrait());
            setLayout(info);
         }
      });

      JButton rowAdd = new JButton("Line +");
      rowAdd.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed(final ActionEvent e) {
            DicomPrintLayoutInfo info = new DicomPrintLayoutInfo(basicLayout.getRows() + 1, basicLayout.getColumns(), basicLayout.isPortrait());
            setLayout(info);
         }
      });

      JButton rowRemove = new JButton("Line -");
      rowRemove.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed(final ActionEvent e) {
            DicomPrintLayoutInfo info = new DicomPrintLayoutInfo(Math.max(basicLayout.getRows() - 1, 1), basicLayout.getColumns(), basicLayout.isPortrait());
            setLayout(info);
         }
      });

      JButton rotate = new JButton("Rotate");
      rotate.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed(final ActionEvent e) {
            // Rotate keeps the stretches: it flips newLayout itself and passes it to setLayout,
            // which rebuilds the cells in the new orientation and keeps newLayout as the edited
            // layout.
            newLayout.setPortrait(!newLayout.isPortrait());
            setLayout(newLayout);
         }
      });

      final JPanel configPanel = new JPanel();
      configPanel.setLayout(new FlowLayout());
      configPanel.add(colAdd);
      configPanel.add(colRemove);
      configPanel.add(rowAdd);
      configPanel.add(rowRemove);
      configPanel.add(rotate);
      return configPanel;
   }

}
