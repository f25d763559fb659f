package de.alrevio.peppergis.mobile.peppergismobile2.general;

/**
 * Class which contains useful constants.
 * This class holds constants for fonts in the resources folder.
 */
public class Constants {
	
	/**
	 * Normal UI Fonts from segeo
	 */
	public static final String SEGEO_UI = "font/segeo_ui.ttf";
	
	/**
	 * Bold UI Fonts from segeo
	 */
	public static final String SEGEO_UI_BOLD = "font/segeo_ui_bold.ttf";
	
	/**
	 * Semi Bold UI Fonts from segeo
	 */
	public static final String SEGEO_UI_SEMIBOLD = "font/segeo_ui_semibold.ttf";

}
