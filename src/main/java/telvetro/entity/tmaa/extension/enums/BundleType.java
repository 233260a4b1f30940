/*
 * Names the two kinds of bundle content: image or data.
 */
package telvetro.entity.tmaa.extension.enums;

public enum BundleType
{
    IMAGE, DATA
}
