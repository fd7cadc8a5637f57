/*
 * Holds the app's custom permission name as a constant for use in code.
 */
package com.renrinix.minikitneo2.android;

public final class Manifest {

    public static final class permission {

        public static final String MINIKITNEO_PERMISSION = "com.elinext.android.parrot.MINIKITNEO_PERMISSION";

    }

}
