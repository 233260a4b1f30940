/*
 * Names two optional extra properties: recipients and a comment.
 */
package telvetro.entity.tmaa.extension.enums;

public enum ExtraProperties
{
    RECIPIENTS, COMMENT
}
