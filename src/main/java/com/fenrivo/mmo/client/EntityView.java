package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.event.RemovePlayableEvent;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.layer.IsometricLayer;
import com.fenrivo.mmo.client.view.layer.LayerManager;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.model.modifiers.AnimationModifier;
import com.fenrivo.mmo.client.view.model.modifiers.SpriteModifier;
import com.fenrivo.mmo.client.view.model.modifiers.TimedPositionModifier;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * An entity of the map: a sprite on a tile, with a name label, a life bar and icons drawn over it.
 * Definition lines make one prototype per type (UnitsViewLoader); each entity the server creates is
 * a create() copy of its prototype, placed on a tile and then init'ed.
 * Children (getContainedPlayables) are drawn under the sprite and foreground playables over it,
 * both relative to the sprite position.
 */
public abstract class EntityView extends Playable {
    /**
     * True while some entity shows its context menu; only one menu is shown at a time.
     */
    public static boolean contextMenuShown;
    /**
     * Life comes in steps, like the HUD bars: 0 (dead) to MAX_LIFE (full).
     */
    public static final int MAX_LIFE = 7;
    /**
     * Default walking time for one tile, in ms, until the server sends a speed.
     */
    public static final int DEFAULT_SPEED = 300;
    private static final int LABEL_FONT_SIZE = 14;
    private static final int DEFAULT_FRAME_LENGTH = 100;
    private static final int MANA_BAR_GAP = 6;

    protected TextureInfo textureInfo;
    protected EntityViewParams params;
    protected UnitState state = UnitStateDefinitions.STOP;
    /**
     * Tile position; null until the entity is placed.
     */
    protected V2d position;
    protected ClientWorkType currentWorkType;
    protected String currentAttackSound;
    /**
     * Set while the entity has a target to shoot at: run on every attack instead of a strike.
     */
    protected Runnable runOnAttack;

    private ContextMenuListener contextMenuListener;
    private int id;
    private int uniqueId;
    private String label;
    private String specialCharacters;
    private String clanName;
    private int level;
    private int life = MAX_LIFE;
    private int speed = DEFAULT_SPEED;
    private int textureNumber;
    private int animationFrequency = -1;
    private Direction direction = Direction.S;
    private boolean visible = true;
    private boolean dead;
    private boolean labelHidden;
    private boolean lifeBarHidden;
    private boolean clicked;
    private int labelColor = -1;
    private int labelBorderColor;
    private TextLabel nameLabel;
    private Icon lifeBar;
    private ManaBar manaBar;
    private Icon stateIcon;
    private Icon questIcon;
    private Icon targetIcon;
    private final ArrayList<Playable> foreground = new ArrayList<>();
    private final ArrayList<Button> contextButtons = new ArrayList<>();
    private final HashSet<Integer> effects = new HashSet<>();

    public EntityView(GameContext ctx) {
        super(ctx);
    }

    /**
     * A new, not yet init'ed entity of the same class and type, sharing the params.
     */
    public EntityView create() {
        try {
            EntityView view = getClass().getConstructor(GameContext.class).newInstance(ctx);
            view.id = id;
            view.params = params;
            view.contextMenuListener = contextMenuListener;
            return view;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot copy " + getClass().getName(), e);
        }
    }

    /**
     * Builds the sprite for the current state, the label, the life bar and the decorations of the
     * type. Subclasses call it first.
     */
    public void init(EffectsManager effectsManager) {
        if (params != null) {
            textureNumber = params.textureNumber;
        }
        spriteModel = new SpriteModel(getTextureInfo(state));
        if (position != null) {
            spriteModel.setPosition(toSpritePosition(position));
        }
        if (params != null) {
            if (params.viewSize != null) {
                spriteModel.setRequestedSize(new V2d(params.viewSize));
            } else if (params.scale != 0) {
                spriteModel.scale(params.scale);
            }
            if (params.shadow != null) {
                add(new Icon(ctx, new TextureInfo(TexturePack.getTexture(params.shadow), params.shadowNumber)));
            }
            if (params.iconTexture != null) {
                addForeground(new Icon(ctx, new TextureInfo(TexturePack.getTexture(params.iconTexture), params.iconTextureNumber),
                        new V2d(params.iconTexturePosition)));
            }
            if (params.animation != null) {
                for (String part : params.animation.split("&")) {
                    String[] nameAndPosition = part.split(";");
                    effectsManager.createAnimation(nameAndPosition[0], this,
                            nameAndPosition.length > 1 ? V2d.fromString(nameAndPosition[1]) : new V2d());
                }
            }
        }
        V2d labelPosition = params != null && params.labelPosition != null ? new V2d(params.labelPosition)
                : new V2d(0, topOffset() + (params != null ? params.labelMargin : 0) + LABEL_FONT_SIZE);
        nameLabel = new TextLabel(ctx, new TextInfo(getLabel(), LABEL_FONT_SIZE, labelColor, TextAlign.CENTER), labelPosition);
        if (labelBorderColor != 0) {
            nameLabel.setBorderColor(labelBorderColor);
        }
        lifeBar = new Icon(ctx, new TextureInfo(CommonPack.LIFE), new V2d(0, lifeBarY()));
        updateLifeBar();
        if (params != null && params.pauseTime > 0) {
            animate(true).setPauseTime(params.pauseTime);
        }
    }

    /**
     * The frames of a state. Entities other than units show the "texture:" of their type.
     */
    public TextureInfo getTextureInfo(UnitState state) {
        if (params == null || params.texture == null) {
            return null;
        }
        if (textureInfo == null) {
            textureInfo = new TextureInfo();
        }
        textureInfo.setTexture(TexturePack.getTexture(params.texture, params.colorMatrix), textureNumber);
        return textureInfo;
    }

    /**
     * Only units have spell frames.
     */
    public void castingSpell(boolean castingSpell) {
    }

    public boolean isWoman() {
        return false;
    }

    // Placement and movement

    /**
     * Puts the entity on a tile at once.
     */
    public void setPosition(V2d tilePosition) {
        position = new V2d(tilePosition);
        if (spriteModel != null) {
            spriteModel.setPositionModifier(null);
            spriteModel.setPosition(toSpritePosition(position));
        }
    }

    /**
     * Walks to a tile, taking speed ms per tile, and faces the way it goes.
     */
    public void moveTo(V2d tilePosition) {
        if (position == null || spriteModel == null) {
            setPosition(tilePosition);
            return;
        }
        Direction towards = tilePosition.equals(position) ? direction : Direction.getDirection(position, tilePosition);
        double tiles = Math.hypot(tilePosition.getX() - position.getX(), tilePosition.getY() - position.getY());
        position = new V2d(tilePosition);
        setUnitState(UnitStateDefinitions.WALK, towards);
        V2d to = toSpritePosition(position);
        if (spriteModel.getPosition().toV2d().equals(to)) {
            return;
        }
        spriteModel.setPositionModifier(new TimedPositionModifier(to, Math.max(1, tiles) * speed, this, ctx));
    }

    public void stop() {
        setUnitState(UnitStateDefinitions.STOP, direction);
    }

    public void attack(Direction direction) {
        forceUnitState(UnitStateDefinitions.ATTACK, direction);
        if (runOnAttack != null) {
            runOnAttack.run();
        }
    }

    /**
     * Repeats the work animation until the work type is null.
     */
    public void startWorking(ClientWorkType workType, Direction direction) {
        currentWorkType = workType;
        forceUnitState(workType != null ? UnitStateDefinitions.ATTACK : UnitStateDefinitions.STOP, direction);
    }

    /**
     * Plays the death frames once and keeps the last one. The corpse shows no bars, icons or menu.
     */
    public void die() {
        dead = true;
        life = 0;
        currentWorkType = null;
        runOnAttack = null;
        clearContextMenu();
        targetIcon = null;
        foreground.remove(lifeBar);
        foreground.remove(manaBar);
        foreground.remove(stateIcon);
        foreground.remove(questIcon);
        forceUnitState(UnitStateDefinitions.DEATH, direction);
    }

    private void setUnitState(UnitState unitState, Direction dir) {
        if (state == unitState && (dir == null || dir == Direction.O || dir == direction)) {
            return;
        }
        forceUnitState(unitState, dir);
    }

    /**
     * Shows a state even if the entity is already in it: walking and working loop, an attack plays
     * once and returns to STOP, any other state plays once and keeps its last frame. STOP stands
     * still, unless the type idles with a pause_time.
     */
    protected void forceUnitState(UnitState unitState, Direction dir) {
        state = unitState;
        if (dir != null && dir != Direction.O) {
            direction = dir;
        }
        if (spriteModel == null) {
            return;
        }
        SpriteModifier old = spriteModel.getAnimationModifier();
        if (old instanceof AnimationModifier) {
            ((AnimationModifier) old).setEndAction(null);
        }
        spriteModel.setAnimateModifier(null);
        spriteModel.setTextureNumber(0);
        spriteModel.setTextureInfo(getTextureInfo(unitState));
        if (unitState == UnitStateDefinitions.STOP) {
            if (params != null && params.pauseTime > 0) {
                animate(true).setPauseTime(params.pauseTime);
            }
        } else if (unitState == UnitStateDefinitions.WALK || currentWorkType != null) {
            animate(true);
        } else if (unitState == UnitStateDefinitions.ATTACK) {
            AnimationModifier animationModifier = animate(false);
            HashMap<String, Integer> sounds = params != null ? params.sounds.get("attack") : null;
            if (sounds != null && !sounds.isEmpty() && isNearHero(position)) {
                animationModifier.setSound(sounds, -2);
            }
            animationModifier.setEndAction(() -> {
                // frame 0, or the end of update() would put the last attack frame on the STOP frames
                animationModifier.setFrameNumber(0);
                forceUnitState(UnitStateDefinitions.STOP, direction);
            });
        } else {
            animate(false);
        }
    }

    private AnimationModifier animate(boolean loop) {
        int frameLength = params != null && params.frameLength > 0 ? params.frameLength
                : ClientGS.settings.ANIMATION_FRAME_LENGTH > 0 ? ClientGS.settings.ANIMATION_FRAME_LENGTH : DEFAULT_FRAME_LENGTH;
        AnimationModifier animationModifier = new AnimationModifier(ctx, frameLength, loop);
        if (animationFrequency > 0) {
            animationModifier.updateFrequency(animationFrequency);
        }
        spriteModel.setAnimateModifier(animationModifier);
        return animationModifier;
    }

    /**
     * Shows the current state again, e.g. after the attack sound or the outfit changed.
     */
    public void refreshUnitState() {
        if (spriteModel != null) {
            spriteModel.setTextureInfo(getTextureInfo(state));
        }
    }

    /**
     * The time in ms one animation loop takes, spread over its frames.
     */
    public void setAnimationFrequency(int frequency) {
        animationFrequency = frequency;
        if (spriteModel != null && spriteModel.getAnimationModifier() instanceof AnimationModifier) {
            ((AnimationModifier) spriteModel.getAnimationModifier()).updateFrequency(frequency);
        }
    }

    /**
     * Tile centre in pixels. Centred textures are raised by ENTITY_VCENTER; others stand on the
     * bottom of their tile. texture_position moves the sprite further.
     */
    private V2d toSpritePosition(V2d tilePosition) {
        V2d spritePosition = SpriteModel.toSpriteModelPosition(tilePosition);
        if (params == null || params.centerTexture) {
            spritePosition.add(0, ClientGS.settings.ENTITY_VCENTER);
        } else if (params.viewSize != null) {
            spritePosition.add(0, (params.viewSize.getY() - ClientGS.settings.TILE_SIZE) / 2);
        }
        if (params != null && params.texturePosition != null) {
            spritePosition.add(params.texturePosition);
        }
        return spritePosition;
    }

    /**
     * Height above the sprite centre where the bars and the label start.
     */
    private int topOffset() {
        return params != null && params.viewSize != null ? params.viewSize.getY() / 2 : ClientGS.settings.HP_BAR_VCENTER;
    }

    private int lifeBarY() {
        return topOffset() + (params != null ? params.hpBarMargin : 0);
    }

    private void sortUnits() {
        LayerManager layerManager = ctx.getLayerManager();
        if (layerManager != null && layerManager.getUnitsLayer() instanceof IsometricLayer) {
            ((IsometricLayer) layerManager.getUnitsLayer()).setNeedSorting();
        }
    }

    @Override
    public boolean onEvent(Event event) {
        if (event.getEventType() == GameEvent.MOVE_MODIFIER_FINISHED) {
            // The move ends on the tile exactly, unless a newer move has started meanwhile.
            if (position != null && spriteModel.getPositionModifier() == null) {
                spriteModel.setPosition(toSpritePosition(position));
            }
            sortUnits();
            return true;
        }
        if (event.getEventType() != GameEvent.SINGLE_CLICK || !(event instanceof UIEvent) || spriteModel == null) {
            return false;
        }
        V2d pos = ((UIEvent) event).getPosition();
        if (!contextButtons.isEmpty()) {
            // The buttons sit relative to the sprite.
            UIEvent inner = new UIEvent(event.getEventType(), V2d.sub(pos, spriteModel.getPosition().toV2d()), pos);
            for (int i = contextButtons.size() - 1; i >= 0; i--) {
                if (contextButtons.get(i).onEvent(inner)) {
                    return true;
                }
            }
            clearContextMenu();
        }
        if (contextMenuListener == null || params == null || dead || !isClicked(pos)) {
            return false;
        }
        if (params.showLifeBar == ShowLifeBar.SHOW_AFTER_CLICK && !clicked) {
            clicked = true;
            updateLifeBar();
        }
        // Another entity's menu is open: let the tap go on, so that entity closes it.
        if (contextMenuShown) {
            return false;
        }
        contextMenuListener.getContextMenu(this);
        return true;
    }

    private boolean isClicked(V2d pos) {
        V2d size = params.clickSize != null ? params.clickSize : spriteModel.getRequestedSize();
        float dx = Math.abs(pos.getX() - spriteModel.getPosition().getX());
        float dy = Math.abs(pos.getY() - spriteModel.getPosition().getY());
        return dx < size.getX() / 2f && dy < size.getY() / 2f;
    }

    // Context menu, icons and bars

    /**
     * Shows the commands the server offers for this entity, around it; a chosen one goes to the
     * context menu listener.
     */
    public void showContextMenu(ArrayList<Integer> menu) {
        clearContextMenu();
        if (menu == null || menu.isEmpty() || spriteModel == null || contextMenuListener == null) {
            return;
        }
        V2d size = UIHelper.calculateIconSize(ctx.getGameListener().getVisibleGameWorld());
        double radius = menu.size() == 1 ? 0 : size.getX() * 1.1;
        for (int i = 0; i < menu.size(); i++) {
            int command = menu.get(i);
            // one button goes above the entity, more go round it clockwise from the top
            double angle = 2 * Math.PI * i / menu.size();
            V2d buttonPosition = menu.size() == 1 ? new V2d(0, topOffset() + size.getY() / 2)
                    : new V2d(radius * Math.sin(angle), radius * Math.cos(angle));
            Button button = new Button(ctx, new TextureInfo(CommonPack.CONTEXT_BUTTONS, command), buttonPosition);
            button.setSize(size);
            button.setOnClickListener(() -> {
                clearContextMenu();
                contextMenuListener.execute(this, command);
                return true;
            });
            contextButtons.add(button);
        }
        contextMenuShown = true;
    }

    public void clearContextMenu() {
        if (!contextButtons.isEmpty()) {
            contextButtons.clear();
            contextMenuShown = false;
        }
    }

    public ArrayList<Button> getContextButtons() {
        return contextButtons;
    }

    /**
     * The mark on the entity the hero has chosen as its target.
     */
    public void showTargetIcon(boolean show) {
        targetIcon = show && !dead ? new Icon(ctx, new TextureInfo(CommonPack.BRACKET)) : null;
    }

    public Icon getTargetIcon() {
        return targetIcon;
    }

    /**
     * A state icon (frame of ui_icons) for showTime ms, or until replaced when showTime is 0. A
     * negative icon id removes it.
     */
    public void showStateIcon(int iconId, int showTime) {
        foreground.remove(stateIcon);
        stateIcon = null;
        if (iconId < 0 || dead) {
            return;
        }
        Icon icon = new Icon(ctx, new TextureInfo(CommonPack.UI_ICONS, iconId),
                new V2d(ClientGS.settings.STATE_ICON_HCENTER, ClientGS.settings.STATE_ICON_VCENTER));
        stateIcon = icon;
        addForeground(icon);
        if (showTime > 0) {
            ctx.getTaskExecutor().addTask(event -> {
                if (stateIcon == icon) {
                    foreground.remove(icon);
                    stateIcon = null;
                }
                return true;
            }, new RemovePlayableEvent(icon), showTime);
        }
    }

    /**
     * A frame of quest_icons over the label, or none for a negative frame.
     */
    public void setQuestIcon(int frame) {
        foreground.remove(questIcon);
        questIcon = null;
        if (frame >= 0 && !dead) {
            questIcon = new Icon(ctx, new TextureInfo(CommonPack.QUEST_ICONS, frame),
                    new V2d(0, topOffset() + (params != null ? params.labelMargin : 0) + 3 * LABEL_FONT_SIZE));
            addForeground(questIcon);
        }
    }

    public int getLife() {
        return life;
    }

    public void setLife(int life) {
        this.life = Math.max(0, Math.min(life, MAX_LIFE));
        updateLifeBar();
    }

    public void hideLifeBar() {
        lifeBarHidden = true;
        updateLifeBar();
    }

    public void showLifeBar() {
        lifeBarHidden = false;
        updateLifeBar();
    }

    private void updateLifeBar() {
        if (lifeBar == null) {
            return;
        }
        lifeBar.getSpriteModel().setTextureNumber(life);
        ShowLifeBar rule = params != null ? params.showLifeBar : ShowLifeBar.HIDE;
        boolean show = !lifeBarHidden && !dead && switch (rule) {
            case HIDE -> false;
            case SHOW_NOT_FULL -> life < MAX_LIFE;
            case SHOW_AFTER_CLICK -> clicked;
            case SHOW -> true;
        };
        if (!show) {
            foreground.remove(lifeBar);
        } else if (!foreground.contains(lifeBar)) {
            foreground.add(lifeBar);
        }
    }

    /**
     * A mana bar under the life bar, shown from the first call on.
     */
    public void setMana(int mana, int maxMana) {
        if (spriteModel == null || dead || maxMana <= 0) {
            return;
        }
        if (manaBar == null) {
            manaBar = new ManaBar(ctx, maxMana);
            manaBar.setPosition(new V2d(0, lifeBarY() - MANA_BAR_GAP));
            addForeground(manaBar);
        }
        manaBar.setMaxMana(maxMana);
        manaBar.setMana(mana);
    }

    public void addForeground(Playable playable) {
        foreground.add(playable);
    }

    public ArrayList<Playable> getForegroundPlayables() {
        return foreground;
    }

    public boolean hasEffect(int effectNumber) {
        return effects.contains(effectNumber);
    }

    public void addEffect(int effectNumber) {
        effects.add(effectNumber);
    }

    public void removeEffect(int effectNumber) {
        effects.remove(effectNumber);
    }

    // Label

    /**
     * What the label shows: "[clan] name (level)", each part only when known.
     */
    public String getLabel() {
        String name = label != null && !label.isEmpty() ? label
                : params != null && params.label != null ? params.label.replace("+", " ") : "";
        if (clanName != null && !clanName.isEmpty()) {
            name = "[" + clanName + "] " + name;
        }
        if (level > 0) {
            name = name + " (" + level + ")";
        }
        return name;
    }

    public void setLabel(String label) {
        this.label = label;
        updateLabel();
    }

    public void setClanName(String clanName) {
        this.clanName = clanName;
        updateLabel();
    }

    public void setLevel(int level) {
        this.level = level;
        updateLabel();
    }

    public void setLabelColor(int color, int borderColor) {
        labelColor = color;
        labelBorderColor = borderColor;
        if (nameLabel != null) {
            nameLabel.setColor(color);
            nameLabel.setBorderColor(borderColor);
        }
    }

    private void updateLabel() {
        if (nameLabel != null) {
            // a new TextInfo, so the renderer drops its cached text
            nameLabel.setText(getLabel());
        }
    }

    public TextLabel getNameLabel() {
        return nameLabel;
    }

    public void hideLabel(boolean hide) {
        labelHidden = hide;
    }

    public boolean isLabelVisible() {
        return !labelHidden && !dead && nameLabel != null && !getLabel().isEmpty();
    }

    /**
     * The player name this entity stands for (chat and clan id), empty for other entities.
     */
    public String getUId() {
        return label != null ? label : "";
    }

    /**
     * The name written with all its characters, which the label font may lack; the plain name
     * until the server sends it.
     */
    public String getSpecialCharacters() {
        return specialCharacters != null ? specialCharacters : getUId();
    }

    public void setSpecialCharacters(String specialCharacters) {
        this.specialCharacters = specialCharacters;
    }

    // Plain state

    public void setContextMenuListener(ContextMenuListener contextMenuListener) {
        this.contextMenuListener = contextMenuListener;
    }

    protected boolean isNearHero(V2d position) {
        return position != null && contextMenuListener != null && contextMenuListener.isNearHero(position);
    }

    public void setParams(EntityViewParams params) {
        this.params = params;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The type id of the definition line.
     */
    public int getId() {
        return id;
    }

    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * The server's id of this one entity.
     */
    public int getUniqueId() {
        return uniqueId;
    }

    public V2d getPosition() {
        return position;
    }

    protected Direction getDirection() {
        return direction;
    }

    public void setSpeed(int speed) {
        if (speed > 0) {
            this.speed = speed;
        }
    }

    /**
     * A frame of the type's texture, e.g. an opened door.
     */
    public void setTextureNumber(int textureNumber) {
        this.textureNumber = textureNumber;
        refreshUnitState();
    }

    public void setCurrentAttackSound(String currentAttackSound) {
        this.currentAttackSound = currentAttackSound;
    }

    public void setRunOnAttack(Runnable runOnAttack) {
        this.runOnAttack = runOnAttack;
    }

    public String getAnimation() {
        return params != null ? params.animation : null;
    }

    public V2d getCenter() {
        return params != null ? params.center : null;
    }

    public String getSpec() {
        return params != null ? params.spec : null;
    }

    public String getAtlasName() {
        return params != null ? params.atlasName : null;
    }

    public boolean isDisplayedOnMiniMap() {
        return params != null && params.displayOnMiniMap;
    }

    public V2d getViewSize() {
        if (params != null && params.viewSize != null) {
            return params.viewSize;
        }
        return spriteModel != null ? spriteModel.getRequestedSize() : ConstantV2d.V0;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
