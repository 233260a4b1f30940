package com.lorratec.gui;

public class MeasureTrackerWindow {
}
