/*
 * Holds a C2D_MESSAGE permission name as a string constant.
 */
package com.pelmevio.live.tv;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE = "com.tv.psl.live.cricket1.permission.C2D_MESSAGE";
    }
}
