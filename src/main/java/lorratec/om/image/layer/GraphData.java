/*
 * Supplies indexed X/Y points, with axis names and units, for Graph; offsets run from 0 to
 * getNbValues()-1.
 */
package lorratec.om.image.layer;

public interface GraphData {
    public int getNbValues();
 
    public float getGraphX(int offset);
    public float getGraphY(int offset);
    
    public String getEntityX();
    public String getEntityY();
    public String getUnitX();
    public String getUnitY();
    
    public String getName();
}
