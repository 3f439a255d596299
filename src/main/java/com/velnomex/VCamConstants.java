/*
 * Holds the mod's id and display name as constants.
 */
package com.velnomex;

public class VCamConstants {
    public static final String MOD_ID = "vcam";
    public static final String MOD_NAME = "VCam";
}
