/*
 * Builds entity views from space-separated definition lines: an id, a class name, a spec, then
 * option tokens. parseLine creates the view class by reflection through its GameContext
 * constructor, lets loadLine turn the remaining tokens into an EntityViewParams, and stores the
 * view in the caller's map under its id. When the class cannot be created, a
 * NotImplementedEntityView takes its place, with no listener or params set.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.entities.NotImplementedEntityView;
import com.fenrivo.mmo.client.entities.Unit;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

class UnitsViewLoader {

    public static void parseLine(HashMap<Integer, EntityView> mapEntityViews, String line, GameContext ctx, ContextMenuListener contextMenuListener) {
        // Tokens are split on single spaces, which is why spaces inside values are written as "+"
        // and turned back later.
        final String[] args = line.split(" ");
        EntityView view = null;
        // Catches a missing class-name token, an unknown class, a missing GameContext constructor
        // or a class that is not an EntityView. Each of these only prints the trace and leads to
        // the fallback view.
        try {
            String className = args[1];
            // A bare name resolves in the entities package: "Unit" becomes
            // com.fenrivo.mmo.client.entities.Unit.
            if (!className.contains(".")) {
                className = "com.fenrivo.mmo.client.entities." + className;
            }
            Class<?> classDefinition = Class.forName(className);
            Constructor<?> viewConstructor = classDefinition.getConstructor(GameContext.class);
            view = (EntityView) viewConstructor.newInstance(ctx);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (view == null) {
            view = new NotImplementedEntityView(ctx);
        } else {
            view.setContextMenuListener(contextMenuListener);
            loadLine(view, args);
        }

        // The id is parsed after the view is built. A non-numeric id throws out of parseLine, and
        // nothing is stored.
        final int id = Integer.parseInt(args[0]);

        view.setId(id);
        // A repeated id replaces the earlier view in the map.
        mapEntityViews.put(id, view);
    }

    private static void loadLine(EntityView view, String[] args) {
        // With fewer than three tokens, setParams is never called and the view keeps whatever
        // params it started with.
        if (args.length >= 3) {
            EntityViewParams params = new EntityViewParams();

            args[2] = args[2].replace("+", " ");
            // "&" separates the spec from composition parts: "body&helm&sword" gives spec "body"
            // and composition [helm, sword]. Copying the subList gives an independent, growable
            // list.
            if (args[2].contains("&")) {
                final String[] split = args[2].split("&");
                params.spec = split[0];
                params.composition = new ArrayList<>(Arrays.asList(split).subList(1, split.length));
            } else {
                params.spec = args[2];
            }
            if (args.length >= 4) {
                // Options start at token index 3. Each option is parsed inside its own try, so a
                // malformed option is skipped with a printed trace and the later ones still apply.
                for (int i = 0; i < args.length - 3; i++) {
                    final String arg = args[i + 3];
                    try {
                        // A token with no colon is treated as a bare flag, and only "woman" is
                        // recognised.
                        final String[] param = arg.split(":");
                        if (param.length > 1) {
                            if ("matrix".equals(param[0])) {
                                params.colorMatrix = TextUtil.parseMatrix(param[1]);
                            } else if ("scale".equals(param[0])) {
                                params.scale = Double.parseDouble(param[1]);
                            } else if ("size".equals(param[0])) {
                                params.viewSize = V2d.fromString(param[1]);
                                params.resize = params.viewSize;
                            } else if ("texture".equals(param[0])) {
                                // "texture:trees+big:3" sets texture "trees big" with frame 3;
                                // without the third field, the frame is 0.
                                int number = param.length > 2 ? Integer.parseInt(param[2]) : 0;
                                params.texture = param[1].replaceAll("\\+", " ");
                                params.textureNumber = number;
                            } else if ("shadow".equals(param[0])) {
                                int number = param.length > 2 ? Integer.parseInt(param[2]) : 0;
                                params.shadow = param[1].replaceAll("\\+", " ");
                                params.shadowNumber = number;
                            } else if ("animation".equals(param[0])) {
                                params.animation = param[1];
                            } else if ("center".equals(param[0])) {
                                params.center = V2d.fromString(param[1]);
                            } else if ("texture_position".equals(param[0])) {
                                params.texturePosition = V2d.fromString(param[1]);
                            } else if ("click_size".equals(param[0])) {
                                params.clickSize = V2d.fromString(param[1]);
                            } else if ("hpbar_margin".equals(param[0])) {
                                params.hpBarMargin = Integer.parseInt(param[1]);
                            } else if ("label_margin".equals(param[0])) {
                                params.labelMargin = Integer.parseInt(param[1]);
                            } else if ("label_pos".equals(param[0])) {
                                params.labelPosition = V2d.fromString(param[1]);
                            } else if ("label".equals(param[0])) {
                                params.label = param[1];
                            } else if ("name".equals(param[0])) {
                                params.name = param[1];
                            } else if ("icon".equals(param[0])) {
                                String iconResource = param[1];
                                // Reads fields 1, 2 and 4. Fewer than five fields throws before
                                // any icon value is assigned, so that option changes nothing.
                                int iconNumber = Integer.parseInt(param[2]);
                                V2d iconPosition = V2d.fromString(param[4]);
                                params.iconTexture = iconResource;
                                params.iconTextureNumber = iconNumber;
                                params.iconTexturePosition = iconPosition;
                            } else if ("param".equals(param[0])) {
                                // Applies each flag from left to right, so when several life-bar
                                // flags are given the last one wins. Unknown flags are ignored.
                                for (int j = 1; j < param.length; j++) {
                                    switch (param[j]) {
                                        case "nolife":
                                            params.showLifeBar = ShowLifeBar.HIDE;
                                            break;
                                        case "life_not_full":
                                            params.showLifeBar = ShowLifeBar.SHOW_NOT_FULL;
                                            break;
                                        case "life_after_click":
                                            params.showLifeBar = ShowLifeBar.SHOW_AFTER_CLICK;
                                            break;
                                        case "center_texture":
                                            params.centerTexture = true;
                                            break;
                                        case "hide_on_minimap":
                                            params.displayOnMiniMap = false;
                                            break;
                                        case "walk_with_weapon":
                                            params.walkWithWeapon = true;
                                            break;
                                    }
                                }
                            } else if ("sounds".equals(param[0])) {
                                // Needs both an event key and a value in field 2; with only one
                                // field, the option throws and is skipped.
                                params.sounds.put(param[1], TextUtil.getSoundsAndChances(param[2]));
                            } else if ("pause_time".equals(param[0])) {
                                params.pauseTime = Integer.parseInt(param[1]);
                            } else if ("frame_length".equals(param[0])) {
                                params.frameLength = Integer.parseInt(param[1]);
                            } else if ("life_levels".equals(param[0])) {
                                params.lifeLevels = Integer.parseInt(param[1]);
                            } else if ("atlas".equals(param[0])) {
                                params.atlasName = param[1].replaceAll("\\+", " ");
                            } else if ("states".equals(param[0]) || "states2".equals(param[0])) {
                                String[] states = param[1].split(",");
                                for (String state : states) {
                                    String[] stateParts = state.split(";");
                                    // Names are upper-cased before the enum lookup. An unknown
                                    // name throws, which drops the remaining entries of this
                                    // option, while entries already added stay.
                                    UnitStateDefinitions stateFrom = UnitStateDefinitions.valueOf(stateParts[0].toUpperCase());
                                    if (stateParts.length == 1) {
                                        params.states.add(stateFrom);
                                    } else {
                                        UnitStateDefinitions stateTo = UnitStateDefinitions.valueOf(stateParts[1].toUpperCase());
                                        int pause = stateParts.length == 3 ? Integer.parseInt(stateParts[2]) : -1;
                                        params.stateReplaces.put(stateFrom, new UnitStateReplace(stateTo, pause));
                                    }
                                }
                            }
                        } else {
                            if ("woman".equals(arg)) {
                                params.woman = true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Unit views always get a centred texture, whatever the options said.
            if (view instanceof Unit) {
                params.centerTexture = true;
            }
            view.setParams(params);
        }
    }
}
