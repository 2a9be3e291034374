package com.evvenor.remi;

/**
 * The lowercase nested class name follows Android's generated Manifest class convention.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission required to receive GCM messages
         *
         */
        public static final String C2D_MESSAGE = "com.evvenor.remi.permission.C2D_MESSAGE";
    }
}
