/*
 * Lets callers replace a widget's displayed text without knowing its concrete type.
 */
package com.fenrivo.mmo.client.ui;

public interface TextWidget {

	public void setText(String s);
	
}
