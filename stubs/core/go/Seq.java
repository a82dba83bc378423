/*
 * Stand-in for the gomobile runtime's Seq class, which the native core ships and no registry
 * serves. Only the member the app calls: the core is given the application context.
 */
package go;

import android.content.Context;

public final class Seq {
    private static Context context;

    private Seq() {}

    public static void setContext(Context value) { context = value; }
}
