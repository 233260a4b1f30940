package com.lorratec.rsql.jpa;

public class LorratecArgumentParser {
}
