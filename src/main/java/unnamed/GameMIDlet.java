package unnamed;

import ca.jamdat.flight.J2MEApp;

import javax.microedition.lcdui.Display;

/**
 * The MIDlet that the JAD names: it makes the context, the game and the sound bank, shows the
 * game's screen, runs the frame loop and opens the first splash scene. When the phone pauses or
 * hides the game its events are queued; the loop pauses and resumes the context on them.
 */
public final class GameMIDlet extends J2MEApp implements Runnable {
    private KeyTarget screen;
    private volatile boolean running;

    protected void startApp() {
        if (Game.host != null) {
            k = false;
            GameScene.queueEvent(-1, 1, this);
            return;
        }
        Game host = new Game();
        Context ctx = new Context();
        host.context = ctx;
        host.midlet = this;
        ctx.game = new Game();
        ctx.sounds = new SoundBank();
        ctx.sounds.context = ctx;
        Game.host = host;
        Game.application = this;
        screen = new KeyTarget();
        Display.getDisplay(this).setCurrent(screen);
        Game.prepareGame(0, ctx);
        Game.switchScene(0, ctx);
        running = true;
        new Thread(this).start();
    }

    protected void pauseApp() {
        k = true;
        GameScene.queueEvent(-1, 2, this);
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    /**
     * Every 40 ms: the queued events, then the clock's timers (unless paused), then the screen.
     */
    public void run() {
        Context ctx = Game.host.context;
        long start = System.currentTimeMillis();
        long last = start;
        while (running) {
            long now = System.currentTimeMillis();
            synchronized (Game.host) {
                long[] events;
                synchronized (l) {
                    events = new long[o_2];
                    System.arraycopy(l, 0, events, 0, o_2);
                    o_2 = 0;
                }
                for (int index = 0; index < events.length; index++) {
                    int type = (int) (events[index] >>> 32);
                    boolean paused = ctx.paused;
                    if (type == 2 || type == 4) {
                        GameScene.stopChannels(ctx.sounds);
                        GameScene.setPaused(true, ctx);
                    } else if (!k && !e) {
                        GameScene.setPaused(false, ctx);
                    }
                    if (paused != ctx.paused) {
                        System.out.println(paused ? "game resumed" : "game paused");
                    }
                }
                if (!ctx.paused) {
                    Game.tick((int) (now - start), (int) (now - last), ctx.clock);
                }
            }
            last = now;
            screen.repaint();
            try {
                Thread.sleep(40);
            } catch (InterruptedException ex) {
                running = false;
            }
        }
    }
}
