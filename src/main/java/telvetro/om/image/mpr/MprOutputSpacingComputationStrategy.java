package telvetro.om.image.mpr;

import lorratec.util.geometry.SpacePosition3D;

/** 
 * Strategy to compute the output spacing of a MPR
 *  
 * 
 */
public interface MprOutputSpacingComputationStrategy {
    /**
     * Spacing along x, y and z of the reslice output.
     */
    public SpacePosition3D getComputedOutputSpacing();
}
