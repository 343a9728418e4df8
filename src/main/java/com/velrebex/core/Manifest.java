/*
 * Holds a permission name as a string constant for code that needs it.
 */
package com.velrebex.core;

public final class Manifest {

    public final static class permission {
        public static final String C2D_MESSAGE = "com.velrebex.agent.permission.C2D_MESSAGE";
    }
}
