package com.minevel.hub;

/**
 * Marks a class that a {@link KRHub} hands out: the hub makes a new instance of the registered
 * class for every look-up, so an adapter needs a public no-argument constructor.
 */
public interface KRAdapter {
}
