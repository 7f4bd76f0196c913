/*
 * Holds the custom permission name guarding the main broadcast receiver.
 */
package kszj.kwt;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="kszj.kwt.permission.JPUSH_MESSAGE";
    }
}
