/*
 * Base for rendering strategies that hold an object's drawing style (stroke for normal and focused
 * state, color, font, composite, scale) and apply it to a Graphics2D. setContext supplies the
 * slice and the ComplexObject being drawn; applyStrategy falls back to that object's color when
 * the strategy has none, so the context must be set first in that case. clone builds a new
 * instance of the runtime subclass through its public no-argument constructor and copies the
 * fields.
 */
package lorratec.om.image.layer;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;

import lorratec.om.image.ImageSlice;

public abstract class RenderingStrategy implements IRenderingStrategy {
    
    protected String name;
    
    protected boolean visible = true;
    
    protected Composite composite = null;
    
    protected Stroke normalStroke = null;
    
    protected Stroke focusedStroke = null;
    
    protected Color color = null;
    
    protected Font font = null;
    
    protected double scale = 1.0;
    
    protected ImageSlice slice;
    
    protected ComplexObject complexObject;
    
    public RenderingStrategy() {
    }
    
    public boolean isVisible() {
        return visible;
    }
    
    public Stroke getStroke(boolean focused) {
        return focused ? focusedStroke : normalStroke;
    }
    
    /**
     * Color and font ignore the focus flag here, so only the stroke differs between states unless
     * a subclass overrides these.
     */
    public Color getColor(boolean focused) {
        return color;
    }
    
    public Font getFont(boolean focused) {
        return font;
    }
    
    /**
     * Each subclass needs a public no-argument constructor, or the stack trace is printed and null
     * returned. The color gets a new Color built from its RGB value while other fields are shared,
     * and complexObject is not copied, so the clone needs setContext before applyStrategy when its
     * color is null.
     */
    public IRenderingStrategy clone() {
        RenderingStrategy copy = null;
        try {
            copy = (RenderingStrategy) this.getClass()
                    .getConstructor((Class[]) null).newInstance((Object[]) null);
            copy.name = this.name;
            copy.visible = this.visible;
            copy.composite = this.composite;
            copy.normalStroke = this.normalStroke;
            copy.focusedStroke = this.focusedStroke;
            copy.color = null;
            if (this.color != null) {
                copy.color = new Color(this.color.getRGB());
            }
            copy.font = this.font;
            copy.scale = this.scale;
            copy.slice = this.slice;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return copy;
    }
    
    /**
     * A null stroke or font leaves the Graphics2D value already set, so an earlier draw's setting
     * carries over.
     */
    public void applyStrategy(Graphics2D g, boolean focused) {
        Stroke stroke = getStroke(focused);
        if (stroke != null) {
            g.setStroke(stroke);
        }
        
        Color color = getColor(focused);
        if (color != null) {
            g.setColor(color);
        } else {
            g.setColor(complexObject.getColor());
        }
        
        Font font = getFont(focused);
        if (font != null) {
            g.setFont(font);
        }
    }
    
    public void setContext(ImageSlice slice, ComplexObject complexObject) {
        this.slice = slice;
        this.complexObject = complexObject;
    }
}
