package com.telmevik.mindermobile.core;

import android.graphics.Path;

import java.io.Serializable;

/**
 * Path with a Serializable signature, since Path does not
 * implement Serializable.
 */

public class SerializablePath extends Path implements Serializable {

}
