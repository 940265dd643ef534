/*
 * Declares an empty public class with no fields or methods.
 */
package com.elremex.android.android_army_knife.utils;

public class ApiLevel7 {
}
