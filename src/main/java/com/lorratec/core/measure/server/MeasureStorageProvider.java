package com.lorratec.core.measure.server;

public interface MeasureStorageProvider {
}
