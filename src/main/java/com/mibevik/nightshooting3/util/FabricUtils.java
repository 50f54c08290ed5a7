/*
 * Sends usage analytics as Crashlytics Answers events. Callers fill the public fields of the three
 * holder objects made in the constructor, then call the matching put method, which turns those
 * fields into attributes of one custom event. The static methods log a preset name or a purchase
 * directly. Each send catches any exception and reports success only through its boolean result.
 */
package com.mibevik.nightshooting3.util;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;

import java.math.BigDecimal;
import java.util.Currency;

public class FabricUtils {

    public UserInfo userInfo;
    public CameraInfo cameraInfo;
    public ShutterInfo shutterInfo;

    public FabricUtils() {
        userInfo = new UserInfo();
        cameraInfo = new CameraInfo();
        shutterInfo = new ShutterInfo();
    }

    /**
     * Fields left at their defaults are sent as "-".
     */
    public boolean putUserInfo() {
        boolean result = false;
        try {
            Answers.getInstance().logCustom(new CustomEvent("UserInfo")
                            .putCustomAttribute("Version", userInfo.version)
                            .putCustomAttribute("Paid", userInfo.paid)
                            .putCustomAttribute("EditMode", userInfo.editMode)
                            .putCustomAttribute("SaveTarget", userInfo.saveTarget)
                            .putCustomAttribute("geoTag", userInfo.geoTag)
            );
            result = true;
        } catch (Exception ex) {
        }
        return result;
    }

    public boolean putCameraInfo() {
        boolean result = false;
        try {
            Answers.getInstance().logCustom(new CustomEvent("CameraInfo")
                            .putCustomAttribute("CameraId", cameraInfo.cameraId)
                            .putCustomAttribute("Mode", cameraInfo.mode)
                            .putCustomAttribute("Size", cameraInfo.size)
                            .putCustomAttribute("Aspect", cameraInfo.aspect)
            );
            result = true;
        } catch (Exception ex) {
        }
        return result;
    }

    public boolean putShutterInfo() {
        boolean result = false;
        try {
            // Each flag is turned into a readable label instead of a boolean. selfTimer counts as
            // "Used" for any value above zero, so 3 gives "Used" and 0 or a negative value gives
            // "off".
            Answers.getInstance().logCustom(new CustomEvent("ShutterInfo")
                            .putCustomAttribute("Focus", shutterInfo.focusLocked ? "Locked" : "normal")
                            .putCustomAttribute("Exposure", shutterInfo.exposureLocked ? "Locked" : "normal")
                            .putCustomAttribute("TouchShutter", shutterInfo.touchShutter ? "Touched" : "off")
                            .putCustomAttribute("SelfTimer", shutterInfo.selfTimer > 0 ? "Used" : "off")
                            .putCustomAttribute("Grid", shutterInfo.grid ? "Grid" : "off")
                            .putCustomAttribute("Flash", shutterInfo.flash ? "Flash" : "off")
            );
            result = true;
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Sends the name under an "EditorInfo" event and returns false if logging throws.
     */
    public static boolean putPresetInfo(String name) {
        boolean result = false;
        try {
            Answers.getInstance().logCustom(new CustomEvent("EditorInfo")
                            .putCustomAttribute("Preset", name)
            );
            result = true;
        } catch (Exception ex) {
        }
        return result;
    }

    public static boolean putPurchaseInfo(float price, String cur) {
        boolean result = true;
        try {
            // Logs two purchase events per call: one with no attributes, then one carrying the
            // price, the currency and the fixed item details.
            Answers.getInstance().logPurchase(new PurchaseEvent());
            Answers.getInstance().logPurchase(new PurchaseEvent()
                            .putItemPrice(BigDecimal.valueOf(price))
                            .putCurrency(Currency.getInstance(cur))
                            .putItemName("Genuin Version")
                            .putItemType("function")
                            .putItemId("nightshooting_genuin")
                            .putSuccess(true)
            );
            result = true;
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    /**
     * The holder classes are inner, non-static classes, so each instance is tied to a FabricUtils
     * and is made by its constructor. Each string field starts as "-" to mark a value not yet set.
     */
    public class UserInfo {
        public UserInfo() {
        }

        public String version = "-";
        public String paid = "-";
        public String editMode = "-";
        public String saveTarget = "-";
        public String geoTag = "-";
    }

    public class CameraInfo {
        public CameraInfo() {
        }

        public String cameraId = "-";
        public String mode = "-";
        public String size = "-";
        public String aspect = "-";
    }


    /**
     * selfTimer is only tested for being above zero when it is sent.
     */
    public class ShutterInfo {
        public ShutterInfo() {
        }

        public boolean focusLocked = false;
        public boolean exposureLocked = false;
        public boolean touchShutter = false;
        public int selfTimer = 0;
        public boolean grid = false;
        public boolean flash = false;
    }
}
