/*
 * Plain holder whose public fields Jackson fills by exact name from settings.json in
 * ClientGS.init; keys with no field are ignored, and fields missing from the file keep Java
 * defaults of null, 0 or false.
 */
package com.fenrivo.mmo.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ClientSettings {
    /**
     * Each entry starts with a language code before the first ';', and that is the only part init
     * reads.
     */
    public ArrayList<String> SUPPORTED_LANGUAGES;
    public boolean ANTIALIASING;
    /**
     * Passed to FilesManager.init before any setting is read or saved.
     */
    public String GAME_PACKAGE;
    /**
     * Must equal a GAME constant name, since init passes it to GAME.valueOf.
     */
    public String GAME_TYPE;
    public int CLICK_VIBRATE_TIME;
    public int DEFAULT_FONT_COLOR;
    public int TILE_SIZE;
    public int BIG_TILE_SIZE;
    public int ENTITY_VCENTER;
    public String ALL_CHARACTERS;
    public String LABEL_CHARACTERS;
    public int BACKPACK_CAPACITY;
    public int TEXT_INPUT_MAX_LENGTH;
    public int ANIMATION_FRAME_LENGTH;
    public HashMap<String, String> HEROES;
    public HashMap<String, String> GAMES_ADVERT;
    public HashMap<String, String> SHARE_URL;
    public HashMap<String, Integer> BUILDINGS_ICONS;
    public int DEFAULT_VIEWPORT_SIZE;
    public int MIN_VIEWPORT_SIZE;
    public String GAME_RULES;
    public int STATE_ICON_HCENTER;
    public int STATE_ICON_VCENTER;
    public String DISCORD_URL;
    public String FACEBOOK_URL;
    public String TWITTER_URL;
    public String INSTAGRAM_URL;
    public String VK_URL;
    public String PRIVACY_POLICY;
    public String FORUM_URL;
    public String CREDITS_URL;
    public HashMap<Integer, ArrayList<String>> CONTEXT_MENU_COMMANDS;
    public int TRADE_CONFIRMATION_TIME;
    public int CORPSE_DISPLAY_TIME;
    public int DROP_ITEM_TIME;
    public int MINIMUM_LEVEL_FOR_CLAN_CREATE;
    public ArrayList<ClientWorkType> WORK_TYPES;
    public String CONFIG_URL;
    public ArrayList<ArrayList<String>> SOUNDTRACKS;
    public String MIN_VERSION;
    public ArrayList<ClientClanRank> CLAN_RANKS;
    public ArrayList<String> EDITOR_FILL;
    public boolean USE_UDP;
    public boolean EMAIL_ON_REGISTRATION;
    public int CRAFTING_CATEGORIES;
    public int HP_BAR_VCENTER;
    /**
     * init registers each key and its type with the dynamic item param.
     */
    public HashMap<String, DisplayedParam> DISPLAYED_PARAMS;
    /**
     * A linked map, so servers keep their file order; each value is read as
     * host:port:purchasePort.
     */
    public LinkedHashMap<String, String> SERVERS;
    public HashMap<Integer, ArrayList<Integer>> PURCHASABLE_SUB_ITEMS;
    public ArrayList<String> ATTRIBUTES_NAMES;
    public ArrayList<String> PERK_CATEGORIES;
    public int SERIALIZATION_VERSION;
    public String ANALYTICS_KEY;
    public String ANALYTICS_SKEY;
    /**
     * Key of the SERVERS entry used when the stored server preference is absent or not listed.
     */
    public String DEFAULT_SERVER;
    public String DEFAULT_FONT;
    public String FALLBACK_FONT;
    public String DEFAULT_BOLD_FONT;
    public String LABEL_FONT;
}
