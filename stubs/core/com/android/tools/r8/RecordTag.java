/*
 * Stand-in for the base class that the R8 compiler generates for desugared records; it is in no
 * served jar. Like R8's, it declares nothing of its own.
 */
package com.android.tools.r8;

public abstract class RecordTag {}
