package lorratec.awt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.Border;

/**
 * A border that draws a call-out box with a pin around a component
 *
 */
public class CallOutBorder implements Border {
    /**
     * An enum that specifies the position of the Pin with respect to the component.
     * 
     */
    public enum PinPosition {
        LEFT, RIGHT, TOP, BOTTOM
    };
            
    private int pinWidth = 20; //Default estimated width of the pin
    private int pinHeight = 10; //Default estimated height of the pin
    private PinPosition pinPosition;
    private Insets insets;
    private Color borderColor;
    private int thickness;    
    
    /**
     * Contructs a CallOutBorder object initializing all the need
     * fields to draw the componet
     * @param pinPosition the position of the pin with respect to the component
     * @param pinWidth the estimated width of the pin
     * @param pinHeight the estimated height of the pin
     * @param insets to space between the border and the component
     * @param borderColor the color of the border
     * @param thickness the thickness of the border
     */
    public CallOutBorder(PinPosition pinPosition, int pinWidth, int pinHeight, int insets, Color borderColor, int thickness) {
        // Null checks come first because paintBorder and computeInsets switch on pinPosition and
        // paint with borderColor.
        if(pinPosition == null || borderColor==null){
            throw new IllegalArgumentException("The provided values cannot be null!");
        }
        
        // Thickness is not checked here; it is added to the insets and used as the stroke width.
        if(pinWidth<0 || pinHeight<0 || insets<0){
            throw new IllegalArgumentException("The provided values cannot be negative!");
        }
        
        this.pinPosition = pinPosition;
        this.pinWidth = pinWidth;
        this.pinHeight = pinHeight;
        this.borderColor = borderColor;
        this.thickness = thickness;
        // Insets are computed once, after pinWidth is stored, because computeInsets reads the
        // pinWidth field. For example insets 5, thickness 2, pinWidth 20 with LEFT gives top 7,
        // left 27, bottom 7, right 7.
        this.insets = computeInsets(pinPosition, insets+thickness);        
    }

    /**
     * Implements the method in Border interface to paint the border around the component
     * @param c the component for which this border is being drawn
     * @param g the paint graphics
     * @param x the x position of the painted border
     * @param y the y position of the painted border
     * @param width the width of the painted border
     * @param height the height of the painted border
     */
    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Works on a copy of the Graphics so the antialiasing hint and stroke do not leak to later
        // painting; the copy is disposed at the end.
        Graphics2D g2d = (Graphics2D)g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        // Seven points trace the outline: pin tip, pin base, two far corners, then the other pin
        // base and back to the tip.
        int[] xCoor = new int[7];
        int[] yCoor = new int[7];
        int[] xCoorB = new int[7];
        int[] yCoorB = new int[7];
        
        //Computes the coordinates for drawing the border of the component
        //depending on the defined position of the pin.
        //xCoorB and yCoorB are used to create the polygon to be filled with the background color
        switch(pinPosition){
            case LEFT:
                xCoor[0] = x+thickness; 
                xCoor[1] = x+pinWidth; 
                xCoor[2] = x+pinWidth; 
                xCoor[3] = x+width-thickness;
                xCoor[4] = x+width-thickness; 
                xCoor[5] = x+pinWidth; 
                xCoor[6] = x+pinWidth;
                
                xCoorB[0] = x+thickness; 
                xCoorB[1] = xCoor[1]; 
                xCoorB[2] = xCoor[2];
                xCoorB[3] = 0;
                xCoorB[4] = 0;
                xCoorB[5] = xCoor[5];
                xCoorB[6] = xCoor[6];
                
                // Pin centred on the side: with height 40 and pinHeight 10 the tip is at y+20 and
                // its base spans y+15 to y+25.
                yCoor[0] = y+height/2; 
                yCoor[1] = y+(height/2-pinHeight/2); 
                yCoor[2] = y+thickness/2; 
                yCoor[3] = y+thickness/2;
                yCoor[4] = y+height-thickness; 
                yCoor[5] = y+height-thickness; 
                yCoor[6] = y+(height/2+pinHeight/2);
                
                yCoorB[0] = yCoor[0];
                yCoorB[1] = yCoor[1]; 
                yCoorB[2] = 0;
                yCoorB[3] = 0;
                yCoorB[4] = y+height; 
                yCoorB[5] = y+height; 
                yCoorB[6] = yCoor[6];
                break;
            case RIGHT:
                xCoor[0] = x+width-thickness; 
                xCoor[1] = x+width-pinWidth; 
                xCoor[2] = x+width-pinWidth; 
                // Rounds thickness/2 down; with thickness 3 the stroke starts at x+1.
                xCoor[3] = x+(int)Math.floor(thickness/2.0);
                xCoor[4] = x+(int)Math.floor(thickness/2.0); 
                xCoor[5] = x+width-pinWidth; 
                xCoor[6] = x+width-pinWidth;
                
                xCoorB[0] = x+width; 
                xCoorB[1] = xCoor[1]; 
                xCoorB[2] = xCoor[2];
                xCoorB[3] = x+width;
                xCoorB[4] = x+width;
                xCoorB[5] = xCoor[5];
                xCoorB[6] = xCoor[6];
                
                yCoor[0] = y+height/2; 
                yCoor[1] = y+(height/2-pinHeight/2); 
                yCoor[2] = y+thickness/2; 
                yCoor[3] = y+thickness/2;
                yCoor[4] = y+height-thickness; 
                yCoor[5] = y+height-thickness; 
                yCoor[6] = y+(height/2+pinHeight/2);
                
                yCoorB[0] = yCoor[0];
                yCoorB[1] = yCoor[1]; 
                yCoorB[2] = 0;
                yCoorB[3] = 0;
                yCoorB[4] = y+height; 
                yCoorB[5] = y+height; 
                yCoorB[6] = yCoor[6];
                break;
            case TOP:
                xCoor[0] = x+width/2; 
                xCoor[1] = x+(width/2-pinHeight/2); 
                xCoor[2] = x+thickness/2; 
                xCoor[3] = x+thickness/2;
                xCoor[4] = x+width-thickness; 
                xCoor[5] = x+width-thickness; 
                xCoor[6] = x+(width/2+pinHeight/2);
                
                xCoorB[0] = xCoor[0]; 
                xCoorB[1] = xCoor[1]; 
                xCoorB[2] = 0;
                xCoorB[3] = 0;
                xCoorB[4] = x+width; 
                xCoorB[5] = x+width; 
                xCoorB[6] = xCoor[6];
                
                yCoor[0] = y+thickness;
                yCoor[1] = y+pinWidth; 
                yCoor[2] = y+pinWidth; 
                yCoor[3] = y+height-thickness;
                yCoor[4] = y+height-thickness; 
                yCoor[5] = y+pinWidth; 
                yCoor[6] = y+pinWidth;
                
                yCoorB[0] = y+thickness;
                yCoorB[1] = yCoor[1]; 
                yCoorB[2] = yCoor[2]; 
                yCoorB[3] = 0;
                yCoorB[4] = 0;
                yCoorB[5] = yCoor[5];
                yCoorB[6] = yCoor[6];
                break;
            case BOTTOM:
                xCoor[0] = x+width/2; 
                xCoor[1] = x+(width/2-pinHeight/2); 
                xCoor[2] = x+thickness/2; 
                xCoor[3] = x+thickness/2;
                xCoor[4] = x+width-thickness; 
                xCoor[5] = x+width-thickness; 
                xCoor[6] = x+(width/2+pinHeight/2);
                
                xCoorB[0] = xCoor[0]; 
                xCoorB[1] = xCoor[1]; 
                xCoorB[2] = 0;
                xCoorB[3] = 0;
                xCoorB[4] = x+width; 
                xCoorB[5] = x+width; 
                xCoorB[6] = xCoor[6];
                
                yCoor[0] = y+height-thickness;
                yCoor[1] = y+height-pinWidth; 
                yCoor[2] = y+height-pinWidth; 
                yCoor[3] = y+(int)Math.floor(thickness/2.0);
                yCoor[4] = y+(int)Math.floor(thickness/2.0); 
                yCoor[5] = y+height-pinWidth; 
                yCoor[6] = y+height-pinWidth;
                
                yCoorB[0] = y+height;
                yCoorB[1] = yCoor[1]; 
                yCoorB[2] = yCoor[2]; 
                yCoorB[3] = y+height;
                yCoorB[4] = y+height;
                yCoorB[5] = yCoor[5];
                yCoorB[6] = yCoor[6];
                break;
        }
        
        //Draw the box
        if (c.getParent() != null) {
            g2d.setColor(c.getParent().getBackground());
            g2d.fillPolygon(xCoorB, yCoorB, 7);
        } 
        g2d.setColor(borderColor);
        // The stroke is centred on the outline, so half the thickness falls on each side of the
        // coordinates above.
        g2d.setStroke(new BasicStroke(thickness));            
        g2d.drawPolygon(xCoor, yCoor, 7);
        g2d.dispose();
    }

    /**
     * Returns the insets of the border
     * @return the insets of the border
     */
    @Override
    public Insets getBorderInsets(Component c) {
        return insets;
    }
    
    /**
     * Specifies if the border can paint certain pixels.
     * The CallOutBorder always return true since it's not transparent.
     * @return true
     */
    @Override
    public boolean isBorderOpaque() {
        return true;
    }
    
    /**
     * A utility function to add to the insets the effect of the spacing 
     * between the box and the component, and the effect of the pin position
     * @param pinPosition the position of the pin
     * @param insets the insets of the box
     * @return the modified insets taking into account spacing and pin position
     */
    private Insets computeInsets(PinPosition pinPosition, int insets){
        if(insets<0){
            throw new IllegalArgumentException("The provided value for insets cannot be negative!");
        }
        
        if(pinPosition == null){
            throw new IllegalArgumentException("The provided pin position cannot be null!");
        }
        
        int top = insets;
        int bottom = insets;
        int left = insets;
        int right = insets;
        
        // The side carrying the pin grows by pinWidth, the pin's length perpendicular to that
        // side; pinHeight only sets how wide the pin is along it and never changes the insets.
        switch (pinPosition) {
            case LEFT:
                left+=pinWidth;
                break;
            case RIGHT:
                right+=pinWidth;
                break;
            case TOP:
                top+=pinWidth;
                break;
            case BOTTOM:
                bottom+=pinWidth;           
        }
        return new Insets(top, left, bottom, right);
    }
    
}
