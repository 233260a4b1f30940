package com.lorratec.core.measure.server.aim;

public class MeasureRetrieveAim {
}
