package com.lanbetra.xikou.shop;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission names as string constants for use in code.
     */
    public static final class permission {
        public static final String LOCATION_SERVICE="oem.permission.LOCATION_SERVICE";
    }
}
