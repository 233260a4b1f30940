package com.lorratec.model.core;

public class Point {
}
