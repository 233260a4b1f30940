/*
 * An AWT canvas that draws an image as a button, switching to a hover image while the mouse is
 * over it. Images come from the shared ImageIconManager instance. Callers set the state through
 * mouseOnIt/mouseOutOfIt, Frame/noFrame and setSelected, and paint reads those flags on each
 * redraw.
 */
package lorratec.awt;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

public class imageButton extends Canvas{
  Image myImage=null;
  MediaTracker tracker=null;
  Image   toDraw=null;
  Image   onIt  =null;
  boolean enable=true;
  public  boolean  markIt=false;
  boolean enableOn=false;
  boolean selected=false;
  boolean textOnIt=false;
  /**
   * Border inset in pixels, used both for the clip and for the image offset.
   */
  int d=1;
  public String nameImage=null;
  
  public imageButton(Image im,String name) {
     toDraw=im;
     onIt=im;
     nameImage=name;
     myImage=toDraw;
  }
  
  /**
   * Constructor
   */ 
  public imageButton() {}
  
  public imageButton(String name,String imageFile) 
   {
    this(name, imageFile, null);
   }

   /**
    * Constructor with string
    */ 
   public imageButton(String name, String imageFile, String onItName) 
   {
      doIt(name, imageFile, onItName);
   }
   public void doIt(String name, String imageFile, String onItName)
   {
    nameImage=name;
    tracker = new MediaTracker (this);
    myImage=ImageIconManager.getInstance().retrieveImage(imageFile); 
    if ( onItName!=null ) 
    {
      textOnIt = true;
      onIt=ImageIconManager.getInstance().retrieveImage(onItName);
    } else {
      // Without a hover image, hovering changes only the frame, not the picture.
      onIt=myImage;
    }
    toDraw=myImage;
   }
  
  public void setEnabled() {
    enable=true;
    repaint();
  }
  public void setDisabled() {
    enable=false;
    repaint();
  }

  public boolean isEnabled() {
 	return enable;
  }

  public void paint(Graphics g) {
    Dimension r=getSize();
    if (markIt) {
      // We draw the border
      if (enableOn) {
        setBackground(Color.white);
        g.clipRect(0,0,r.width,r.height);
        g.setColor(Color.white);
        g.fillRect(0,0,r.width,r.height);
        // Painting black over all but the last d pixels, then filling the inside, leaves a black
        // top and left edge and a white bottom and right edge.
        g.setColor(Color.black);
        g.fillRect(0,0,r.width-d,r.height-d);
        g.setColor(new Color(12632256));
        g.fillRect(d,d, r.width-2*d,r.height-2*d);
      } else {
        setBackground(Color.black);
      }
    }
    g.clipRect(d,d, r.width-d*2,r.height-d*2);
		// Centering uses the base image's width even when the hover image is drawn. For example, a
		// width of 50, an image width of 30 and d=1 give x = 1 + 10 = 11.
		g.drawImage(toDraw,d+(r.width-myImage.getWidth(this))/2, d, this);
    if (selected) {
      g.setColor(Color.green);
      // Marks a 10x10 square at the bottom-left corner. setSelected does not repaint, so the mark
      // only shows on the next paint.
      g.fillRect(0,r.height-10,10,10);
    }
  }
  
  public void noFrame() {
    markIt=false;
  }
  public void Frame() {
    markIt=true;
  }
  
  public void mouseOnIt() {
    enableOn=true;
    if (onIt!=null) {
      toDraw=onIt;
    }
    repaint();
  }
  
  public void mouseOutOfIt() {
    enableOn=false;
    toDraw=myImage;
    repaint();
  }
  
 public String getName() {
  return nameImage;
 }
 public void setSelected(boolean value) {
   selected=value;
 } 
 
 public boolean isSelected() {
   return selected;
 } 
}
