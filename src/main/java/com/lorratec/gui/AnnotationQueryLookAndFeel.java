/*
 * Holds fixed sizes, insets and font settings for the annotation query windows, plus color tables
 * keyed by theme id string. Each color table is filled in its own static block and wrapped as
 * unmodifiable, so lookups such as those in AnnotationQueryFieldValueSelector read a fixed set of
 * six themes. An id missing from a table returns null from get.
 */
package com.lorratec.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AnnotationQueryLookAndFeel
{

	/**
	 * The preferred viewer size is 780 wide by 970 high.
	 */
	public final static Dimension VIEWER_PREFERRED_DIMENSION = new Dimension(780, 970);

	// default location of the main view
	public final static int VIEWER_DEFAULT_BOUNDS_X = 100;
	public final static int VIEWER_DEFAULT_BOUNDS_Y = 0;

	/**
	 * These ids are the keys of every color table and must match the ids the look-and-feel manager
	 * reports for its default theme.
	 */
	private final static String THEME_ID_CLASSIC = "classic";
	private final static String THEME_ID_GRAY_CLOUDS = "plasticxp";
	private final static String THEME_ID_NIGHT_BLUE = "plasticxpdark";
	private final static String THEME_ID_DARK = "darkknight";
	private final static String THEME_ID_NIGHT_BLUE_HIGH_RES = "plasticxpbw";
	private final static String THEME_ID_DARK_HIGH_RES = "darkknightbw";
	
	/**
	 * Built in the static block below and wrapped as unmodifiable, so callers can read colors but
	 * cannot add or remove themes.
	 */
	public static final Map<String, Color> VIEWER_BACKGROUND_COLOR;
	static
	{
		Map<String, Color> map = new HashMap<>();
		map.put(THEME_ID_CLASSIC, new Color(204, 204, 204));
		map.put(THEME_ID_GRAY_CLOUDS, new Color(225, 225, 225));
		map.put(THEME_ID_NIGHT_BLUE, new Color(152, 177, 190));
		map.put(THEME_ID_DARK, new Color(24, 24, 24));
		// Each high-res variant repeats the colors of its base theme, for example 152, 177, 190
		// for both night-blue entries.
		map.put(THEME_ID_NIGHT_BLUE_HIGH_RES, new Color(152, 177, 190));
		map.put(THEME_ID_DARK_HIGH_RES, new Color(24, 24, 24));
		VIEWER_BACKGROUND_COLOR = Collections.unmodifiableMap(map);
	}

	/**
	 * Insets are top, left, bottom, right, so the content gets 10 above and below but no side
	 * padding, while the header and footer get 10 on every side.
	 */
	public static final Insets MAIN_VIEW_HEADER_EMPTY_BORDER_INSETS = new Insets(10, 10, 10, 10);
	public static final Insets MAIN_VIEW_CONTENT_EMPTY_BORDER_INSETS = new Insets(10, 0, 10, 0);
	public static final Insets MAIN_VIEW_FOOTER_EMPTY_BORDER_INSETS = new Insets(10, 10, 10, 10);

	/**
	 * The header and footer are 760 wide, 20 less than the 780-wide viewer.
	 */
	public static final Dimension MAIN_VIEW_HEADER_PREFERRED_DIMENSION = new Dimension(760, 50);
	public static final Map<String, Color> MAIN_VIEW_HEADER_COLOR;
	static
	{
		Map<String, Color> map = new HashMap<>();
		map.put(THEME_ID_CLASSIC, new Color(0, 0, 0));
		map.put(THEME_ID_GRAY_CLOUDS, new Color(255, 255, 255));
		map.put(THEME_ID_NIGHT_BLUE, new Color(236, 239, 242));
		map.put(THEME_ID_DARK, new Color(180, 180, 180));
		map.put(THEME_ID_NIGHT_BLUE_HIGH_RES, new Color(236, 239, 242));
		map.put(THEME_ID_DARK_HIGH_RES, new Color(180, 180, 180));
		MAIN_VIEW_HEADER_COLOR = Collections.unmodifiableMap(map);
	}
	/**
	 * The size is a float so it can go to Font.deriveFont(float), and the style is an int so it
	 * can go to deriveFont(int).
	 */
	public static final float MAIN_VIEW_HEADER_FONT_SIZE = 18f;
	public static final int MAIN_VIEW_HEADER_FONT_STYLE = Font.PLAIN; 
	
	public static final Dimension MAIN_VIEW_FOOTER_PREFERRED_DIMENSION = new Dimension(760, 50);
	
	public static final Map<String, Color> MAIN_VIEW_CONTENT_BORDER_COLOR;
	static
	{
		Map<String, Color> map = new HashMap<>();
		map.put(THEME_ID_CLASSIC, new Color(0, 0, 0));
		map.put(THEME_ID_GRAY_CLOUDS, new Color(0, 0, 0));
		map.put(THEME_ID_NIGHT_BLUE, new Color(80, 80, 80));
		map.put(THEME_ID_DARK, new Color(180, 180, 180));
		map.put(THEME_ID_NIGHT_BLUE_HIGH_RES, new Color(80, 80, 80));
		map.put(THEME_ID_DARK_HIGH_RES, new Color(180, 180, 180));
		MAIN_VIEW_CONTENT_BORDER_COLOR = Collections.unmodifiableMap(map);
	}
	
	/**
	 * Gives the background of the field heading bar in AnnotationQueryFieldValueSelector, paired
	 * with HEADING1_COLOR for its text.
	 */
	public static final Map<String, Color> HEADING1_BACKGROUND_COLOR;
	static
	{
		Map<String, Color> map = new HashMap<>();
		map.put(THEME_ID_CLASSIC, new Color(153, 153, 204));
		map.put(THEME_ID_GRAY_CLOUDS, new Color(90, 90, 90));
		map.put(THEME_ID_NIGHT_BLUE, new Color(97, 127, 149));
		map.put(THEME_ID_DARK, new Color(54, 54, 54));
		map.put(THEME_ID_NIGHT_BLUE_HIGH_RES, new Color(97, 127, 149));
		map.put(THEME_ID_DARK_HIGH_RES, new Color(54, 54, 54));
		HEADING1_BACKGROUND_COLOR = Collections.unmodifiableMap(map);
	}
	/**
	 * The same values as MAIN_VIEW_HEADER_COLOR for every theme.
	 */
	public static final Map<String, Color> HEADING1_COLOR;
	static
	{
		Map<String, Color> map = new HashMap<>();
		map.put(THEME_ID_CLASSIC, new Color(0, 0, 0));
		map.put(THEME_ID_GRAY_CLOUDS, new Color(255, 255, 255));
		map.put(THEME_ID_NIGHT_BLUE, new Color(236, 239, 242));
		map.put(THEME_ID_DARK, new Color(180, 180, 180));
		map.put(THEME_ID_NIGHT_BLUE_HIGH_RES, new Color(236, 239, 242));
		map.put(THEME_ID_DARK_HIGH_RES, new Color(180, 180, 180));
		HEADING1_COLOR = Collections.unmodifiableMap(map);
	}
	/**
	 * Applied to the field heading label as a bold 18-point font.
	 */
	public static final float HEADING1_FONT_SIZE = 18f;
	public static final int HEADING1_FONT_STYLE = Font.BOLD;
	
	/**
	 * Padding for the term toggle buttons: 10 above and below, 15 at each side.
	 */
	public static final Insets TERM_SELECTION_BUTTON_EMPTY_BORDER_INSETS = new Insets(10, 15, 10, 15);
	public static final float BUTTON_FONT_SIZE = 16f;
	
	
}
