package com.garrivik.bean;

import java.io.Serializable;

/**
 * Travels in the ArrayList given to ListMenuActivity; the code reads no member of it.
 */
public class MenuItem implements Serializable {
}
