package engine.core;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays MMAPI players on its own thread (run it with new Thread(player).start()): the calls only
 * record the wanted state and queue the work, so a slow or missing audio device never blocks the
 * game. A music player plays one track at a time; a sound player lets sounds overlap.
 * Failures are logged, never fatal.
 */
public class AudioPlayer implements Runnable, PlayerListener {

    private static final int LOAD = 0;
    private static final int PLAY = 1;
    private static final int RESUME = 2;
    private static final int PAUSE = 3;
    private static final int STOP = 4;
    private static final int VOLUME = 5;

    private final boolean music;
    private final Vector queue = new Vector();
    // name -> Player[]; used by the audio thread only
    private final Hashtable players = new Hashtable();
    private Player active;
    private String current;
    private String next;
    private int nextLoops;
    private boolean playing;
    private int volume = 100;

    public AudioPlayer(boolean music) {
        this.music = music;
    }

    /** Replaces the loaded sounds by dir/names[i], counts[i] players each (for overlap). */
    public void load(String dir, String[] names, int[] counts) {
        post(new Object[]{new Integer(LOAD), dir, names, counts});
    }

    /** Plays a loaded sound loops times (-1: endlessly). */
    public synchronized void play(String name, int loops) {
        if (music) {
            current = name;
            next = null;
            playing = true;
        }
        post(new Object[]{new Integer(PLAY), name, new Integer(loops)});
    }

    /** Plays name once, then next loops times. */
    public synchronized void playThen(String name, String following, int loops) {
        play(name, 1);
        next = following;
        nextLoops = loops;
    }

    /** Stops playing, keeping the current track and its position for resume. */
    public synchronized void pause() {
        playing = false;
        post(new Object[]{new Integer(PAUSE)});
    }

    public synchronized void stop() {
        playing = false;
        current = null;
        next = null;
        post(new Object[]{new Integer(STOP)});
    }

    /** 0 (mute) to 100. */
    public synchronized void setVolume(int level) {
        volume = level;
        post(new Object[]{new Integer(VOLUME)});
    }

    /** Resumes the current track where it stopped, loops times (-1: endlessly). */
    public synchronized void resume(int loops) {
        if (!playing && current != null) {
            playing = true;
            post(new Object[]{new Integer(RESUME), current, new Integer(loops)});
        }
    }

    /** True when sound is on but nothing is playing. */
    public synchronized boolean isIdle() {
        return volume > 0 && !playing;
    }

    /** The track playing or paused, or null. */
    public synchronized String getCurrent() {
        return current;
    }

    private void post(Object[] command) {
        synchronized (queue) {
            queue.addElement(command);
            queue.notify();
        }
    }

    public void run() {
        while (true) {
            Object[] command;
            synchronized (queue) {
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                command = (Object[]) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            try {
                execute(command);
            } catch (Exception e) {
                Util.log(e);
            } catch (Error e) {
                // e.g. no sound system on the host
                Util.log(new Exception(e.toString()));
            }
        }
    }

    private void execute(Object[] c) throws Exception {
        switch (((Integer) c[0]).intValue()) {
            case LOAD:
                release();
                String[] names = (String[]) c[2];
                int[] counts = (int[]) c[3];
                for (int i = 0; i < names.length; i++) {
                    players.put(names[i], create((String) c[1], names[i], counts[i]));
                }
                break;
            case PLAY:
                start((String) c[1], ((Integer) c[2]).intValue(), false);
                break;
            case RESUME:
                start((String) c[1], ((Integer) c[2]).intValue(), true);
                break;
            case PAUSE:
            case STOP:
                for (Enumeration e = players.elements(); e.hasMoreElements();) {
                    Player[] list = (Player[]) e.nextElement();
                    for (int i = 0; i < list.length; i++) {
                        halt(list[i]);
                    }
                }
                break;
            default:
                for (Enumeration e = players.elements(); e.hasMoreElements();) {
                    Player[] list = (Player[]) e.nextElement();
                    for (int i = 0; i < list.length; i++) {
                        applyVolume(list[i]);
                    }
                }
                break;
        }
    }

    private Player[] create(String dir, String name, int count) {
        byte[] bytes = new ResourcePack(dir, false).load(name).getBytes();
        String type = name.endsWith(".mid") ? "audio/midi" : name.endsWith(".mp3") ? "audio/mpeg" : "audio/x-wav";
        Vector made = new Vector();
        for (int i = 0; i < count && bytes.length > 0; i++) {
            try {
                Player p = Manager.createPlayer(new ByteArrayInputStream(bytes), type);
                p.realize();
                p.prefetch();
                p.addPlayerListener(this);
                applyVolume(p);
                made.addElement(p);
            } catch (Exception e) {
                Util.log(e);
            }
        }
        Player[] list = new Player[made.size()];
        made.copyInto(list);
        return list;
    }

    private void release() {
        for (Enumeration e = players.elements(); e.hasMoreElements();) {
            Player[] list = (Player[]) e.nextElement();
            for (int i = 0; i < list.length; i++) {
                list[i].close();
            }
        }
        players.clear();
        active = null;
    }

    /** Music stops the other tracks first; a sound takes a free instance or restarts the first. */
    private void start(String name, int loops, boolean resume) throws Exception {
        Player[] list = (Player[]) players.get(name);
        if (list == null || list.length == 0) {
            return;
        }
        Player p = list[0];
        if (music) {
            if (active != null && active != p) {
                halt(active);
            }
        } else {
            for (int i = 0; i < list.length; i++) {
                if (list[i].getState() != Player.STARTED) {
                    p = list[i];
                    break;
                }
            }
        }
        halt(p);
        if (!resume) {
            p.setMediaTime(0);
        }
        p.setLoopCount(loops == 0 ? 1 : loops);
        applyVolume(p);
        p.start();
        active = p;
    }

    private void halt(Player p) {
        try {
            if (p.getState() == Player.STARTED) {
                p.stop();
            }
        } catch (Exception e) {
            Util.log(e);
        }
    }

    private void applyVolume(Player p) {
        VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
        if (control != null) {
            int level;
            synchronized (this) {
                level = volume;
            }
            control.setLevel(level > 100 ? 100 : level);
        }
    }

    /** At the end of a music track: play the queued next track, or become idle. */
    public void playerUpdate(Player player, String event, Object data) {
        if (music && event.equals(END_OF_MEDIA) && player == active) {
            synchronized (this) {
                if (next != null) {
                    play(next, nextLoops);
                } else if (player.getState() != Player.STARTED) {
                    playing = false;
                }
            }
        }
    }
}
