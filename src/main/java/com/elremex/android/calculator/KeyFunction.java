/*
 * A plain value holder: keyId, type and label are fixed at construction, and only background may
 * be set later by the code that builds the keys.
 */
package com.elremex.android.calculator;

/**
 * What a calculator key does: its key id, its type (1 digit, 2 function, 3 operator, 4 other),
 * its HTML label and an optional background drawable.
 */
public class KeyFunction {
    public final int keyId;
    public final int type;
    public final String label;
    /**
     * The button's background drawable; -1 keeps the default background.
     */
    public int background = -1;

    public KeyFunction(int keyId, int type, String label) {
        this.keyId = keyId;
        this.type = type;
        this.label = label;
    }
}
