/*
 * Holds an item value type together with prefix and postfix text.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.items.ItemValueType;

public class DisplayedParam {

	public ItemValueType type;
	public String prefix;
	public String postfix;
}
