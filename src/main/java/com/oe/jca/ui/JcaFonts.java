/*
 * Loads eight fonts at 12 points from application resources into constants when the class is first
 * initialized: four Roboto styles and four Menlo styles.
 */
package com.oe.jca.ui;

import com.oe.jca.App;

import javafx.scene.text.Font;

public class JcaFonts {
	/**
	 * Each path is resolved through App's class. If a file is missing, getResource returns null
	 * and toExternalForm throws, which fails class initialization. Font.loadFont returns null if
	 * the file cannot be read as a font.
	 */
	public static final Font robotoRegular12 = Font.loadFont(App.class.getResource("/fonts/Roboto/Roboto-Regular.ttf").toExternalForm(), 12);
	public static final Font robotoItalic12 = Font.loadFont(App.class.getResource("/fonts/Roboto/Roboto-Italic.ttf").toExternalForm(), 12);
	public static final Font robotoBold12 = Font.loadFont(App.class.getResource("/fonts/Roboto/Roboto-Bold.ttf").toExternalForm(), 12);
	public static final Font robotoBoldItalic12 = Font.loadFont(App.class.getResource("/fonts/Roboto/Roboto-BoldItalic.ttf").toExternalForm(), 12);
	
	public static final Font menloRegular12 = Font.loadFont(App.class.getResource("/fonts/Menlo/Menlo-Regular.ttf").toExternalForm(), 12);
	public static final Font menloBold12 = Font.loadFont(App.class.getResource("/fonts/Menlo/Menlo-Bold.ttf").toExternalForm(), 12);
	public static final Font menloItalic12 = Font.loadFont(App.class.getResource("/fonts/Menlo/Menlo-Italic.ttf").toExternalForm(), 12);
	public static final Font menloBoldItalic12 = Font.loadFont(App.class.getResource("/fonts/Menlo/Menlo-BoldItalic.ttf").toExternalForm(), 12);
}
