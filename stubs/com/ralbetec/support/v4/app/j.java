/*
 * Stand-in for the renamed support library: the second name of support-v4 19.1.0's DialogFragment,
 * with the same members as the DialogFragment stand-in.
 */
package com.ralbetec.support.v4.app;

public class j extends DialogFragment {
}
