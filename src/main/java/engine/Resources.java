/*
 * Lists asset paths on the classpath as public static arrays of strings, grouped into 2D images,
 * 3D master meshes, 3D models and MIDI sounds. Code elsewhere picks an asset by its index in the
 * matching array, so the order of entries acts as the key. Adding or removing an entry in the
 * middle shifts every later index and changes which file each later index loads.
 */
package engine;

/**
 * The index comments mark each slot: imagePaths runs from 0 to 32, modelPaths from 0 to 30 and
 * soundPaths from 0 to 7, so soundPaths[6] is /nitro boost v2.mid. Image paths end in .png and
 * sound paths in .mid, while model and master paths are given without any extension. masterPaths
 * has three slots, but only index 0 holds a path. The final modifier fixes only each array
 * reference, so the elements themselves can still be reassigned.
 */
public class Resources
{
    // 2D Image resources
    public static final String[] imagePaths =
    {
        /* 0 */ "/gui/arrow_up.png",
        /* 1 */ "/gui/arrow_down.png",
        /* 2 */ "/win/medal_gold.png",
        /* 3 */ "/win/medal_silver.png",
        /* 4 */ "/win/medal_bronze.png",
        /* 5 */ "/gui/icon_ok.png",
        /* 6 */ "/gui/icon_cancel.png",
        /* 7 */ "/gui/icon_back.png",
        /* 8 */ "/hud/hud.png",
        /* 9 */ "/gui/font_game_enabled.png",
        /* 10 */ "/gui/font_game_disabled.png",
        /* 11 */ "/iplay.png",
        /* 12 */ "/sellaza.png",
        /* 13 */ "/splash.png",
        /* 14 */ "/splashLS.png",
        /* 15 */ "/mudland_front_bg.png",
        /* 16 */ "/mudland_back_bg.png",
        /* 17 */ "/desert_front_bg.png",
        /* 18 */ "/desert_back_bg.png",
        /* 19 */ "/winter_front_bg.png",
        /* 20 */ "/winter_back_bg.png",
        /* 21 */ "/menu_tiles.png",
        /* 22 */ "/flatout_logo.png",
        /* 23 */ "/gui/icon_pause.png",
        /* 24 */ "/gui/icon_quest.png",
        /* 25 */ "/hud/hud_countdown.png",
        /* 26 */ "/hud/hud_nitro.png",
        /* 27 */ "/hud/hud_digits.png",
        /* 28 */ "/hud/hud_minimap_frame.png",
        /* 29 */ "/hud/hud_top_left.png",
        /* 30 */ "/hud/hud_top_center.png",
        /* 31 */ "/hud/hud_top_right.png",
        /* 32 */ "/gui/touchpad.png",
    };

    // 3D Mesh resources
    public static final String[] masterPaths =
    {
        "/3d/master",
        "",
        "",
    };

    // 3D Model resources
    public static final String[] modelPaths =
    {
        /* 0 */ "/3d/bullit",
        /* 1 */ "/3d/camino",
        /* 2 */ "/3d/compact",
        /* 3 */ "/3d/sting",
        /* 4 */ "/3d/woody",
        /* 5 */ "/3d/objGate",
        /* 6 */ "/3d/objTree",
        /* 7 */ "/3d/objTree2",
        /* 8 */ "/3d/objTreeSnow",
        /* 9 */ "/3d/objTreeSnow2",
        /* 10 */ "/3d/objSilo",
        /* 11 */ "/3d/objFenceMesh",
        /* 12 */ "/3d/objSigns",
        /* 13 */ "/3d/objRottenTree",
        /* 14 */ "/3d/objRottenTree2",
        /* 15 */ "/3d/objCrate",
        /* 16 */ "/3d/objLog",
        /* 17 */ "/3d/objBarrierSnow",
        /* 18 */ "/3d/objBarrierSnow2",
        /* 19 */ "/3d/objBarrier",
        /* 20 */ "/3d/objBarrier2",
        /* 21 */ "/3d/objTires",
        /* 22 */ "/3d/objHaybale",
        /* 23 */ "/3d/objHaybale2",
        /* 24 */ "/3d/objBarrelSnow",
        /* 25 */ "/3d/objBarrel",
        /* 26 */ "/3d/objWheelLeft",
        /* 27 */ "/3d/objWheelRight",
        /* 28 */ "/3d/objArrow",
        /* 29 */ "/3d/objGarage",
        /* 30 */ "/3d/objGarageInterior",
    };

    // Sound resources
    public static final String[] soundPaths =
    {
        /* 0 */ "/level lost v1.mid",
        /* 1 */ "/level start v2.mid",
        /* 2 */ "/level won v2.mid",
        /* 3 */ "/menu select v1.mid",
        /* 4 */ "/menu v1.mid",
        /* 5 */ "/new lap v2.mid",
        /* 6 */ "/nitro boost v2.mid",
        /* 7 */ "/silent.mid",
    };
}
