/*
 * Tells which choice map of AnnotationDocComponent records a term button.
 */
package com.lorratec.gui;

public enum AnnotationDocComponentSelectionType {

    QUESTION_ANSWER,
    ALLOWED_TERM
}
