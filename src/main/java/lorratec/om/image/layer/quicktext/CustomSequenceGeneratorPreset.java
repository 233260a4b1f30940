/*
 * Preset for a quick-text label sequence, stored as plain text lines. read takes the first name,
 * size, color and cursorTruncatedTextLength lines as settings and keeps every other line, in
 * order, as a label text. write emits the name, size, optional color and truncation length, then
 * the texts, in a form that read accepts.
 */
package lorratec.om.image.layer.quicktext;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import lorratec.om.image.Info;

public class CustomSequenceGeneratorPreset extends Info {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	/**
	 * Each pattern is matched with ".*" appended and also stripped from the line to leave the
	 * value.
	 */
	private final static String NAME_LINE_PATTERN = "^name\\s*=";
	private final static String FONT_FACTOR_LINE_PATTERN = "^size\\s*=";
	/**
	 * Accepts either "#" or "0x" before the hexadecimal digits.
	 */
	private final static String COLOR_LINE_PATTERN = "^color\\s*=\\s*(#|0x)";
	private final static String CURSOR_TRUNCATED_TEXT_LENGTH = "^cursorTruncatedTextLength\\s*=";
	private String generatorName = "-";
	private List<String> texts = new ArrayList<>();
	private double fontFactor = 1.0D;
	private Color fontColor;
	private int cursorTruncatedTextLength = 1;

	public CustomSequenceGeneratorPreset() {

		super();
	}

	public CustomSequenceGeneratorPreset(double fontFactor, Color fontColor, int cursorTruncatedTextLength, List<String> texts, String presetName) {

		super(presetName);
		// Zero means "not given" here, so the defaults of 1.0 and 1 are kept.
		if (fontFactor != 0) {
			this.fontFactor = fontFactor;
		}
		this.fontColor = fontColor;
		if (cursorTruncatedTextLength != 0) {
			this.cursorTruncatedTextLength = cursorTruncatedTextLength;
		}
		// The caller's list is stored as is, not copied.
		this.texts = texts;
	}

	@Override
	protected void read(final BufferedReader reader) throws Exception {

		if (reader == null) {
			throw new IllegalArgumentException("The reader to create this preset cannot be null!");
		}
		String line = null;
		boolean isNameDetected = false;
		boolean isFontFactorDetected = false;
		boolean isColorDetected = false;
		boolean isCursorTruncatedTextLengthDetected = false;
		int lineIndex = 0;
		while ((line = reader.readLine()) != null) {
			// Texts are trimmed too, and blank lines become empty texts.
			line = line.trim();
			// Only the first matching line counts; a second "name=" line falls through to the else
			// branch and becomes a text.
			if (!isNameDetected && line.matches(NAME_LINE_PATTERN + ".*")) {
				generatorName = line.replaceAll(NAME_LINE_PATTERN, "").trim();
				isNameDetected = true;
			}
			else if (!isFontFactorDetected && line.matches(FONT_FACTOR_LINE_PATTERN + ".*")) {
				try {
					// A bad value leaves the previous factor but still marks it detected, so later
					// size lines become texts.
					fontFactor = Double.parseDouble(line.replaceAll(FONT_FACTOR_LINE_PATTERN, "").trim());
				}
				catch (final Exception e) {
					LOGGER.error("QuickLabel : unable to parse the provided font factor [" + line + "].", e);
				}
				isFontFactorDetected = true;
			}
			else if (!isColorDetected && line.matches(COLOR_LINE_PATTERN + ".*")) {
				try {
					// "color=#FF0000" leaves "FF0000", parsed in base 16 as pure red.
					fontColor = new Color(Integer.parseInt(line.replaceAll(COLOR_LINE_PATTERN, ""), 16));
				}
				catch (final Exception e) {
					LOGGER.error("QuickLabel : unable to parse the provided color [" + line + "]", e);
				}
				isColorDetected = true;
			}
			else if (!isCursorTruncatedTextLengthDetected && line.matches(CURSOR_TRUNCATED_TEXT_LENGTH + ".*")) {
				try {
					cursorTruncatedTextLength = Integer.parseInt(line.replaceAll(CURSOR_TRUNCATED_TEXT_LENGTH, "").trim());
				}
				catch (final Exception e) {
					LOGGER.error("QuickLabel : unable to parse the provided cursor truncated text length [" + line + "].", e);
				}
				isCursorTruncatedTextLengthDetected = true;
			}
			else {
				texts.add(line);
			}
			lineIndex++;
		}
	}

	@Override
	protected void write(BufferedWriter writer) throws Exception {

		writer.write("name=" + getName() + "\n");
		writer.write("size=" + fontFactor + "\n");
		if (fontColor != null) {
			// Masking drops the alpha byte; red is written as "color=0xff0000".
			writer.write("color=" + String.format("0x%06x", fontColor.getRGB() & 0xFFFFFF) + "\n");
		}
		writer.write("cursorTruncatedTextLength=" + cursorTruncatedTextLength + "\n");
		for (final String line : texts) {
			writer.write(line + "\n");
		}
	}

	public String getGeneratorName() {

		return generatorName;
	}

	public List<String> getTexts() {

		return texts;
	}

	public double getFontSizeFactor() {

		return fontFactor;
	}

	public Color getFontColor() {

		return fontColor;
	}

	public int getCursorTruncatedTextLength() {

		return cursorTruncatedTextLength;
	}

	public double getFontFactor() {
		return fontFactor;
	}

	public void setTexts(List<String> texts) {
		this.texts = texts;
	}


}
