/*
 * Gives a minimum and maximum Hounsfield value together with a float success threshold.
 */
package lorratec.om.image;

public interface IAnatomicRegions {

    public int getMinHounsfield();


    public int getMaxHounsfield();


    public float getSuccessThreshold();

}
