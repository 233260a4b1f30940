/*
 * Renders a DcmtkHandler.EchoStatus table cell as centered "OK" or "KO" text, or blank text for
 * any other value, and tints the whole cell with a 20%-opaque green, red or white overlay.
 * getTableCellRendererComponent stores the chosen colour in highlightColor, and paint reads it.
 * The renderer therefore has to be configured for a cell before that cell is painted, as JTable
 * does for each cell.
 */
package lorratec.entity.dcmtkManager.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import lorratec.entity.dcmtkManager.DcmtkHandler;

public class EchoStatusRenderer extends DefaultTableCellRenderer implements TableCellRenderer{
	 private Color highlightColor = null;
	 
	 public Component getTableCellRendererComponent(JTable table, Object status,
	 			  boolean isSelected, boolean hasFocus, int row, int column)
	 {
	 	  super.getTableCellRendererComponent(table, status, isSelected, hasFocus, row, column);
	 	  
	 	  highlightColor = null;
	 	  setHorizontalTextPosition(SwingConstants.CENTER);
	 	  setHorizontalAlignment(SwingConstants.CENTER);
	 	  
	 	  if (status.equals(DcmtkHandler.EchoStatus.OK) ) {
	 		  highlightColor = Color.GREEN;
	 		  setText("OK");
	 	  }else if (status.equals(DcmtkHandler.EchoStatus.KO) ) {
	 		 highlightColor = Color.RED;
	 		setText("KO");
	 	  }else {
	 		  highlightColor = Color.WHITE;
	 		  setText("");
	 	  }
	 	  
	 	  return this;
	 }
	   
	 public void paint( Graphics g )
	  {
	      super.paint( g );
	      
	      if (highlightColor!= null ) {
		      Graphics2D g2D = (Graphics2D)g.create();
		      // The overlay is drawn after the normal painting, so the 0.2 alpha lets text and
		      // background show through. It draws on a copy of the Graphics, so the composite
		      // change stays off the caller's context.
		      g2D.setComposite( AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f) );
		      g2D.setColor( highlightColor );
		      g2D.fillRect( 0, 0, getWidth(), getHeight() );
	      }
	  }
}
