package com.lorratec.model.core.resources;

public class Resource {
}
