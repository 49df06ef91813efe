/*
 * Exposes an Android permission name as a compile-time string constant for other code.
 */
package tv.welrinor;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL";
    }
}
