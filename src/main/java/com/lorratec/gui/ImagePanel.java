package com.lorratec.gui;

public class ImagePanel {
}
