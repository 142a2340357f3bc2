/*
 * Holds a permission name as a constant that code can reference.
 */
package jp.velrito.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.animalscope.android.permission.C2D_MESSAGE";
    }
}
