package lorratec.om.image.displayedtexts;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Dessinne un texte pour une série.
 * 
 * @see DisplayedText#setPainter
 */
public interface DisplayedTextPainter
{

    /**
     * Dessinne le texte sur l'image.
     * 
     * @param g le graphique ou dessinner le sliced.
     * @param color la couleur qui dessine dans le graphique.
     * @param alignment le côté aligné.
     * @param position la position ou dessinner.
     * @param text le texte à dessinner, l'objet par {@link DisplayedText#getText}.
     * 
     * @return le rectangle qui a été dessiné.
     */
    public Rectangle paint(Graphics g, Color color, DisplayedTextList.Corner alignment, Point position, Object text);
}
