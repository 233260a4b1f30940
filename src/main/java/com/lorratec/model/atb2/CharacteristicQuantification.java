/*
 * Groups a name, an annotator-confidence flag and lists of NonQuantifiable and Quantifiable
 * entries.
 */
package com.lorratec.model.atb2;

import java.util.List;

public class CharacteristicQuantification {

	private String name;
	private boolean annotatorConfidence;
	private List<NonQuantifiable> nonQuantifiables;
	private List<Quantifiable> quantifiables;
}
