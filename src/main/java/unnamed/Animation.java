package unnamed;

import java.util.Vector;

/**
 * Frames shown over time: keyTimes holds pairs of a time in milliseconds and a frame. The frame
 * is shown on the target label, if there is one. speed is in 65536ths of real time.
 */
public final class Animation {
    public byte frame;
    public boolean finished;
    public int speed;
    public Vector events;
    public byte position;
    public short[] keyTimes;
    public boolean loop;
    public int time;
    public int targetIndex;
    public Label target;

    public void update(int now, int delta) {
        if (finished || keyTimes.length < 2) {
            return;
        }
        time += (int) ((long) delta * speed >> 16);
        int end = keyTimes[keyTimes.length - 2];
        if (time >= end) {
            if (loop && end > 0) {
                time %= end;
            } else {
                time = end;
                finished = true;
            }
        }
        for (position = 0; position + 1 < keyTimes.length / 2 && keyTimes[(position + 1) * 2] <= time; position++) {}
        frame = (byte) keyTimes[position * 2 + 1];
        if (target != null) {
            GameScene.showFrame(frame, target);
        }
    }
}
