/*
 * Defines the message objects passed over the game's network connection. Each is a static nested
 * class whose public fields hold the payload. Beside them sits packetTypes, one ordered array that
 * lists those classes together with the value and container types their fields use. Every packet
 * class can be built with no arguments, which leaves its fields at their defaults or initializers,
 * and most also have a constructor that assigns each field from its arguments, keeping list and
 * map references as given rather than copying them. A few constructors derive values instead:
 * PacketEffect packs three numbers into one long, PacketBackpackSize and PacketBackpackCapacity
 * clamp free space at zero, PacketOutfit joins strings with '$', PacketItemAction narrows an int
 * to a byte, and PacketPlayersList creates its companion collections.
 */
package com.fenrivo.mmo.common.network;

import com.fenrivo.mmo.common.CraftedItem;
import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.Sentence;
import com.fenrivo.mmo.common.SkillLevel;
import com.fenrivo.mmo.common.WeaponType;
import com.fenrivo.mmo.common.items.ItemPriceCount;
import com.fenrivo.mmo.common.tiles.BigTile;
import com.fenrivo.mmo.common.tiles.Tile;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts only as a holder with no instance state: its content is the static packetTypes array and
 * the nested static classes, each of which can be created without an MMONetwork instance.
 */
public class MMONetwork {
    /**
     * Public and not final, so any code can reassign the array or overwrite its entries; the
     * static block below fills it once, when MMONetwork is first initialized.
     */
    public static Class[] packetTypes;
    static {
        // The array mixes packet classes with the types their fields carry: ArrayList and HashMap
        // for the collection fields; V2d, Direction, WeaponType, Sentence, GameColor,
        // ServerAddress, CraftedItem, SkillLevel, Tile, BigTile and ItemPriceCount for nested
        // values; and float[] for the values of PacketPlayersList.colors. Inserting or removing an
        // entry shifts the index of every entry after it, while appending at the end leaves
        // existing indices unchanged, which matters to any code that relies on positions in this
        // array.
        packetTypes = new Class[] { ArrayList.class, V2d.class, Direction.class, WeaponType.class, Sentence.class,
                ServerAddress.class, PacketRequestInfo.class, PacketInformations.class, PacketLoginPacket.class,
                GameColor.class, PacketMoveHero.class, PacketEntityLight.class, PacketAttackHero.class,
                PacketPointLight.class, PacketOpenTextInput.class, PacketServerSettings.class, PacketDropItems.class, PacketEffect.class,
                PacketEditMode.class, PacketActiveElements.class, PacketEditEntity.class, PacketCheckItem.class,
                PacketItemValid.class, PacketPlayerAttributes.class, PacketConversation.class, PacketConversationFinished.class,
                PacketLogged.class, PacketChangeMap.class, PacketChatMsg.class, PacketCommand.class, PacketSetAnimationFrequency.class,
                PacketNotification.class, PacketStopCastingSpell.class, PacketWait.class, PacketChangedMana.class,
                PacketChangedMaxMana.class, PacketAddToolboxItem.class, PacketRemoveToolboxItem.class,
                PacketAuthorizationFailed.class, PacketBackpackSize.class, PacketClickedMapPoint.class,
                PacketProtocolVersion.class, PacketShowOnTheMap.class, PacketFriends.class, PacketPlayerItems.class,
                PacketQuestLog.class, PacketClanCreate.class, PacketClanMemberRankChange.class, PacketClanBuild.class,
                PacketTranslate.class, PacketUseSkill.class, PacketAvailableSkills.class, PacketSkillsReady.class,
                PacketConversationCancelled.class, PacketChatMsgColored.class, HashMap.class,
                CraftedItem.class, PacketCraftList.class, NotUsed4.class, PacketClanBuildingItems.class,
                PacketCheckValidBuildPosition.class, NotUsed7.class, PacketFollowerCommand.class, PacketClanGold.class,
                PacketClanFullName.class, PacketClanMembers.class, PacketCurrentWeapon.class, PacketAvailableSkins.class,
                PacketBackpackCapacity.class, PacketNewClanBuildingInfo.class, PacketClanAllies.class, PacketAddLevelPoints.class,
                SkillLevel.class, PacketSkillsLevels.class, PacketGetSkills.class, PacketCreateEntityV3.class,
                PacketEntitySetTargetV3.class, PacketMoveEntityV2.class, PacketStopEntityV2.class, PacketAttackEntityV2.class,
                PacketRemoveEntityV2.class, PacketDeathEntityV2.class, PacketChangeLifeV2.class,
                PacketChestEnterV2.class, PacketQuestReadyV2.class, NotUsed3.class,
                PacketClanNameV2.class, PacketUnSelectPVPV2.class, PacketChangeEntitySpeedV2.class,
                PacketCastingSpellV2.class, PacketLevelChangeV2.class, PacketStartWorkingV2.class,
                PacketGetInfoV2.class, PacketQuestLevelV2.class, PacketSpecialCharactersEntityV2.class,
                PacketFollowerCommandV2.class, PacketClanBuildingUpgradeV2.class, PacketOpenCraftV2.class, NotUsed6.class,
                PacketPlayerStats.class, PacketGetPlayerStats.class, PacketMessageNotification.class, PacketClearGravepack.class,
                Tile.class, PacketUpdateTails.class, PacketOutfit.class, PacketSecondWeapon.class,
                PacketSwapWeapon.class, PacketCurrentAmmo.class, PacketRefreshBackpackItemsV2.class,
                PacketClanGoldAddV2.class, PacketValidBuildPositionV2.class, PacketChangeTextureV3.class, PacketGetContextMenu.class,
                PacketContextMenu.class, PacketBuildingInfoV4.class, PacketPlayerParameters.class, PacketRefreshBackpackItemsV3.class,
                PacketEnterShopV3.class, PacketWorld.class, PacketScavengeItem.class, PacketBackpackItemsV3.class, PacketUpdatePlayerLife.class,
                PacketPerkCooldown.class, PacketClientSettings.class, PacketPerks.class, PacketLearnPerk.class, PacketShowStateIcon.class,
                PacketEnablePerk.class, PacketLifeParameters.class, PacketContexPoint.class, PacketCraftItemV2.class, PacketPlaySoundFile.class,
                PacketCloudedMaps.class, PacketGameOver.class, PacketMultiTrade.class, PacketMultiTradeOffer.class,
                PacketMultiTradeAccept.class, PacketAFKCheck.class, PacketAFKAnswer.class, PacketUpdateGround.class,
                PacketStartCastSpell.class, PacketEndCastSpell.class, PacketItemAction.class, PacketQuestPoint.class,
                PacketEntityInfoV2.class, PacketLabelColorV3.class, BigTile.class, PacketUpdateBigTiles.class,
                PacketAvailableBuildings.class, PacketBuildingInfoV5.class, PacketRefreshShopItems.class,
                ItemPriceCount.class, PacketManageShop.class, PacketHouseGold.class, PacketEntityDefinition.class,
                PacketItemDefinition.class, PacketCreateList.class, PacketShadows.class, float[].class,
                PacketPlayersList.class, PacketPlayerItemsAndInfo.class };
    }

    /**
     * Carries a single int request code; no value is checked or interpreted in this class.
     */
    public static class PacketRequestInfo {
        public int requestType;

        /**
         * Leaves requestType at 0, so an instance built this way cannot be told apart from one
         * built with the explicit code 0.
         */
        public PacketRequestInfo() {
        }

        public PacketRequestInfo(int requestType) {
            this.requestType = requestType;
        }
    }

    /**
     * Wraps one free text string, which is null when built with no arguments.
     */
    public static class PacketInformations {
        public String txt;

        public PacketInformations() {
        }

        public PacketInformations(String txt) {
            this.txt = txt;
        }
    }

    /**
     * Pairs an identifier with a password, both plain Strings.
     */
    public static class PacketLoginPacket {
        public String id;
        public String pass;

        public PacketLoginPacket() {
        }

        /**
         * Takes id first, then pass; both are String, so swapping the arguments compiles and
         * silently exchanges the values.
         */
        public PacketLoginPacket(String id, String pass) {
            this.id = id;
            this.pass = pass;
        }
    }

    /**
     * Holds a single Direction reference, left null by the no-argument constructor.
     */
    public static class PacketMoveHero {
        public Direction direction;

        public PacketMoveHero() {
        }

        public PacketMoveHero(Direction direction) {
            this.direction = direction;
        }
    }

    /**
     * Describes a light attached to an entity, found by its uniqueId, with a reach and a colour;
     * PacketPointLight below carries the same distance and color but is anchored to a fixed V2d
     * position instead.
     */
    public static class PacketEntityLight {
        public int uniqueId;
        public float distance;
        public GameColor color;

        public PacketEntityLight() {
        }

        public PacketEntityLight(int uniqueId, float distance, GameColor color) {
            this.uniqueId = uniqueId;
            this.distance = distance;
            this.color = color;
        }
    }

    public static class PacketAttackHero {
    }

    /**
     * Same shape as PacketEntityLight, except the light is placed at a V2d position rather than
     * attached to an entity.
     */
    public static class PacketPointLight {
        public V2d position;
        public float distance;
        public GameColor color;

        public PacketPointLight() {
        }

        public PacketPointLight(V2d position, float distance, GameColor color) {
            this.position = position;
            this.distance = distance;
            this.color = color;
        }
    }

    /**
     * Carries the text to prefill; null when built with no arguments.
     */
    public static class PacketOpenTextInput {
        public String initialText;

        public PacketOpenTextInput() {
        }

        public PacketOpenTextInput(String initialText) {
            this.initialText = initialText;
        }
    }

    /**
     * Carries all settings as one String; any structure inside it is not parsed here.
     */
    public static class PacketServerSettings {
        public String settings;

        public PacketServerSettings() {
        }

        public PacketServerSettings(String settings) {
            this.settings = settings;
        }
    }

    /**
     * The field initializer gives an empty list, so a no-argument instance never has a null items
     * field; the one-argument constructor replaces it with whatever it is given, null included,
     * and shares that list with the caller.
     */
    public static class PacketDropItems {
        public ArrayList<Integer> items = new ArrayList<>();

        public PacketDropItems() {
        }

        public PacketDropItems(ArrayList<Integer> items) {
            this.items = items;
        }
    }

    /**
     * Carries one or more effect codes packed into a single long, plus start and end points, each
     * a V2d, and a repeat count.
     */
    public static class PacketEffect {
        public long effects;
        public V2d startPositionOrEntity;
        public V2d endPositionOrEntity;
        public int repeat;

        public PacketEffect() {

        }

        /**
         * Builds the packed value from three parts: high 1, mid 2 and low 3 give (1 << 32) | (2 <<
         * 16) | 3 = 4294967296 + 131072 + 3 = 4295098371.
         */
        public PacketEffect(long effectsHigh, long effectsMid, long effectsLow, V2d startPositionOrEntity, V2d endPositionOrEntity,
                int repeat) {
            // Shift binds tighter than OR, so each part is shifted before combining; nothing masks
            // the parts, so a mid of 65536 or more, or a low of 65536 or more, spreads into the
            // bits of the part above and is ORed with it.
            this.effects = effectsHigh << 32 | effectsMid << 16 | effectsLow;
            this.startPositionOrEntity = startPositionOrEntity;
            this.endPositionOrEntity = endPositionOrEntity;
            this.repeat = repeat;
        }

        /**
         * Stores an already packed value untouched; with the same effects number, this and the
         * three-part constructor give the same field.
         */
        public PacketEffect(long effects, V2d startPositionOrEntity, V2d endPositionOrEntity, int repeat) {
            this.effects = effects;
            this.startPositionOrEntity = startPositionOrEntity;
            this.endPositionOrEntity = endPositionOrEntity;
            this.repeat = repeat;
        }
    }

    /**
     * Maps String keys to lists of Integer; the map and its lists are kept by reference, so later
     * changes by the caller show in the packet.
     */
    public static class PacketEditMode {
        public HashMap<String, ArrayList<Integer>> unitTypes;

        public PacketEditMode() {
        }

        public PacketEditMode(HashMap<String, ArrayList<Integer>> unitTypes) {
            this.unitTypes = unitTypes;
        }
    }

    /**
     * Holds two independent String lists; nothing here links their sizes or contents.
     */
    public static class PacketActiveElements {
        public ArrayList<String> activeElements;
        public ArrayList<String> spawns;

        public PacketActiveElements() {
        }

        public PacketActiveElements(ArrayList<String> activeElements, ArrayList<String> spawns) {
            this.activeElements = activeElements;
            this.spawns = spawns;
        }
    }

    /**
     * Targets an entity by uniqueId and carries a V2d size and a free-form String parameter.
     */
    public static class PacketEditEntity {
        public int uniqueId;
        public V2d size;
        public String param;

        public PacketEditEntity() {
        }

        public PacketEditEntity(int uniqueId, V2d size, String param) {
            this.uniqueId = uniqueId;
            this.size = size;
            this.param = param;
        }
    }

    /**
     * Carries only an item id; PacketItemValid below carries the same itemId field together with a
     * list of results.
     */
    public static class PacketCheckItem {
        public int itemId;

        public PacketCheckItem() {
        }

        public PacketCheckItem(int itemId) {
            this.itemId = itemId;
        }
    }

    public static class PacketItemValid {
        public int itemId;
        /**
         * Boxed Boolean elements, so a list entry may be null as well as true or false.
         */
        public ArrayList<Boolean> valid;

        public PacketItemValid() {
        }

        public PacketItemValid(int itemId, ArrayList<Boolean> valid) {
            this.itemId = itemId;
            this.valid = valid;
        }
    }

    /**
     * A list of Integer values whose positions carry the meaning; no size is enforced here.
     */
    public static class PacketPlayerAttributes {
        public ArrayList<Integer> attributes;

        public PacketPlayerAttributes() {
        }

        public PacketPlayerAttributes(ArrayList<Integer> attributes) {
            this.attributes = attributes;
        }
    }

    /**
     * An ordered list of Sentence objects, kept by reference.
     */
    public static class PacketConversation {
        public ArrayList<Sentence> sentences;

        public PacketConversation() {
        }

        public PacketConversation(ArrayList<Sentence> sentences) {
            this.sentences = sentences;
        }
    }

    public static class PacketConversationFinished {
    }

    /**
     * Carries only a map name; null when built with no arguments.
     */
    public static class PacketLogged {
        public String mapName;

        public PacketLogged() {
        }

        public PacketLogged(String mapName) {
            this.mapName = mapName;
        }
    }

    /**
     * Combines a ServerAddress with a map name; either may be null when built with no arguments.
     */
    public static class PacketChangeMap {
        public ServerAddress serverAddress;
        public String mapName;

        public PacketChangeMap() {
        }

        public PacketChangeMap(ServerAddress serverAddress, String mapName) {
            this.serverAddress = serverAddress;
            this.mapName = mapName;
        }
    }

    /**
     * Has two String fields and two constructors that set different subsets of them.
     */
    public static class PacketChatMsg {
        public String msg;
        public String id;

        public PacketChatMsg() {
        }

        /**
         * Leaves id null, so code reading id must allow for it being absent.
         */
        public PacketChatMsg(String msg) {
            this.msg = msg;
        }
        
        /**
         * Takes id first even though msg is declared first; both are String, so a swapped call
         * compiles and exchanges the values.
         */
        public PacketChatMsg(String id, String msg) {
            this.id = id;
            this.msg = msg;
        }
    }

    public static class PacketCommand {
        public String cmd;

        public PacketCommand() {
        }

        public PacketCommand(String cmd) {
            this.cmd = cmd;
        }
    }

    /**
     * Two int fields, entity first; swapping the arguments compiles without complaint.
     */
    public static class PacketSetAnimationFrequency {
        public int uniqueId;
        public int frequency;

        public PacketSetAnimationFrequency() {
        }

        public PacketSetAnimationFrequency(int uniqueId, int frequency) {
            this.uniqueId = uniqueId;
            this.frequency = frequency;
        }
    }

    public static class PacketNotification {
        public String notification;

        public PacketNotification() {
        }

        public PacketNotification(String notification) {
            this.notification = notification;
        }
    }

    public static class PacketStopCastingSpell {
        public int uniqueId;

        public PacketStopCastingSpell() {
        }

        public PacketStopCastingSpell(int uniqueId) {
            this.uniqueId = uniqueId;
        }
    }

    /**
     * Pairs a message with an int time; the unit of time is not fixed here.
     */
    public static class PacketWait {
        public String message;
        public int time;

        public PacketWait() {
        }

        public PacketWait(String message, int time) {
            this.message = message;
            this.time = time;
        }
    }

    /**
     * Carries only the current mana; the maximum travels separately in PacketChangedMaxMana.
     */
    public static class PacketChangedMana {
        public int mana;

        public PacketChangedMana() {
        }

        public PacketChangedMana(int mana) {
            this.mana = mana;
        }
    }

    public static class PacketChangedMaxMana {
        public int maxMana;

        public PacketChangedMaxMana() {
        }

        public PacketChangedMaxMana(int maxMana) {
            this.maxMana = maxMana;
        }
    }

    /**
     * Add and remove below share the same shape, a single itemId; only the class type tells them
     * apart.
     */
    public static class PacketAddToolboxItem {
        public int itemId;

        public PacketAddToolboxItem() {
        }

        public PacketAddToolboxItem(int itemId) {
            this.itemId = itemId;
        }
    }

    public static class PacketRemoveToolboxItem {
        public int itemId;

        public PacketRemoveToolboxItem() {
        }

        public PacketRemoveToolboxItem(int itemId) {
            this.itemId = itemId;
        }
    }

    /**
     * Carries no fields; receiving an instance of this type is the whole message.
     */
    public static class PacketAuthorizationFailed {
    }

    /**
     * Carries a free-space count that the argument constructor never lets go below zero.
     */
    public static class PacketBackpackSize {
        public int freeSpace;

        public PacketBackpackSize() {
        }

        public PacketBackpackSize(int freeSpace) {
            // Clamps negatives to zero: -3 becomes 0 and 5 stays 5. Only this constructor clamps;
            // the no-argument constructor leaves 0, and a direct write to the public field can
            // still store a negative value.
            this.freeSpace = Math.max(freeSpace, 0);
        }
    }

    /**
     * Holds a single V2d map point, null by default.
     */
    public static class PacketClickedMapPoint {
        public V2d mapPoint;

        public PacketClickedMapPoint() {
        }

        public PacketClickedMapPoint(V2d mapPoint) {
            this.mapPoint = mapPoint;
        }
    }

    /**
     * Holds a single int version number; no comparison or check happens in this class.
     */
    public static class PacketProtocolVersion {
        public int version;

        public PacketProtocolVersion() {
        }

        public PacketProtocolVersion(int version) {
            this.version = version;
        }
    }

    /**
     * Constructor arguments follow the field order: label, mapName, position, type.
     */
    public static class PacketShowOnTheMap {
        public String label;
        public String mapName;
        public V2d position;
        public int type;

        public PacketShowOnTheMap() {
        }

        public PacketShowOnTheMap(String label, String mapName, V2d position, int type) {
            this.label = label;
            this.mapName = mapName;
            this.position = position;
            this.type = type;
        }
    }

    /**
     * A list of names, kept by reference.
     */
    public static class PacketFriends {
        public ArrayList<String> friends;

        public PacketFriends() {
        }

        public PacketFriends(ArrayList<String> friends) {
            this.friends = friends;
        }
    }

    public static class PacketPlayerItems {
        public ArrayList<Integer> items;

        public PacketPlayerItems() {
        }

        public PacketPlayerItems(ArrayList<Integer> items) {
            this.items = items;
        }
    }

    /**
     * The whole quest log is one String rather than a structured list.
     */
    public static class PacketQuestLog {
        public String questLog;

        public PacketQuestLog() {
        }

        public PacketQuestLog(String questLog) {
            this.questLog = questLog;
        }
    }

    /**
     * Two String names, short first; swapping them compiles and exchanges the values.
     */
    public static class PacketClanCreate {
        public String shortName;
        public String fullName;

        public PacketClanCreate() {
        }

        public PacketClanCreate(String shortName, String fullName) {
            this.shortName = shortName;
            this.fullName = fullName;
        }
    }

    /**
     * Names a member by String and gives the new rank as an int.
     */
    public static class PacketClanMemberRankChange {
        public String member;
        public int rank;

        public PacketClanMemberRankChange() {
        }

        public PacketClanMemberRankChange(String member, int rank) {
            this.member = member;
            this.rank = rank;
        }
    }

    /**
     * A building id with a V2d position; PacketCheckValidBuildPosition below has exactly the same
     * fields.
     */
    public static class PacketClanBuild {
        public int buildingId;
        public V2d position;

        public PacketClanBuild() {
        }

        public PacketClanBuild(int buildingId, V2d position) {
            this.buildingId = buildingId;
            this.position = position;
        }
    }

    /**
     * type and id are adjacent ints and name and description adjacent Strings, so swapping within
     * either pair compiles silently.
     */
    public static class PacketTranslate {
        public int type;
        public int id;
        public String name;
        public String description;

        public PacketTranslate() {
        }

        public PacketTranslate(int type, int id, String name, String description) {
            this.type = type;
            this.id = id;
            this.name = name;
            this.description = description;
        }
    }

    public static class PacketUseSkill {
        public int skillId;

        public PacketUseSkill() {
        }

        public PacketUseSkill(int skillId) {
            this.skillId = skillId;
        }
    }

    /**
     * A list of Integer ids, kept by reference.
     */
    public static class PacketAvailableSkills {
        public ArrayList<Integer> availableSkills;

        public PacketAvailableSkills() {
        }

        public PacketAvailableSkills(ArrayList<Integer> availableSkills) {
            this.availableSkills = availableSkills;
        }
    }

    /**
     * Carries no fields; its type alone is the message.
     */
    public static class PacketSkillsReady {
    }

    /**
     * Carries no fields; its type alone is the message.
     */
    public static class PacketConversationCancelled {
    }

    /**
     * Like PacketChatMsg but with an int color added.
     */
    public static class PacketChatMsgColored {
        public String msg;
        public String id;
        public int color;

        public PacketChatMsgColored() {
        }

        /**
         * Leaves id null and color at 0.
         */
        public PacketChatMsgColored(String msg) {
            this.msg = msg;
        }

        /**
         * Order is id, msg, color, which differs from the declared order msg, id, color.
         */
        public PacketChatMsgColored(String id, String msg, int color) {
            this.id = id;
            this.msg = msg;
            this.color = color;
        }
    }

    /**
     * backpackItems starts as an empty list but craftedItems starts null, so a no-argument
     * instance has one empty list and one null.
     */
    public static class PacketCraftList {
        public ArrayList<Integer> backpackItems = new ArrayList<>();
        public ArrayList<CraftedItem> craftedItems;

        public PacketCraftList() {
        }

        /**
         * Takes craftedItems first and backpackItems second, the reverse of the field
         * declarations; the element types differ, so a swapped call fails to compile.
         */
        public PacketCraftList(ArrayList<CraftedItem> craftedItems, ArrayList<Integer> backpackItems) {
            this.craftedItems = craftedItems;
            this.backpackItems = backpackItems;
        }
    }

    public static class NotUsed4 {
    }

    /**
     * Two Integer lists and a storage limit; nothing here checks the list sizes against
     * buildingMaxStorage.
     */
    public static class PacketClanBuildingItems {
        public ArrayList<Integer> items;
        public ArrayList<Integer> backpackItems;
        public int buildingMaxStorage;

        public PacketClanBuildingItems() {
        }

        public PacketClanBuildingItems(ArrayList<Integer> items, ArrayList<Integer> backpackItems, int buildingMaxStorage) {
            this.items = items;
            this.backpackItems = backpackItems;
            this.buildingMaxStorage = buildingMaxStorage;
        }
    }

    /**
     * Same fields as PacketClanBuild; only the class type tells them apart.
     */
    public static class PacketCheckValidBuildPosition {
        public int buildingId;
        public V2d position;

        public PacketCheckValidBuildPosition() {
        }

        public PacketCheckValidBuildPosition(int buildingId, V2d position) {
            this.buildingId = buildingId;
            this.position = position;
        }
    }

    public static class NotUsed7 {
    }

    /**
     * A target position plus an int command; PacketFollowerCommandV2 below pairs the command with
     * a uniqueId instead of a position.
     */
    public static class PacketFollowerCommand {
        public V2d position;
        public int command;

        public PacketFollowerCommand() {
        }

        public PacketFollowerCommand(V2d position, int command) {
            this.position = position;
            this.command = command;
        }
    }
    
    /**
     * gold is a long, so amounts beyond the int range fit.
     */
    public static class PacketClanGold {
        public String clanName;
        public long gold;

        public PacketClanGold() {
        }

        public PacketClanGold(String clanName, long gold) {
            this.clanName = clanName;
            this.gold = gold;
        }
    }

    public static class PacketClanFullName {
        public String clanName;
        public String fullName;

        public PacketClanFullName() {
        }

        public PacketClanFullName(String clanName, String fullName) {
            this.clanName = clanName;
            this.fullName = fullName;
        }
    }

    /**
     * members and ranks are separate lists; nothing here checks that they have the same length.
     */
    public static class PacketClanMembers {
        public String clanName;
        public ArrayList<String> members;
        public ArrayList<Integer> ranks;

        public PacketClanMembers() {
        }

        public PacketClanMembers(String clanName, ArrayList<String> members, ArrayList<Integer> ranks) {
            this.clanName = clanName;
            this.members = members;
            this.ranks = ranks;
        }
    }

    /**
     * One int weapon id, 0 by default.
     */
    public static class PacketCurrentWeapon {
        public int weaponId;

        public PacketCurrentWeapon() {
        }

        public PacketCurrentWeapon(int weaponId) {
            this.weaponId = weaponId;
        }
    }

    public static class PacketAvailableSkins {
        public ArrayList<Integer> skinIds;

        public PacketAvailableSkins() {
        }

        public PacketAvailableSkins(ArrayList<Integer> skinIds) {
            this.skinIds = skinIds;
        }
    }

    /**
     * Holds both the total capacity and the free space.
     */
    public static class PacketBackpackCapacity {
        public int capacity;
        public int freeSpace;

        public PacketBackpackCapacity() {

        }

        public PacketBackpackCapacity(int capacity, int freeSpace) {
            this.capacity = capacity;
            // Clamps only freeSpace: (10, -2) stores capacity 10 and freeSpace 0. capacity is
            // stored unchanged even if negative, and nothing compares freeSpace with capacity.
            this.freeSpace = Math.max(freeSpace, 0);
        }
    }

    /**
     * One int id, 0 by default.
     */
    public static class PacketNewClanBuildingInfo {
        public int id;

        public PacketNewClanBuildingInfo() {
        }

        public PacketNewClanBuildingInfo(int id) {
            this.id = id;
        }
    }

    /**
     * A list of names, kept by reference.
     */
    public static class PacketClanAllies {
        public ArrayList<String> allies;

        public PacketClanAllies() {
        }

        public PacketClanAllies(ArrayList<String> allies) {
            this.allies = allies;
        }
    }

    /**
     * Two ints, type then points; swapping them compiles silently.
     */
    public static class PacketAddLevelPoints {
        public int type;
        public int points;

        public PacketAddLevelPoints() {
        }

        public PacketAddLevelPoints(int type, int points) {
            this.type = type;
            this.points = points;
        }
    }

    /**
     * Two maps keyed by Integer, kept by reference; nothing here requires their key sets to match.
     */
    public static class PacketSkillsLevels {
        public HashMap<Integer, SkillLevel> skills;
        public HashMap<Integer, Integer> nextLevelXp;

        public PacketSkillsLevels() {
        }

        public PacketSkillsLevels(HashMap<Integer, SkillLevel> skills, HashMap<Integer, Integer> nextLevelXp) {
            this.skills = skills;
            this.nextLevelXp = nextLevelXp;
        }
    }

    /**
     * Carries no fields; its type alone is the message.
     */
    public static class PacketGetSkills {
    }

    /**
     * Describes a new entity: a definition id, its kind, where it stands, its life and speed, a
     * label, and the uniqueId that later entity packets use to refer to it.
     */
    public static class PacketCreateEntityV3 {
        /**
         * Boxed Integer, unlike the int fields, so it can be null; the no-argument constructor
         * leaves it null while the int fields start at 0.
         */
        public Integer entityId;
        public V2d position;
        public int life;
        public int speed;
        public String label;
        public int type;
        public int uniqueId;

        public PacketCreateEntityV3() {

        }

        /**
         * Argument order (entityId, type, position, life, speed, label, uniqueId) differs from the
         * field order; type, life, speed and uniqueId are all int, so misplacing any of them
         * compiles.
         */
        public PacketCreateEntityV3(Integer entityId, int type, V2d position, int life, int speed, String label, int uniqueId) {
            this.entityId = entityId;
            this.position = position;
            this.life = life;
            this.speed = speed;
            this.label = label;
            this.type = type;
            this.uniqueId = uniqueId;
        }
    }

    /**
     * Three ints in the order uniqueId, targetUniqueId, missileType; a misordered call compiles
     * and stores the values in the wrong fields.
     */
    public static class PacketEntitySetTargetV3 {
        public int uniqueId;
        public int targetUniqueId;
        public int missileType;

        public PacketEntitySetTargetV3() {

        }

        public PacketEntitySetTargetV3(int uniqueId, int targetUniqueId, int missileType) {
            this.uniqueId = uniqueId;
            this.targetUniqueId = targetUniqueId;
            this.missileType = missileType;
        }
    }

    /**
     * Like the other entity packets below, it names its entity by a uniqueId int and adds only
     * what it needs, here a V2d position.
     */
    public static class PacketMoveEntityV2 {
        public int uniqueId;
        public V2d position;

        public PacketMoveEntityV2() {
        }

        public PacketMoveEntityV2(int uniqueId, V2d position) {
            this.uniqueId = uniqueId;
            this.position = position;
        }
    }

    /**
     * Only the entity's uniqueId; the type itself says what happens to it.
     */
    public static class PacketStopEntityV2 {
        public int uniqueId;

        public PacketStopEntityV2() {
        }

        public PacketStopEntityV2(int uniqueId) {
            this.uniqueId = uniqueId;
        }
    }

    /**
     * Pairs the entity's uniqueId with a Direction, which is null by default.
     */
    public static class PacketAttackEntityV2 {
        public int uniqueId;
        public Direction direction;

        public PacketAttackEntityV2() {
        }

        public PacketAttackEntityV2(int uniqueId, Direction direction) {
            this.uniqueId = uniqueId;
            this.direction = direction;
        }
    }

    /**
     * Same single uniqueId shape as PacketDeathEntityV2 below; only the class type separates
     * removal from death.
     */
    public static class PacketRemoveEntityV2 {
        public int uniqueId;

        public PacketRemoveEntityV2() {
        }

        public PacketRemoveEntityV2(int uniqueId) {
            this.uniqueId = uniqueId;
        }
    }

    public static class PacketDeathEntityV2 {
        public int uniqueId;

        public PacketDeathEntityV2() {
        }

        public PacketDeathEntityV2(int uniqueId) {
            this.uniqueId = uniqueId;
        }
    }

    /**
     * Two ints, uniqueId then life; swapping them compiles silently.
     */
    public static class PacketChangeLifeV2 {
        public int uniqueId;
        public int life;

        public PacketChangeLifeV2() {
        }

        public PacketChangeLifeV2(int uniqueId, int life) {
            this.uniqueId = uniqueId;
            this.life = life;
        }
    }

    /**
     * The chest's uniqueId with a list of Integer entries, kept by reference.
     */
    public static class PacketChestEnterV2 {
        public int uniqueId;
        public ArrayList<Integer> items;

        public PacketChestEnterV2() {
        }
        
        public PacketChestEnterV2(int uniqueId, ArrayList<Integer> items) {
            this.uniqueId = uniqueId;
            this.items = items;
        }
    }

    /**
     * uniqueId plus a boolean flag, which is false by default.
     */
    public static class PacketQuestReadyV2 {
        public int uniqueId;
        public boolean ready;

        public PacketQuestReadyV2() {
        }
        
        public PacketQuestReadyV2(int uniqueId, boolean ready) {
            this.uniqueId = uniqueId;
            this.ready = ready;
        }
    }

    public static class NotUsed3 {
    }

    /**
     * Declares name before uniqueId.
     */
    public static class PacketClanNameV2 {
        public String name;
        public int uniqueId;

        public PacketClanNameV2() {
        }
        
        /**
         * Takes uniqueId before name, the reverse of the field order; the types differ, so a
         * swapped call fails to compile.
         */
        public PacketClanNameV2(int uniqueId, String name) {
            this.name = name;
            this.uniqueId = uniqueId;
        }
    }

    public static class PacketUnSelectPVPV2 {
        public int uniqueId;

        public PacketUnSelectPVPV2() {
        }
        
        public PacketUnSelectPVPV2(int uniqueId) {
            this.uniqueId = uniqueId;
        }
    }

    /**
     * Two ints, uniqueId then speed.
     */
    public static class PacketChangeEntitySpeedV2 {
        public int uniqueId;
        public int speed;

        public PacketChangeEntitySpeedV2() {
        }
        
        public PacketChangeEntitySpeedV2(int uniqueId, int speed) {
            this.uniqueId = uniqueId;
            this.speed = speed;
        }
    }

    public static class PacketCastingSpellV2 {
        public int uniqueId;

        public PacketCastingSpellV2() {
        }
        
        public PacketCastingSpellV2(int uniqueId) {
            this.uniqueId = uniqueId;
        }
    }

    /**
     * Two ints, uniqueId then level.
     */
    public static class PacketLevelChangeV2 {
        public int uniqueId;
        public int level;

        public PacketLevelChangeV2() {
        }
        
        public PacketLevelChangeV2(int uniqueId, int level) {
            this.uniqueId = uniqueId;
            this.level = level;
        }
    }

    /**
     * An entity, an int work kind and a Direction, in that order in both fields and constructor.
     */
    public static class PacketStartWorkingV2 {
        public int uniqueId;
        public int workType;
        public Direction direction;

        public PacketStartWorkingV2() {
        }
        
        public PacketStartWorkingV2(int uniqueId, int workType, Direction direction) {
            this.uniqueId = uniqueId;
            this.workType = workType;
            this.direction = direction;
        }
    }

    public static class PacketGetInfoV2 {
        public int uniqueId;

        public PacketGetInfoV2() {
        }
        
        public PacketGetInfoV2(int uniqueId) {
            this.uniqueId = uniqueId;
        }
    }

    public static class PacketQuestLevelV2 {
        public int uniqueId;

        public PacketQuestLevelV2() {
        }
        
        public PacketQuestLevelV2(int uniqueId) {
            this.uniqueId = uniqueId;
        }
    }

    /**
     * Attaches a String of special characters to an entity by uniqueId.
     */
    public static class PacketSpecialCharactersEntityV2 {
        public int uniqueId;
        public String specialCharacters;

        public PacketSpecialCharactersEntityV2() {
        }
        
        public PacketSpecialCharactersEntityV2(int uniqueId, String specialCharacters) {
            this.uniqueId = uniqueId;
            this.specialCharacters = specialCharacters;
        }
    }

    /**
     * Two ints, uniqueId then command.
     */
    public static class PacketFollowerCommandV2 {
        public int uniqueId;
        public int command;

        public PacketFollowerCommandV2() {
        }
        
        public PacketFollowerCommandV2(int uniqueId, int command) {
            this.uniqueId = uniqueId;
            this.command = command;
        }
    }

    public static class PacketClanBuildingUpgradeV2 {
        public int uniqueId;

        public PacketClanBuildingUpgradeV2() {
        }
        
        public PacketClanBuildingUpgradeV2(int uniqueId) {
            this.uniqueId = uniqueId;
        }
    }

    public static class PacketOpenCraftV2 {
        public int uniqueId;

        public PacketOpenCraftV2() {
        }
        
        public PacketOpenCraftV2(int uniqueId) {
            this.uniqueId = uniqueId;
        }
    }

    public static class NotUsed6 {
    }

    /**
     * A list of Integer stats whose positions carry the meaning.
     */
    public static class PacketPlayerStats {
        public ArrayList<Integer> stats;

        public PacketPlayerStats() {
        }

        public PacketPlayerStats(ArrayList<Integer> stats) {
            this.stats = stats;
        }
    }

    /**
     * Names the player by String id, null by default.
     */
    public static class PacketGetPlayerStats {
        public String id;

        public PacketGetPlayerStats() {
        }

        public PacketGetPlayerStats(String id) {
            this.id = id;
        }
    }

    /**
     * One int count, 0 by default.
     */
    public static class PacketMessageNotification {
        public int count;

        public PacketMessageNotification() {
        }

        public PacketMessageNotification(int count) {
            this.count = count;
        }
    }

    /**
     * Carries no fields; its type alone is the message.
     */
    public static class PacketClearGravepack {
    }

    /**
     * tiles starts as an empty list, while bigTilePosition starts null.
     */
    public static class PacketUpdateTails {
        public ArrayList<Tile> tiles = new ArrayList<>();
        public V2d bigTilePosition;

        public PacketUpdateTails() {
        }

        /**
         * Takes the position first, then the tile list, the reverse of the field declarations.
         */
        public PacketUpdateTails(V2d bigTilePosition, ArrayList<Tile> tiles) {
            this.bigTilePosition = bigTilePosition;
            this.tiles = tiles;
        }
    }

    /**
     * Holds the outfit as one '$'-separated String rather than a list.
     */
    public static class PacketOutfit {
        public int uniqueId;
        public String outfit;

        public PacketOutfit() {
        }

        /**
         * Joins the list entries with '$': ["a", "b", "c"] gives "a$b$c", a one-entry list gives
         * that entry alone, and an empty list gives null rather than an empty string. A null list
         * throws NullPointerException at the loop.
         */
        public PacketOutfit(int uniqueId, ArrayList<String> list) {
            this.uniqueId = uniqueId;
            StringBuilder builder = new StringBuilder();
            for (String s : list) {
                // Tests the builder's length rather than whether this is the first entry, so a
                // leading empty string adds nothing and the next entry goes in without a '$': ["",
                // "b"] gives "b", ["", ""] gives null, and ["a", ""] gives "a$".
                if (builder.length() == 0) {
                    builder.append(s);
                } else {
                    builder.append("$").append(s);
                }
            }
            // Turns an empty result into null, so this constructor never stores an empty string.
            outfit = (builder.length() > 0) ? builder.toString() : null;
        }

        /**
         * Stores an already joined string as it is, with no splitting or '$' check; an empty
         * string passed here stays empty.
         */
        public PacketOutfit(int uniqueId, String outfit) {
            this.uniqueId = uniqueId;
            this.outfit = outfit;
        }
    }

    public static class PacketSecondWeapon {
        public int weaponId;

        public PacketSecondWeapon() {
        }

        public PacketSecondWeapon(int weaponId) {
            this.weaponId = weaponId;
        }

    }

    /**
     * Carries no fields; its type alone is the message.
     */
    public static class PacketSwapWeapon {
    }

    /**
     * One int count, 0 by default.
     */
    public static class PacketCurrentAmmo {
        public int count;

        public PacketCurrentAmmo() {
        }

        public PacketCurrentAmmo(int count) {
            this.count = count;
        }
    }

    /**
     * items starts as an empty list and is replaced by the constructor argument, which is kept by
     * reference.
     */
    public static class PacketRefreshBackpackItemsV2 {
        public ArrayList<Integer> items = new ArrayList<>();
        public long gold;

        public PacketRefreshBackpackItemsV2() {
        }

        public PacketRefreshBackpackItemsV2(ArrayList<Integer> items, long gold) {
            this.items = items;
            this.gold = gold;
        }
    }
    
    /**
     * A single long amount of gold.
     */
    public static class PacketClanGoldAddV2 {
        public long gold;

        public PacketClanGoldAddV2() {

        }

        public PacketClanGoldAddV2(long gold) {
            this.gold = gold;
        }
    }

    /**
     * A boolean result with two V2d values; both V2d fields are null and valid is false by
     * default.
     */
    public static class PacketValidBuildPositionV2 {
        public boolean valid;
        public V2d adjustedPos;
        public V2d size;

        public PacketValidBuildPositionV2() {
        }

        public PacketValidBuildPositionV2(boolean valid, V2d adjustedPos, V2d size) {
            this.valid = valid;
            this.adjustedPos = adjustedPos;
            this.size = size;
        }

    }

    public static class PacketChangeTextureV3 {
        public int uniqueId;
        public int textureNumber;

        public PacketChangeTextureV3() {
        }

        public PacketChangeTextureV3(int uniqueId, int textureNumber) {
            this.uniqueId = uniqueId;
            this.textureNumber = textureNumber;
        }
    }

    /**
     * Asks by uniqueId; PacketContextMenu below carries the same uniqueId together with a list of
     * entries.
     */
    public static class PacketGetContextMenu {
        public int uniqueId;

        public PacketGetContextMenu() {
        }

        public PacketGetContextMenu(int uniqueId) {
            this.uniqueId = uniqueId;
        }
    }

    /**
     * menu starts as an empty list; the constructor takes uniqueId first although menu is declared
     * first.
     */
    public static class PacketContextMenu {
        public ArrayList<Integer> menu = new ArrayList<>();
        public int uniqueId;

        public PacketContextMenu() {
        }

        public PacketContextMenu(int uniqueId, ArrayList<Integer> menu) {
            this.uniqueId = uniqueId;
            this.menu = menu;
        }
    }

    /**
     * id and uniqueId are adjacent ints, and params and materials are adjacent Integer lists, so
     * swapping within either pair compiles silently.
     */
    public static class PacketBuildingInfoV4 {
        public int id;
        public int uniqueId;
        public ArrayList<Integer> params;
        public ArrayList<Integer> materials;
        public boolean upgrade;

        public PacketBuildingInfoV4() {
        }

        public PacketBuildingInfoV4(int id, int uniqueId, ArrayList<Integer> params, ArrayList<Integer> materials, boolean upgrade) {
            this.id = id;
            this.uniqueId = uniqueId;
            this.params = params;
            this.materials = materials;
            this.upgrade = upgrade;
        }
    }

    /**
     * A list of Integer parameters, kept by reference.
     */
    public static class PacketPlayerParameters {
        public ArrayList<Integer> parameters;

        public PacketPlayerParameters() {
        }

        public PacketPlayerParameters(ArrayList<Integer> parameters) {
            this.parameters = parameters;
        }
    }

    /**
     * items starts empty but prices starts null; nothing here ties the lengths of the two lists
     * together.
     */
    public static class PacketRefreshBackpackItemsV3 {
        public ArrayList<Integer> items = new ArrayList<>();
        public long gold;
        public ArrayList<Integer> prices;

        public PacketRefreshBackpackItemsV3() {
        }

        public PacketRefreshBackpackItemsV3(ArrayList<Integer> items, long gold, ArrayList<Integer> prices) {
            this.items = items;
            this.gold = gold;
            this.prices = prices;
        }
    }

    /**
     * Four Integer lists of the same type; the constructor takes them in the order backpackItems,
     * shopItems, backpackPrices, shopPrices, with gold and backpackSpace between the first two,
     * and any swap among the lists compiles.
     */
    public static class PacketEnterShopV3 {
        public ArrayList<Integer> backpackItems;
        public long gold;
        public int backpackSpace;
        public ArrayList<Integer> shopItems;
        public ArrayList<Integer> backpackPrices;
        public ArrayList<Integer> shopPrices;

        public PacketEnterShopV3() {
        }

        public PacketEnterShopV3(ArrayList<Integer> backpackItems, long gold, int backpackSpace, ArrayList<Integer> shopItems,
                ArrayList<Integer> backpackPrices, ArrayList<Integer> shopPrices) {
            this.backpackItems = backpackItems;
            this.gold = gold;
            this.backpackSpace = backpackSpace;
            this.shopItems = shopItems;
            this.backpackPrices = backpackPrices;
            this.shopPrices = shopPrices;
        }

    }

    /**
     * An int index with a V2d position.
     */
    public static class PacketWorld {
        public int idx;
        public V2d position;

        public PacketWorld() {
        }

        public PacketWorld(int idx, V2d position) {
            this.idx = idx;
            this.position = position;
        }
    }

    /**
     * One int item id, 0 by default.
     */
    public static class PacketScavengeItem {
        public int itemId;

        public PacketScavengeItem() {
        }

        public PacketScavengeItem(int itemId) {
            this.itemId = itemId;
        }
    }

    /**
     * items and unitItems start as empty lists, while weaponType and attributes start null.
     */
    public static class PacketBackpackItemsV3 {
        public ArrayList<Integer> items = new ArrayList<>();
        public ArrayList<Integer> unitItems = new ArrayList<>();
        public long gold;
        public int level;
        public int xp;
        public int xpLevel;
        public int life;
        public int maxLife;
        public WeaponType weaponType;
        public ArrayList<Integer> attributes;
        public int levelPoints;

        public PacketBackpackItemsV3() {
        }

        /**
         * Argument order differs from the field order: weaponType comes after level, followed by
         * life, maxLife, xp, xpLevel, levelPoints and attributes. Six of the parameters are int,
         * so passing xp where life belongs compiles without complaint.
         */
        public PacketBackpackItemsV3(ArrayList<Integer> items, ArrayList<Integer> unitItems, long gold, int level, WeaponType weaponType,
                int life, int maxLife, int xp, int xpLevel, int levelPoints, ArrayList<Integer> attributes) {
            this.items = items;
            this.unitItems = unitItems;
            this.gold = gold;
            this.level = level;
            this.xp = xp;
            this.xpLevel = xpLevel;
            this.life = life;
            this.maxLife = maxLife;
            this.weaponType = weaponType;
            this.attributes = attributes;
            this.levelPoints = levelPoints;
        }
    }

    /**
     * Only the life value, as one int.
     */
    public static class PacketUpdatePlayerLife {
        public int life;

        public PacketUpdatePlayerLife() {
        }

        public PacketUpdatePlayerLife(int life) {
            this.life = life;
        }
    }

    /**
     * Two ints, perkId then time.
     */
    public static class PacketPerkCooldown {
        public int perkId;
        public int time;

        public PacketPerkCooldown() {
        }

        public PacketPerkCooldown(int perkId, int time) {
            this.perkId = perkId;
            this.time = time;
        }
    }

    /**
     * A list of Integer settings whose positions carry the meaning.
     */
    public static class PacketClientSettings {
        public ArrayList<Integer> settings;

        public PacketClientSettings() {

        }

        public PacketClientSettings(ArrayList<Integer> settings) {
            this.settings = settings;
        }
    }

    /**
     * The perk lists and points in the order perks, perkPoints, enabledPerks; nothing here checks
     * that the enabled ids appear in perks.
     */
    public static class PacketPerks {
        public ArrayList<Integer> perks;
        public int perkPoints;
        public ArrayList<Integer> enabledPerks;

        public PacketPerks() {
        }

        public PacketPerks(ArrayList<Integer> perks, int perkPoints, ArrayList<Integer> enabledPerks) {
            this.perks = perks;
            this.perkPoints = perkPoints;
            this.enabledPerks = enabledPerks;
        }
    }

    public static class PacketLearnPerk {
        public int perkId;

        public PacketLearnPerk() {
        }

        public PacketLearnPerk(int perkId) {
            this.perkId = perkId;
        }
    }

    /**
     * Three ints in the order uniqueId, iconId, showTime; a misordered call compiles silently.
     */
    public static class PacketShowStateIcon {
        public int uniqueId;
        public int iconId;
        public int showTime;

        public PacketShowStateIcon() {
        }

        public PacketShowStateIcon(int uniqueId, int iconId, int showTime) {
            this.uniqueId = uniqueId;
            this.iconId = iconId;
            this.showTime = showTime;
        }
    }

    public static class PacketEnablePerk {
        public int perkId;

        public PacketEnablePerk() {
        }

        public PacketEnablePerk(int perkId) {
            this.perkId = perkId;
        }
    }

    /**
     * A list of Integer values, kept by reference.
     */
    public static class PacketLifeParameters {
        public ArrayList<Integer> values;

        public PacketLifeParameters() {

        }

        public PacketLifeParameters(ArrayList<Integer> values) {
            this.values = values;
        }
    }

    /**
     * menu starts as an empty list; the constructor takes the position first, then the menu.
     */
    public static class PacketContexPoint {
        public ArrayList<Integer> menu = new ArrayList<>();
        public V2d position;

        public PacketContexPoint() {
        }

        public PacketContexPoint(V2d position, ArrayList<Integer> menu) {
            this.position = position;
            this.menu = menu;
        }
    }

    /**
     * Two ints, itemId then variant.
     */
    public static class PacketCraftItemV2 {
        public int itemId;
        public int variant;

        public PacketCraftItemV2() {

        }

        public PacketCraftItemV2(int itemId, int variant) {
            this.itemId = itemId;
            this.variant = variant;
        }
    }

    /**
     * A sound name as a String, null by default.
     */
    public static class PacketPlaySoundFile {
        public String soundName;

        public PacketPlaySoundFile() {

        }

        public PacketPlaySoundFile(String soundName) {
            this.soundName = soundName;
        }
    }

    /**
     * A list of map names, kept by reference.
     */
    public static class PacketCloudedMaps {
        public ArrayList<String> maps;

        public PacketCloudedMaps() {

        }

        public PacketCloudedMaps(ArrayList<String> maps) {
            this.maps = maps;
        }
    }

    /**
     * stats and players start as empty lists while win starts null; the constructor takes win
     * first, then stats, then players.
     */
    public static class PacketGameOver {
        public ArrayList<Integer> stats = new ArrayList<>();
        public ArrayList<String> players = new ArrayList<>();
        public String win;

        public PacketGameOver() {

        }

        public PacketGameOver(String win, ArrayList<Integer> stats, ArrayList<String> players) {
            this.win = win;
            this.stats = stats;
            this.players = players;
        }
    }

    /**
     * Three item lists, each paired with a long gold amount; all three lists are Integer lists and
     * all three amounts are long, so swapping any two compiles.
     */
    public static class PacketMultiTrade {
        public String player;
        public ArrayList<Integer> playerItems;
        public long playerGold;
        public ArrayList<Integer> ourItems;
        public long ourGold;
        public ArrayList<Integer> backpackItems;
        public long backpackGold;

        public PacketMultiTrade() {

        }

        public PacketMultiTrade(String player, ArrayList<Integer> playerItems, long playerGold, ArrayList<Integer> ourItems, long ourGold,
                ArrayList<Integer> backpackItems, long backpackGold) {
            this.player = player;
            this.playerItems = playerItems;
            this.playerGold = playerGold;
            this.ourItems = ourItems;
            this.ourGold = ourGold;
            this.backpackItems = backpackItems;
            this.backpackGold = backpackGold;
        }
    }

    /**
     * Unlike the trade packets with lists, items here is a single String.
     */
    public static class PacketMultiTradeOffer {
        public String player;
        public String items;
        public long gold;

        public PacketMultiTradeOffer() {

        }

        public PacketMultiTradeOffer(String player, String items, long gold) {
            this.player = player;
            this.items = items;
            this.gold = gold;
        }
    }

    /**
     * A player name with a boolean accept flag, which is false by default.
     */
    public static class PacketMultiTradeAccept {
        public String player;
        public boolean accept;

        public PacketMultiTradeAccept() {

        }

        public PacketMultiTradeAccept(String player, boolean accept) {
            this.player = player;
            this.accept = accept;
        }
    }

    /**
     * Carries an int seed; PacketAFKAnswer below has the same single field, and nothing in this
     * file relates the two values.
     */
    public static class PacketAFKCheck {
        public int seed;

        public PacketAFKCheck() {

        }

        public PacketAFKCheck(int seed) {
            this.seed = seed;
        }
    }

    public static class PacketAFKAnswer {
        public int seed;

        public PacketAFKAnswer() {

        }

        public PacketAFKAnswer(int seed) {
            this.seed = seed;
        }
    }

    /**
     * ground is a byte, so it holds values from -128 to 127.
     */
    public static class PacketUpdateGround {
        public V2d bigTilePosition;
        public byte ground;

        public PacketUpdateGround() {

        }

        public PacketUpdateGround(V2d bigTilePosition, byte ground) {
            this.bigTilePosition = bigTilePosition;
            this.ground = ground;
        }
    }

    /**
     * Start and end cast share the same single spellId shape; only the type tells them apart.
     */
    public static class PacketStartCastSpell {
        public int spellId;

        public PacketStartCastSpell() {

        }

        public PacketStartCastSpell(int spellId) {
            this.spellId = spellId;
        }
    }

    public static class PacketEndCastSpell {
        public int spellId;

        public PacketEndCastSpell() {

        }

        public PacketEndCastSpell(int spellId) {
            this.spellId = spellId;
        }
    }

    /**
     * Names an action, an item id, a slot index and a count for one item.
     */
    public static class PacketItemAction {
        /**
         * Declared as byte, so it holds -128 to 127.
         */
        public byte actionId;
        public int itemId;
        public int itemIdx;
        public int count;

        public PacketItemAction() {
        }

        public PacketItemAction(int action, int itemId, int itemIdx, int count) {
            // The cast keeps only the low eight bits: 5 stays 5, 200 becomes -56 and 300 becomes
            // 44, so action codes outside the byte range change value without any error.
            this.actionId = (byte) action;
            this.itemId = itemId;
            this.itemIdx = itemIdx;
            this.count = count;
        }
    }
    
    /**
     * A V2d position with an int icon.
     */
    public static class PacketQuestPoint {
        public V2d position;
        public int icon;

        public PacketQuestPoint() {
        }

        public PacketQuestPoint(V2d position, int icon) {
            this.position = position;
            this.icon = icon;
        }
    }

    /**
     * An int id with three Strings: name, description, category.
     */
    public static class PacketEntityInfoV2 {
        public int id;
        public String name;
        public String description;
        public String category;

        public PacketEntityInfoV2() {
        }

        public PacketEntityInfoV2(int id, String name, String description, String category) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.category = category;
        }
    }
    
    /**
     * Declares color, borderColor, then uniqueId.
     */
    public static class PacketLabelColorV3 {
        public int color;
        public int borderColor;
        public int uniqueId;

        public PacketLabelColorV3() {

        }

        /**
         * Takes uniqueId first although it is declared last; all three are int, so a misordered
         * call compiles and stores the values in the wrong fields.
         */
        public PacketLabelColorV3(int uniqueId, int color, int borderColor) {
            this.color = color;
            this.borderColor = borderColor;
            this.uniqueId = uniqueId;

        }
    }

    /**
     * A list of BigTile values, kept by reference.
     */
    public static class PacketUpdateBigTiles {
        public ArrayList<BigTile> bigTiles;

        public PacketUpdateBigTiles() {
            // Unlike most packets here, the no-argument constructor itself creates an empty list,
            // so bigTiles is non-null after default construction; the other constructor can still
            // set it to null.
            bigTiles = new ArrayList<>();
        }

        public PacketUpdateBigTiles(ArrayList<BigTile> bigTiles) {
            this.bigTiles = bigTiles;
        }
    }

    public static class PacketAvailableBuildings {
        public ArrayList<Integer> buildings;

        public PacketAvailableBuildings() {
        }

        public PacketAvailableBuildings(ArrayList<Integer> buildings) {
            this.buildings = buildings;
        }
    }

    /**
     * materials is a HashMap keyed by Integer here, whereas PacketBuildingInfoV4 carries materials
     * as a list.
     */
    public static class PacketBuildingInfoV5 {
        public String name;
        public String description;
        public ArrayList<Integer> params;
        public HashMap<Integer, Integer> materials;

        public PacketBuildingInfoV5() {
        }

        public PacketBuildingInfoV5(String name, String description, ArrayList<Integer> params, HashMap<Integer, Integer> materials) {
            this.name = name;
            this.description = description;
            this.params = params;
            this.materials = materials;
        }
    }

    /**
     * items starts as an empty list but prices starts null.
     */
    public static class PacketRefreshShopItems {
        public ArrayList<Integer> items = new ArrayList<>();
        public ArrayList<Integer> prices;

        public PacketRefreshShopItems() {
        }

        public PacketRefreshShopItems(ArrayList<Integer> items, ArrayList<Integer> prices) {
            this.items = items;
            this.prices = prices;
        }
    }

    /**
     * Shop state: two Integer lists, a gold amount, free space, and two lists of ItemPriceCount,
     * all stored by reference with no checks.
     */
    public static class PacketManageShop {
        public ArrayList<Integer> availableItems;
        public ArrayList<Integer> storageItems;
        public long gold;
        public int freeSpace;
        public ArrayList<ItemPriceCount> sellItems;
        public ArrayList<ItemPriceCount> buyItems;

        public PacketManageShop() {
        }

        public PacketManageShop(ArrayList<Integer> availableItems, ArrayList<Integer> storageItems, long gold, int freeSpace,
                ArrayList<ItemPriceCount> sellItems, ArrayList<ItemPriceCount> buyItems) {
            this.availableItems = availableItems;
            this.storageItems = storageItems;
            this.gold = gold;
            this.freeSpace = freeSpace;
            this.sellItems = sellItems;
            this.buyItems = buyItems;
        }
    }

    /**
     * A single long gold amount.
     */
    public static class PacketHouseGold {
        public long gold;

        public PacketHouseGold() {

        }

        public PacketHouseGold(long gold) {
            this.gold = gold;
        }
    }

    /**
     * The whole definition travels as one String, which is not parsed here.
     */
    public static class PacketEntityDefinition {
        public String definition;

        public PacketEntityDefinition() {

        }

        public PacketEntityDefinition(String definition) {
            this.definition = definition;
        }
    }

    public static class PacketItemDefinition {
        public String definition;

        public PacketItemDefinition() {

        }

        public PacketItemDefinition(String definition) {
            this.definition = definition;
        }
    }

    /**
     * Three separate lists, ids, positions and uniqueIds, stored as given; nothing checks that
     * their lengths match.
     */
    public static class PacketCreateList {
        public ArrayList<Integer> ids;
        public ArrayList<V2d> positions;
        public ArrayList<Integer> uniqueIds;

        public PacketCreateList() {

        }

        public PacketCreateList(ArrayList<Integer> ids, ArrayList<V2d> positions, ArrayList<Integer> uniqueIds) {
            this.ids = ids;
            this.positions = positions;
            this.uniqueIds = uniqueIds;
        }
    }

    /**
     * A single boolean flag, false by default.
     */
    public static class PacketShadows {
        public boolean enable;

        public PacketShadows() {

        }

        public PacketShadows(boolean enable) {
            this.enable = enable;
        }
    }

    /**
     * Lists players with their status, skin and colour details plus one summary string.
     */
    public static class PacketPlayersList {
        public ArrayList<String> players;
        public ArrayList<String> status;
        public ArrayList<Integer> skins;
        /**
         * Keyed by String with float[] values, which is why float[] appears in packetTypes.
         */
        public HashMap<String, float[]> colors;
        public String ourStats;

        /**
         * Leaves all five fields null, unlike the one-argument constructor.
         */
        public PacketPlayersList() {
        }

        /**
         * Creates status and skins with capacity equal to the player count but no elements, so
         * both start empty and must be filled by the caller. colors starts as an empty map and
         * ourStats as an empty string rather than null. A null players list throws
         * NullPointerException at players.size().
         */
        public PacketPlayersList(ArrayList<String> players) {
            this.players = players;
            status = new ArrayList<>(players.size());
            skins = new ArrayList<>(players.size());
            colors = new HashMap<>();
            ourStats = "";
        }
    }

    /**
     * An Integer list with an info String, both stored by reference.
     */
    public static class PacketPlayerItemsAndInfo {
        public ArrayList<Integer> items;
        public String info;

        public PacketPlayerItemsAndInfo() {

        }

        public PacketPlayerItemsAndInfo(ArrayList<Integer> items, String info) {
            this.items = items;
            this.info = info;
        }
    }

    /**
     * Carries no fields; its type alone is the message.
     */
    public static class PacketOpenBackpack {
    }
}
