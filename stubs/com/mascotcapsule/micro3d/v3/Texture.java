/*
 * Stand-in for the MascotCapsule Micro3D v3 texture class, a phone 3D renderer that no registry
 * serves. It holds only what RacingCanvas calls: it remembers the texture's name, loads nothing,
 * and never throws, so the canvas's shutdown can always dispose it and end the MIDlet.
 */
package com.mascotcapsule.micro3d.v3;

/**
 * A texture handle with nothing behind it.
 */
public class Texture {
    /** Resource name the texture was asked for; null once disposed. */
    private String name;

    /** Records the resource name; the stand-in reads no file. */
    public Texture(String name, boolean forModel) {
        this.name = name;
    }

    /** Forgets the texture. */
    public void dispose() {
        this.name = null;
    }
}
