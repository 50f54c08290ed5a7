/*
 * Holds a fixed table of named colour-adjustment presets and copies a chosen one into native
 * colour parameters. Each NgtShtPreset instance builds its own table of ColorParams records. A
 * caller picks one by index, from 0 to getPresetCount() minus one, and setColorParams pushes every
 * field of that record through the native capture singleton's setters onto the given handle.
 * getName supplies the label for an entry and makes one up for indices outside the table. The two
 * enums reach the native side only as ordinal numbers, so the order of their constants is part of
 * that interface.
 */
package com.mibevik.nightshooting3;

import com.mibevik.Native.NdkCapture;

public class NgtShtPreset {
    /**
     * Native bridge taken from NdkCapture.getInstance(). Every setter call in setColorParams goes
     * through it.
     */
    private NdkCapture ndkCap = NdkCapture.getInstance();

    /**
     * Tone-curve kinds. setColorParams sends ordinal() instead of the constant, so the position is
     * the value: None is 0 and XProLomo is 7. Inserting or reordering constants changes what the
     * native side receives for every preset that names one. Num's ordinal, 11, equals the number
     * of constants before it.
     */
    enum CrossProcessType {
        None, Vintage1, Vintage2, Vintage3, Vivid, ColorNeg, ToyColor, XProLomo, Twilight, Green, Poraroid, Num
    }

    /**
     * Vignette colour, also sent as its ordinal: Black is 0 and White is 1, which only the
     * NightVision row uses. Num's ordinal, 2, equals the number of constants before it.
     */
    enum VigType {
        Black, White, Num
    }

    /**
     * One preset's values, with one field for each native setter in setColorParams. As a
     * non-static inner class, each record is tied to the NgtShtPreset that built it. The
     * constructor takes values in field order, so a table row reads: name, brightness, autoLevel,
     * levRange, levMedium, vibrance, contrast, the four colour-balance values, tone-curve type and
     * alpha, then the three vignette values.
     */
    class ColorParams {
        public String           name;
        public float            brightness;
        public boolean          autoLevel;
        public float            levRange;
        public float            levMedium;
        public float            vibrance;
        public float            contrast;
        public boolean          colorBalanceEasyMode;
        public float            colorBalanceE;
        public float            colorBalanceR;
        public float            colorBalanceG;
        public float            colorBalanceB;
        public CrossProcessType toneCurvesType;
        public float            toneCurvesAlpha;
        public boolean          vignetting;
        public VigType          vignettingType;
        public float            vignettingLevel;

        public ColorParams(String _name, float _brightness, boolean _autoLevel, float _levRange, float _levMedium,
                           float _vibrance, float _contrast, boolean balMode, float balE, float balR, float balG,
                           float balB,
                           CrossProcessType _toneCurvesType, float _toneCurvesAlpha, boolean _vignetting,
                           VigType _vignettingType, float _vignettingLevel) {
            name = _name;
            brightness = _brightness;
            autoLevel = _autoLevel;
            levRange = _levRange;
            levMedium = _levMedium;
            vibrance = _vibrance;
            contrast = _contrast;
            colorBalanceEasyMode = balMode;
            colorBalanceE = balE;
            colorBalanceR = balR;
            colorBalanceG = balG;
            colorBalanceB = balB;
            toneCurvesType = _toneCurvesType;
            toneCurvesAlpha = _toneCurvesAlpha;
            vignetting = _vignetting;
            vignettingType = _vignettingType;
            vignettingLevel = _vignettingLevel;
        }
    }

    /**
     * Row order is the preset index used by setColorParams and getName, so Original is 0 and
     * ColorNeg is 22. Appending a row keeps earlier indices, but inserting one shifts every later
     * index. Every row uses toneCurvesAlpha 1.0 and has easy colour-balance mode off. Rows with
     * vignetting false still carry a vignette type and level, and those are sent too.
     */
    private ColorParams[] presetTable = {
            new ColorParams("Original", 0.0f, false, 0.0f, 0.5f, 0.0f, 0.0f, false, 0.0f, 0.0f, 0.0f, 0.0f, CrossProcessType.None, 1.0f, false, VigType.Black, 0.5f),
            new ColorParams("AutoLevel", 0.0f, true, 0.0f, 0.5f, 0.0f, 0.0f, false, 0.0f, 0.0f, 0.0f, 0.0f, CrossProcessType.None, 1.0f, false, VigType.Black, 0.5f),
            new ColorParams("Backlight", 0.0f, false, 0.5f, 0.85f, -0.3f, 0.5f, false, 0.0f, 0.0f, 0.0f, 0.0f, CrossProcessType.None, 1.0f, false, VigType.Black, 0.5f),
            new ColorParams("Illust", 0.0f, true, 0.0f, 0.5f, -0.15f, -0.35f, false, 0.0f, 0.7f, 0.0f, -0.25f, CrossProcessType.None, 1.0f, false, VigType.Black, 0.5f),
            new ColorParams("Delicious", 0.0f, true, 0.0f, 0.5f, 0.15f, 0.13f, false, 0.0f, 0.21f, 0.0f, 0.0f, CrossProcessType.None, 1.0f, true, VigType.Black, 0.25f),
            new ColorParams("Chic", -0.22f, true, 0.0f, 0.5f, -0.25f, 0.35f, false, 0.0f, 0.0f, 0.0f, 0.0f, CrossProcessType.None, 1.0f, true, VigType.Black, 0.65f),
            new ColorParams("Nostalgia", 0.58f, false, 0.5f, 0.58f, -0.19f, -0.45f, false, 0.0f, 0.7f, 0.0f, -0.42f, CrossProcessType.None, 1.0f, true, VigType.Black, 0.5f),
            new ColorParams("Colorful", 0.0f, false, 0.52f, 0.6f, 0.4f, 0.2f, false, 0.0f, 0.14f, 0.0f, 0.0f, CrossProcessType.None, 1.0f, false, VigType.Black, 0.5f),
            new ColorParams("Poraroid", 0.0f, true, 0.0f, 0.5f, 0.0f, 0.0f, false, 0.0f, 0.0f, 0.0f, 0.0f, CrossProcessType.Poraroid, 1.0f, true, VigType.Black, 0.5f),
            new ColorParams("XProLomo", 0.0f, true, 0.0f, 0.5f, 0.0f, 0.0f, false, 0.0f, 0.0f, 0.0f, 0.0f, CrossProcessType.XProLomo, 1.0f, true, VigType.Black, 0.5f),
            new ColorParams("Twilight", 0.0f, true, 0.0f, 0.5f, 0.0f, 0.0f, false, 0.0f, 0.0f, 0.0f, 0.0f, CrossProcessType.Twilight, 1.0f, true, VigType.Black, 0.5f),
            new ColorParams("Cold", 0.0f, true, 0.0f, 0.5f, -0.45f, 0.25f, false, 0.0f, -0.7f, 0.0f, 0.21f, CrossProcessType.None, 1.0f, true, VigType.Black, 0.2f),
            new ColorParams("Burn", -0.58f, true, 0.0f, 0.5f, 0.4f, 0.55f, false, 0.0f, 0.14f, 0.0f, 0.0f, CrossProcessType.None, 1.0f, true, VigType.Black, 0.5f),
            new ColorParams("Monochrome", 0.0f, true, 0.0f, 0.5f, -1.0f, 0.1f, false, 0.0f, 0.0f, 0.0f, 0.0f, CrossProcessType.None, 1.0f, true, VigType.Black, 0.5f),
            new ColorParams("Sepia", 0.0f, true, 0.0f, 0.5f, -1.0f, 0.1f, false, 0.0f, 0.7f, 0.0f, -0.42f, CrossProcessType.None, 1.0f, true, VigType.Black, 0.5f),
            new ColorParams("Vintage1", 0.0f, true, 0.0f, 0.5f, -0.3f, 0.0f, false, 0.0f, 0.0f, 0.0f, 0.0f, CrossProcessType.Vintage1, 1.0f, true, VigType.Black, 0.5f),
            new ColorParams("Vintage2", 0.0f, true, 0.0f, 0.5f, -0.3f, 0.0f, false, 0.0f, 0.0f, 0.0f, 0.0f, CrossProcessType.Vintage2, 1.0f, true, VigType.Black, 0.5f),
            new ColorParams("Vintage3", 0.0f, true, 0.0f, 0.5f, -0.3f, 0.0f, false, 0.0f, 0.0f, 0.0f, 0.0f, CrossProcessType.Vintage3, 1.0f, true, VigType.Black, 0.5f),
            new ColorParams("NightVision", 0.25f, false, 0.5f, 0.7f, -0.3f, 0.05f, false, 0.0f, -0.6f, 1.0f, 0.0f, CrossProcessType.None, 1.0f, true, VigType.White, 0.5f),
            new ColorParams("HighColor", 0.0f, true, 0.0f, 0.5f, 0.5f, 0.25f, false, 0.0f, 0.0f, 0.0f, 0.0f, CrossProcessType.None, 1.0f, false, VigType.Black, 0.5f),
            new ColorParams("Vivid", 0.0f, true, 0.0f, 0.5f, 0.0f, 0.0f, false, 0.0f, 0.0f, 0.0f, 0.0f, CrossProcessType.Vivid, 1.0f, true, VigType.Black, 0.5f),
            new ColorParams("ToyColor", 0.0f, true, 0.0f, 0.5f, 0.0f, 0.0f, false, 0.0f, 0.0f, 0.0f, 0.0f, CrossProcessType.ToyColor, 1.0f, true, VigType.Black, 0.5f),
            new ColorParams("ColorNeg", 0.0f, true, 0.0f, 0.5f, 0.0f, 0.0f, false, 0.0f, 0.0f, 0.0f, 0.0f, CrossProcessType.ColorNeg, 1.0f, true, VigType.Black, 0.5f),
    };

    /**
     * Gives 23 for this table; valid indices run from 0 to 22.
     */
    public int getPresetCount() {
        return presetTable.length;
    }

    /**
     * Writes the preset at idx into the native parameter block identified by color, one setter per
     * field; the handle is only passed through here. It returns true after all sixteen setters
     * run. When idx is negative or at least the table length, e.g. 23, nothing is written and it
     * returns false. Enum fields go as ordinals, so XProLomo becomes 7 and VigType.White becomes
     * 1.
     */
    public boolean setColorParams(long color, int idx) {
        boolean rc = false;
        if (0 <= idx && idx < presetTable.length) {
            ColorParams prm = presetTable[idx];
            ndkCap.set_UserColorParamsNS_brightness(color, prm.brightness);
            ndkCap.set_UserColorParamsNS_autoLevel(color, prm.autoLevel);
            ndkCap.set_UserColorParamsNS_levRange(color, prm.levRange);
            ndkCap.set_UserColorParamsNS_levMedium(color, prm.levMedium);
            ndkCap.set_UserColorParamsNS_vibrance(color, prm.vibrance);
            ndkCap.set_UserColorParamsNS_contrast(color, prm.contrast);
            ndkCap.set_UserColorParamsNS_colorBalanceEasyMode(color, prm.colorBalanceEasyMode);
            ndkCap.set_UserColorParamsNS_colorBalanceE(color, prm.colorBalanceE);
            ndkCap.set_UserColorParamsNS_colorBalanceR(color, prm.colorBalanceR);
            ndkCap.set_UserColorParamsNS_colorBalanceG(color, prm.colorBalanceG);
            ndkCap.set_UserColorParamsNS_colorBalanceB(color, prm.colorBalanceB);
            ndkCap.set_UserColorParamsNS_toneCurvesType(color, prm.toneCurvesType.ordinal());
            ndkCap.set_UserColorParamsNS_toneCurvesAlpha(color, prm.toneCurvesAlpha);
            ndkCap.set_UserColorParamsNS_vignetting(color, prm.vignetting);
            ndkCap.set_UserColorParamsNS_vignettingType(color, prm.vignettingType.ordinal());
            ndkCap.set_UserColorParamsNS_vignettingLevel(color, prm.vignettingLevel);
            rc = true;
        }
        return rc;
    }

    /**
     * Returns the row's name for a valid index. Otherwise it builds a label from the index itself,
     * so -1 gives "preset -1" and 23 gives "preset 23". Every row has a name, so a valid index
     * never yields null.
     */
    public String getName(int idx) {
        String name;
        if (idx < 0 || presetTable.length <= idx) {
            name = String.format("preset %d", idx);
        } else {
            name = presetTable[idx].name;
        }
        return name;
    }
}
