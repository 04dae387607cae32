/*
 * Parses tab-separated item definition lines into Item objects kept by id, along with each raw
 * line, and resolves ids back to items. parseLine reads column 4 either as prose or as name:value
 * tokens, converting each value to the type its ItemParam declares, with names looked up through
 * ClientGS.itemParams. createItemById packs stackable items into large synthetic ids built by
 * createStackableItemId and decodes those ids back to their core item. It makes placeholder items
 * for a second id range and otherwise returns one shared unknown item.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.items.ItemParam;
import com.fenrivo.mmo.common.items.ItemValue;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

public class ClientItemManager {

    /**
     * Parsed items keyed by id; addItem replaces an existing entry with the same id.
     */
    private final HashMap<Integer, Item> items = new HashMap<Integer, Item>();
    /**
     * Raw definition line per id, written by parseLine and returned unchanged by
     * getItemDefinition.
     */
    private final HashMap<Integer, String> itemDefinitions = new HashMap<Integer, String>();
    /**
     * One shared instance with id -1, returned by createItemById for every id it cannot resolve.
     */
    private final Item unknownItem = new Item(-1, "0", "", EmptyItem.params);

    /**
     * Columns are 0 id, 1 icon, 3 name, 4 params or a description, and 5 a
     * description. Column 2 is not read.
     */
    private Item parseLine(String line) {
        String[] parts = line.split("\t");
        int id = Integer.parseInt(parts[0]);

        HashMap<ItemParam, ItemValue> params = new HashMap<ItemParam, ItemValue>();
        String icon = parts[1];

        // Stored before the later columns are read, so a line that throws after this point keeps
        // its raw text here while items is left unchanged.
        itemDefinitions.put(id, line);

        if (parts.length > 4) {
            // Column 4 counts as prose when it has no colon or has a colon next to a space, so
            // "Heals: slowly" becomes a description while "a:5 b:x" is parsed as params.
            if (!parts[4].contains(":") || parts[4].contains(": ") || parts[4].contains(" :")) {
                // Literal backslash-n sequences in the file become real newlines.
                String description = parts[4].replace("\\n", "\n");
                params.put(CommonItemParam.DESCRIPTION, new ItemValue(description));
            } else {
                for (String paramAndValue : parts[4].split(" ")) {
                    ItemParam param = null;
                    try {
                        // Split at the first colon only, so LIST and MODIFIERS values keep their
                        // inner colons.
                        int divider = paramAndValue.indexOf(":");
                        String paramName = paramAndValue.substring(0, divider);
                        String paramValue = paramAndValue.substring(divider + 1);
                        // A name that no param accepts leaves param null, and the token is skipped
                        // with no error.
                        for (ItemParam itemParam : ClientGS.itemParams) {
                            param = itemParam.fromString(paramName);
                            if (param != null) break;
                        }
                        if (param != null) {
                            switch (param.getValueType()) {
                                case INTEGER:
                                    params.put(param, new ItemValue(Integer.parseInt(paramValue)));
                                    break;
                                case STRING:
                                    params.put(param, new ItemValue(paramValue));
                                    break;
                                case LIST:
                                    params.put(param, new ItemValue(new ArrayList<String>(Arrays.asList(paramValue.split(":")))));
                                    break;
                                case MODIFIERS:
                                    // Alternating key:number pairs, e.g. "x:3:y:-1" gives {x=3,
                                    // y=-1}; an odd count throws on strings[i + 1], and the catch
                                    // below drops the token.
                                    String[] strings = paramValue.split(":");
                                    HashMap<String, Integer> values = new HashMap<String, Integer>();
                                    for (int i = 0; i < strings.length; i = i + 2) {
                                        values.put(strings[i], Integer.parseInt(strings[i + 1]));
                                    }
                                    params.put(param, new ItemValue(values));
                                    break;
                                case BOOLEAN:
                                    params.put(param, new ItemValue(Boolean.valueOf(paramValue)));
                                    break;
                                case MATRIX:
                                    params.put(param, new ItemValue(TextUtil.parseMatrix(paramValue)));
                            }
                        }
                    } catch (Exception e) {
                        L.d("exception on line " + line, e);
                    }
                }
            }
            // A column 5 description replaces any description taken from column 4.
            if (parts.length > 5) {
                String description = parts[5].replace("\\n", "\n");
                params.put(CommonItemParam.DESCRIPTION, new ItemValue(description));
            }
        }
        return new Item(id, icon, parts[3], params);
    }

    public Item createItemById(int id) {
        if (items.containsKey(id)) {
            Item item = items.get(id);
            // A stackable item is never returned as stored: its STACKABLE count and core id are
            // packed into a stack id with flag 0, and when nothing is stored under that id the
            // recursive call decodes it in the branch for ids of 2000000000 and up.
            if (item.hasParam(CommonItemParam.STACKABLE)) {
                int count = item.getParam(CommonItemParam.STACKABLE);
                int stackId = createStackableItemId(item.getCoreId(), count, 0);
                return createItemById(stackId);
            } else {
                return items.get(id);
            }
        } else if (id >= 1000000000) {
            // Ids from 1000000000 to 1999999999 give a new placeholder item on each call, with no
            // icon, the name "entity" and no params.
            if (id < 2000000000) { // generic entity
                return new Item(id, "", "entity", new HashMap<ItemParam, ItemValue>());
            } else {
                // Decodes createStackableItemId: for core id 12 and stack size 5 the id is
                // 2000120500, whose first six digits 200012 minus 200000 give 12 back.
                int coreId = Integer.parseInt(String.valueOf(id).substring(0, 6)) - 200000;
                Item sourceItem = items.get(coreId);
                if (sourceItem != null) {
                    // The result carries the stack id but the source item's icon, name and params.
                    return new Item(id, sourceItem.getIcon(), sourceItem.getName(), sourceItem.getParams());
                }
            }
        }
        return unknownItem;
    }

    /**
     * Linear scan over all items; returns a new list, which is empty when no item has the param.
     */
    public ArrayList<Item> getItems(ItemParam param) {
        ArrayList<Item> result = new ArrayList<Item>();
        for (Item item : items.values()) {
            if (item.hasParam(param)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * HashMap.values() is a live view, so later addItem and removeItem calls show through it.
     */
    public Collection<Item> getItems() {
        return items.values();
    }

    public void addItem(String rawItemDescription) {
        Item item = parseLine(rawItemDescription);
        items.put(item.getId(), item);
    }

    public String getItemDefinition(int id) {
        return itemDefinitions.get(id);
    }

    public void removeItem(int itemId) {
        items.remove(itemId);
        itemDefinitions.remove(itemId);
    }

    /**
     * Puts coreId at the ten-thousands and above, stackSize at the hundreds and flag at the units,
     * offset by 2000000000; decoding needs stackSize and flag each below 100 and the sum within
     * int range, which holds for coreId up to 14747.
     */
    public int createStackableItemId(int coreId, int stackSize, int flag) {
        return coreId * 10000 + 2000000000 + stackSize * 100 + flag;
    }
}
