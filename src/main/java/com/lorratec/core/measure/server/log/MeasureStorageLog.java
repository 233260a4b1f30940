package com.lorratec.core.measure.server.log;

public class MeasureStorageLog {
}
