package com.lorratec.model.core.annotation.markup;

public class TextMarkup {
}
