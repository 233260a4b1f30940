package lorratec.om.image;

/**
 * Interface allowing to change the font factor size
 */
public interface FontSizeFactorChanger {

    /**
     * Allows to dynamically change the font size behaviour. The font size factor allows to magnify an object according to another one
     * @param factor the new font size factor
     */ 
    public void setFontSizeFactor(double factor);

    /**
     * Gets the current font size factor
     * @return
     */
    public double getFontSizeFactor();
    
}
