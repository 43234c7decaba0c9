/*
 * Holds the UI's localized strings as public static fields, which NLS fills from the messages
 * bundle when the class is first loaded. Other classes read fields such as CrossRefEditor_1 or
 * RefreshCrossRegistryHandler_0 directly, with no lookup call.
 */
package com.zenriza.cross.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	/**
	 * This is the base name of the properties bundle. Each public static String field is matched
	 * to a key of the same name, so renaming a field means renaming its key in the properties file
	 * too.
	 */
	private static final String BUNDLE_NAME = "com.zenriza.cross.ui.messages"; //$NON-NLS-1$
	public static String LineageDraw2DHelper_10;
	public static String LineageDraw2DHelper_11;
	public static String LineageDraw2DHelper_9;
	public static String LineageTreeBuilder_11;
	public static String LineageTreeBuilder_16;
	public static String LineageTreeBuilder_24;
	public static String LineageTreeBuilder_25;
	public static String LineageTreeBuilder_7;
	public static String LineageUI_43;
	public static String LineageUI_44;
	public static String LineageUI_45;
	public static String LineageUI_46;
	public static String LineageUI_47;
	public static String LineageUI_52;
	public static String LineageUI_53;
	public static String LineageUI_57;
	public static String LineageUI_58;
	public static String LineageUI_59;
	public static String LineageUI_60;
	public static String LineageUI_62;
	public static String LineageUI_68;
	public static String CrossRefEditor_1;
	public static String CrossRefEditorInput_1;
	public static String NodeSection_0;
	public static String NodeSection_10;
	public static String NodeSection_12;
	public static String NodeSection_13;
	public static String NodeSection_2;
	public static String NodeSection_4;
	public static String NodeSection_6;
	public static String NodeSection_8;
	public static String RefreshCrossRegistryHandler_0;
	
	static {
		// This runs once when the class loads, so every field is set before any caller can read
		// it.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The class is never instantiated; it only holds static fields.
	 */
	private Messages() {
	}
}
