package com.lorratec.gui;

public class NoneSelectedButtonGroup {
}
