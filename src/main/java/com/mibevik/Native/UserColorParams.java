package com.mibevik.Native;

/**
 * One UserColorParamsNS record of NdkCapture (file colorParam.cpf).
 * The defaults are the neutral values: they leave the image unchanged.
 */
final class UserColorParams {
    float brightness = 0f;
    boolean autoLevel = false;
    float levRange = 0f;
    float levMedium = 0.5f;
    float vibrance = 0f;
    float contrast = 0f;
    boolean colorBalanceEasyMode = false;
    float colorBalanceE = 0f;
    float colorBalanceR = 0f;
    float colorBalanceG = 0f;
    float colorBalanceB = 0f;
    long toneCurvesType = 0;
    float toneCurvesAlpha = 1f;
    boolean vignetting = false;
    long vignettingType = 0;
    float vignettingLevel = 0.5f;
    long sharpness = 1;
}
