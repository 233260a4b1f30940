/*
 * Graph types for the y axis: percentage of volume, or absolute volume.
 */
package lorratec.om.image.layer.rt.dvh;

public enum DVHYUnit {
    PERCENTAGE,
    VOLUME;
}
