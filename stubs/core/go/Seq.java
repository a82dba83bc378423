/*
 * Stand-in for the gomobile runtime's Seq class, which the native core ships and no registry
 * serves. Only the member the app calls; the stand-in core needs no context.
 */
package go;

import android.content.Context;

public final class Seq {
    private Seq() {}

    public static void setContext(Context value) {}
}
