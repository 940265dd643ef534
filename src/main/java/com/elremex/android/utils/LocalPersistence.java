/*
 * Declares an empty class with no fields or methods.
 */
package com.elremex.android.utils;

public class LocalPersistence {
}
