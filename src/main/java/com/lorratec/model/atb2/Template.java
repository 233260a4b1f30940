package com.lorratec.model.atb2;

public class Template {
}
