/*
 * Holds client-wide static state: preference keys and defaults, the ordered list of item
 * parameters used for parsing, and values loaded at startup. init must run before other code reads
 * settings. It reads the build version, loads settings.json into settings, registers each
 * displayed parameter with the dynamic item param, sets the game type, prepares the files manager,
 * bumps a run counter, picks the server and may store a language. updateCurrentServer can run
 * again later to resolve address and ports from the stored server preference. getSerialization
 * builds a Kryo serializer for a given class list.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.items.DynamicItemParam;
import com.fenrivo.mmo.common.items.ItemParam;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.IOUtil;
import com.fenrivo.mmo.common.util.L;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryonet.KryoSerialization;
import com.esotericsoftware.kryonet.Serialization;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class ClientGS {
    /**
     * Null until init parses settings.json; updateCurrentServer and the later steps of init
     * dereference it.
     */
    public static ClientSettings settings;

    public static final String SETTINGS_FILE = "settings.json";
    public static final String MAP_DIRECTORY = "maps";
    public static final String MAP_SUFFIX = ".tileset";

    public static final boolean LIGHTS = true;
    public static final boolean EDIT_UI = false;
    public static final int PROTOCOL_VERSION = 148;

    public static final String DEFAULT_EFFECTS = "1.0";
    public static final String DEFAULT_TAP_TO_MOVE = "true";
    public static final String DEFAULT_SHOW_FPS = "false";
    public static final String DEFAULT_MIRROR_UI = "false";
    public static final String DEFAULT_AUTO_TRANSLATIONS = "true";
    public static final String DEFAULT_SMALL_CHAT_FONT = "false";
    public static final String DEFAULT_SHOW_HP_OVER_HERO = "false";
    public static final String DEFAULT_ZOOM_BUTTONS = "true";

    public static final String PREFERENCE_EFFECTS = "effects";
    public static final String PREFERENCE_TAP_TO_MOVE = "tap_to_move";
    public static final String PREFERENCE_SHOW_FPS = "show_fps";
    public static final String PREFERENCE_MIRROR_UI = "mirror_ui";
    public static final String PREFERENCE_AUTO_TRANSLATIONS = "auto_translations";
    public static final String PREFERENCE_SMALL_CHAT_FONT = "small_chat_font";
    public static final String PREFERENCE_SHOW_HP_OVER_HERO = "show_hp_over_hero";
    public static final String PREFERENCE_LANGUAGE = "language";
    public static final String PREFERENCE_SERVER = "server";
    public static final String PREFERENCE_ZOOM_BUTTONS = "zoom_buttons";
    public static final String PREFERENCE_ICON_SIZE = "icon_size";

    public static final String UID = "uid";
    public static final String PASSWORD = "password";
    public static final String LOGIN = "login";

    public static final String RUN_COUNTER = "run_counter";
    public static final String NOT_ENOUGH_MONEY = "NOT_ENOUGH_MONEY";
    public static final String BACKPACK_IS_FULL = "BACKPACK_IS_FULL";
    public static final String STORAGE_IS_FULL = "STORAGE_IS_FULL";

    public static final String EDITOR_VIEWPORT_SIZE = "editor_viewport_size";

    public static final String PLAYER_RECOMMENDATION = "player_recommendation";
    public static final String LOW_FPS = "low_fps";

    public static final String MESSAGING_TOKEN = "messaging_token";
    public static final String ZOOM_TIP_DISPLAYED = "ZOOM_TIP_DISPLAYED";
    public static final String ZOOM_TIP_TEXT = "ZOOM_TIP_TEXT";

    public static final int NOTIFICATION_SHORT_TIME = 0;
    public static final int NOTIFICATION_LONG_TIME = 1;

    /**
     * ClientItemManager.parseLine tries these in list order and keeps the first param whose
     * fromString matches a name, so the fixed CommonItemParam entries take precedence over the
     * dynamic one added last.
     */
    public final static ArrayList<ItemParam> itemParams = new ArrayList<ItemParam>();
    public static boolean SCREENSHOTS = false;
    /**
     * This field and the two ports below are written only by updateCurrentServer.
     */
    public static String SERVER_ADDRESS;
    public static int SERVER_PORT;
    public static int PURCHASE_PORT;
    public static boolean MAP_SCREENSHOT = false;
    public static String VERSION;
    public static Market MARKET = Market.OFFICIAL;

    public static enum Market {
        OFFICIAL, HUAWEI, AMAZON
    }

    /**
     * init fills this from settings.DISPLAYED_PARAMS, and it is the same instance placed in
     * itemParams, so what init adds to it is seen through that list.
     */
    private final static DynamicItemParam dynamicItemParam = new DynamicItemParam();


    static {
        itemParams.add(CommonItemParam.DISPLAY_VALUE);
        itemParams.add(CommonItemParam.LEVEL);
        itemParams.add(CommonItemParam.BONUS);
        itemParams.add(CommonItemParam.DAMAGE_TYPE);
        itemParams.add(dynamicItemParam);
    }

    public static void init(FilesManager filesManager) {
        BufferedReader reader = null;
        try {
            // Only the first line of version.txt is kept; on any failure the error is logged and
            // VERSION keeps its earlier value, null on a first call.
            reader = new BufferedReader(new InputStreamReader(filesManager.openAssetsInputStream("version.txt")));
            VERSION = reader.readLine();
        } catch (Exception e) {
            L.error("Error loading version", e);
        } finally {
            IOUtil.closeQuietly(reader);
        }

        ObjectMapper om = new ObjectMapper();
        // Keys in settings.json with no matching ClientSettings field are ignored instead of
        // failing the whole load.
        om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            settings = om.readValue(new InputStreamReader(filesManager.openAssetsInputStream(SETTINGS_FILE), "UTF-8"), ClientSettings.class);
        } catch (Exception ex) {
            L.error("Error loading settings", ex);
        }
        for (String key : settings.DISPLAYED_PARAMS.keySet()) {
            DisplayedParam displayedParam = settings.DISPLAYED_PARAMS.get(key);
            dynamicItemParam.add(key, displayedParam.type);
        }
        // GAME_TYPE must exactly match a GAME constant name; Enum.valueOf throws
        // IllegalArgumentException otherwise, and nothing here catches it.
        GS.gameType = GAME.valueOf(settings.GAME_TYPE);
        // Runs before every readSetting and saveSetting call below.
        filesManager.init(settings.GAME_PACKAGE);

        // The stored count is a decimal string; with none stored, the default "0" makes the first
        // run save "1".
        int i = Integer.parseInt(filesManager.readSetting(RUN_COUNTER, "0"));
        i++;
        filesManager.saveSetting(RUN_COUNTER, String.valueOf(i));

        updateCurrentServer(filesManager);

        String storedLanguage = filesManager.readSetting(PREFERENCE_LANGUAGE, "");
        ArrayList<String> availableLanguages = new ArrayList<String>();
        // Only the text before the first ';' of each entry is used as a language code, e.g.
        // "pt_BR;Portugues" yields "pt_BR".
        for (String l : settings.SUPPORTED_LANGUAGES) {
            String[] s = l.split(";");
            availableLanguages.add(s[0]);
        }

        // no valid language stored yet: pick the first supported one matching the device locale
        if (storedLanguage.isEmpty() || !availableLanguages.contains(storedLanguage)) {
            // Both the bare language (such as "pt") and the full locale string (such as "pt_BR")
            // are compared, so supported entries may use either form; if none match, nothing is
            // saved.
            final String phoneLanguage = Locale.getDefault().getLanguage();
            final String phoneLocale = Locale.getDefault().toString();
            for (String lng : availableLanguages) {
                if (phoneLanguage.equals(lng) || phoneLocale.equals(lng)) {
                    filesManager.saveSetting(PREFERENCE_LANGUAGE, lng);
                    break;
                }
            }
        }

    }

    /**
     * SERVERS values have the form "host:port:purchasePort", e.g. "host:7000:7001" gives
     * SERVER_PORT 7000 and PURCHASE_PORT 7001. A stored server name that SERVERS no longer lists,
     * or none, falls back to DEFAULT_SERVER.
     */
    public static void updateCurrentServer(FilesManager filesManager) {
        String server = filesManager.readSetting(PREFERENCE_SERVER, ClientGS.settings.DEFAULT_SERVER);
        // getOrDefault falls back only when the stored name is not a key; a value with fewer than
        // three colon-separated parts throws ArrayIndexOutOfBoundsException.
        String[] ipPort = ClientGS.settings.SERVERS.getOrDefault(server, ClientGS.settings.SERVERS.get(ClientGS.settings.DEFAULT_SERVER)).split(":");
        SERVER_ADDRESS = ipPort[0];
        // The fields are assigned one at a time, so a non-numeric port throws
        // NumberFormatException after SERVER_ADDRESS has already changed.
        SERVER_PORT = Integer.parseInt(ipPort[1]);
        PURCHASE_PORT = Integer.parseInt(ipPort[2]);
    }

    /**
     * Registers the classes in array order; Kryo gives each class an ID by registration order, so
     * both ends of a connection need the same list in the same order.
     */
    public static Serialization getSerialization(Class[] classes) {
        KryoSerialization kryoSerialization = new KryoSerialization();
        Kryo kryo = kryoSerialization.getKryo();
        for (Class c : classes) {
            kryo.register(c);
        }
        return kryoSerialization;
    }
}
