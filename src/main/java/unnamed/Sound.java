package unnamed;

import javax.microedition.media.Player;

/**
 * A sound's bytes, the package it came from, and its player once made.
 */
public final class Sound {
    public Player player;
    public byte[] data;
    public Resource resource;
}
