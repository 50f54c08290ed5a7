/*
 * Inflates each layout in a table and checks that every listed id exists, is an instance of its
 * listed class, does not start `GONE`, and for two ids sits under `RelativeLayout` params. A
 * second test inflates the shooting layout and checks that the preview surface sits directly in
 * its base and that four choice menus carry their tags in child order. Both tests inflate with a
 * null parent, so a layout's root gets no layout params.
 */
package com.mibevik.nightshooting3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each layout inflates, and each id the code looks up in it is there with the class the code casts
 * it to ("root" is the layout's root view).
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /**
     * Each row is a layout id and a spec. The spec is groups separated by spaces, each
     * "Class:id,id…"; "root" names the root view, and an empty spec only checks that the layout
     * inflates.
     */
    private static final Object[][] LAYOUTS = {
        {R.layout.activity_ngt_sht_splash, ""},
        {R.layout.activity_ngt_sht_shooting, "RelativeLayout:previewBase,adBase SurfaceView:preview ImageView:grid"
            + " TextView:shootingInfo1,shootingInfo2,self_timer_text,self_timer_text2,txt_information,composite_number,"
            + "bulb_time,continuous_number,continuous_interval Button:btn_album SeekBar:composite_number_slider,"
            + "bulb_time_slider,continuous_number_slider,continuous_interval_slider RadioGroup:bulb_unit_radio"
            + " RadioButton:bulb_unit_hour,bulb_unit_min,bulb_unit_sec ViewGroup:menu_mode,menu_size,menu_aspect,"
            + "menu_timer,menu_composite,menu_bulb,menu_continuous,touch_desc View:focusicon,exposureicon,shutterFlash,"
            + "shtUpperMenu,shtLowerMenu,busyUpperIndicator,busyLowerIndicator,shootingStopBtn,self_timer,btn_mode,"
            + "btn_size,btn_aspect,btn_timer,btn_flash,btn_flashon,btn_touch,btn_focusLock,btn_exposureLock,geotag_icon,"
            + "btn_mdnormal,btn_mdcomposite,btn_mdbulb,btn_mdcontinuous,menu_cover,menu_editor"},
        {R.layout.activity_ngt_sht_editor, "TextView:edTitle,debugStr,edSharp,edBrightValue,edRangeValue,"
            + "edMediumValue,edContrastValue,edVibranceValue,edBalanceRValue,edBalanceGValue,edBalanceBValue,"
            + "edCurvesOpaqueValue,edVignettingValue,edCompositeValue ViewGroup:appEditArea,edColorMenu,edPresetMenu,"
            + "edExportMenu,edColorBright,edColorContrast,edColorVibrance,edColorBalance,edColorCurves,edColorVignetting,"
            + "edComposite,edSharpness ImageView:preview,vignetting,edColorMenuBase,edPresetMenuBase,edExportMenuBase,"
            + "edColorBrightBase,edColorContrastBase,edColorVibranceBase,edColorBalanceBase,edColorCurvesBase,"
            + "edColorVignettingBase,edCompositeBase,edSharpnessBase RelativeLayout:adBase LinearLayout:presetBase"
            + " ToggleButton:edAutoLevel,edVignettingSwitch,edVignettingColor,edCompositeSwitch SeekBar:edBrightSlider,"
            + "edRangeSlider,edMediumSlider,edContrastSlider,edVibranceSlider,edBalanceRSlider,edBalanceGSlider,"
            + "edBalanceBSlider,edCurvesOpaqueSlider,edVignettingSlider,edCompositeSlider Spinner:edCurvesSel,"
            + "edSharpnessSel View:edBaseComposite,adsIntCover,edtBtnColor,edtBtnPreset,edtBtnExport,edBtnComposite,"
            + "edBtnSharp,edtBtnBright,edtBtnContrast,edtBtnVibrance,edtBtnBalance,edtBtnCurves,edtBtnVignetting,"
            + "edAutoLevelParams"},
        {R.layout.activity_ngt_sht_continuous, "View:previewBase ImageView:preview,preview0 TextView:edTitle"
            + " RelativeLayout:adBase"},
        {R.layout.activity_ngt_sht_datalist, "View:loadbusy,server_cover RelativeLayout:adBase ListView:list"
            + " TextView:section_title,server_ip,server_log Button:btn_lstedit"},
        {R.layout.datainfo, "ImageView:icon TextView:name,desc View:sdcard,geotag,saved,shared,mark_delete_req"
            + " ViewGroup:wrap_delete_req Button:btn_delete_req2,btn_delete,btn_edit,btn_moveRaw,btn_move2sd,btn_move2in"},
        {R.layout.datainfo_deletion, "RelativeLayout:wrap_deletion"},
        {R.layout.datainfosection, "TextView:root"},
        {R.layout.pref_spinner_item, "TextView:root"},
        {R.layout.pref_spinner_dropdown, "TextView:root"},
        {R.layout.activity_ngt_sht_preference, "Spinner:pref_backsize_s_spn,pref_backsize_m_spn,pref_backsize_l_spn,"
            + "pref_backsize_hd_spn,pref_frontsize_s_spn,pref_frontsize_m_spn,pref_frontsize_l_spn,pref_frontsize_hd_spn,"
            + "pref_camera_cachemax_spn,pref_language_spn,pref_camera_editor_spn,pref_camera_sdcard_spn"
            + " ToggleButton:pref_geotag_switch TextView:pref_app_version_text,pref_os_version_text"
            + " ViewGroup:pref_app_billing,pref_app_consume"},
    };

    @Test
    public void everyLookedUpViewHasItsCastType() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        for (Object[] layout : LAYOUTS) {
            // Rows are inflated without a parent, as the list adapter does.
            View root = inflater.inflate((Integer) layout[0], null);
            // Splitting "" gives one empty string, which is skipped, so an empty spec checks
            // nothing beyond the inflate.
            for (String group : ((String) layout[1]).split(" ")) {
                if (group.isEmpty())
                    continue;
                String[] kv = group.split(":");
                // View, ViewGroup and SurfaceView come from `android.view`, all others from
                // `android.widget`. For example, "SeekBar" becomes `android.widget.SeekBar`. An
                // unknown class name throws and fails the test.
                Class<?> type = Class.forName((kv[0].matches("View|ViewGroup|SurfaceView") ? "android.view." : "android.widget.") + kv[0]);
                for (String name : kv[1].split(",")) {
                    // The id is found by reflection on `R.id` by its name, so a misspelt name
                    // throws `NoSuchFieldException`.
                    View v = name.equals("root") ? root : root.findViewById(R.id.class.getField(name).getInt(null));
                    // The failure message names the place as "layout/id", for example
                    // "activity_ngt_sht_editor/preview".
                    String where = root.getResources().getResourceEntryName((Integer) layout[0]) + "/" + name;
                    assertNotNull(where, v);
                    assertTrue(where + " is " + v.getClass().getSimpleName(), type.isInstance(v));
                    // Menus are measured when first shown, so nothing the code looks up starts GONE.
                    assertNotEquals(where, View.GONE, v.getVisibility());
                    // Only these two ids get the params check. Inflated without a parent, a root
                    // has null params and would fail, so both must be children inside their
                    // layouts.
                    if (name.equals("adBase") || name.equals("wrap_deletion"))
                        assertTrue(where, v.getLayoutParams() instanceof RelativeLayout.LayoutParams);
                }
            }
        }
    }

    @Test
    public void shootingChoicesCarryTheTagsTheirHandlersParse() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_ngt_sht_shooting, null);
        // The preview surface must be a direct child of `previewBase`, not nested deeper.
        assertSame(root.findViewById(R.id.previewBase), root.findViewById(R.id.preview).getParent());
        int[] menus = {R.id.menu_mode, R.id.menu_size, R.id.menu_aspect, R.id.menu_timer};
        // The expected tags of each menu's children, in order and joined by spaces. For example,
        // `menu_size` with children tagged S, M, L and HD gives "S M L HD". An extra child or a
        // missing tag (appended as "null") fails the test.
        String[] tags = {"normal composite bulb continuous", "S M L HD", "sqrt ntsc film wide", "0 5 10 20 30"};
        for (int i = 0; i < menus.length; i++) {
            ViewGroup menu = root.findViewById(menus[i]);
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < menu.getChildCount(); k++)
                sb.append(k > 0 ? " " : "").append(menu.getChildAt(k).getTag());
            assertEquals(tags[i], sb.toString());
        }
    }
}
