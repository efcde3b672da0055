package ca.jamdat.flight;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside engine's MIDlet class, which is not part of this project. It holds only
 * what the project uses: the queue of the phone's pause and show events (packed by
 * GameScene.queueEvent), the queue index, the paused and hidden flags, and the last event type.
 */
public abstract class J2MEApp extends MIDlet {
    public long[] l = new long[16];
    public byte o_2;
    public boolean k;
    public boolean e;
    public int n;
}
