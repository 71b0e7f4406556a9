/*
 * Empty Serializable class with only a public no-argument constructor.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;

/**
 * The organization's general preferences node; no field of it is read yet.
 */
public class GeneralPreferences implements Serializable {

    public GeneralPreferences() {
    }
}
