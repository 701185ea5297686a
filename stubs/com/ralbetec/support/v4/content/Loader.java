/*
 * Stand-in for the renamed support library: the type of support-v4 19.1.0's Loader as the project
 * names it; its loaders (CursorLoader) are real support-v4 loaders.
 */
package com.ralbetec.support.v4.content;

public interface Loader<D> {
}
