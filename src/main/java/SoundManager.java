/*
 * Plays one of six bundled sounds through MMAPI players that init builds once, and keeps the
 * on/off setting in a record store. setEnabled stores the flag, rewrites the Sound entry in
 * GameConfig.menuItems and saves only when asked, while toggle flips it and always saves. play
 * stops the current sound before starting another one, and both play and stopPlaying return at
 * once while sound is off. loadSetting reads the saved flag and falls back to on.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SoundManager {
    /**
     * The array index is the sound number passed to play; isWav and loopCounts line up with it
     * entry by entry.
     */
    private static final String[] soundFiles = {
            "splash.mid",
            "gamewin.mid",
            "win.wav",
            " ",
            "burn.wav",
            "freez.wav"
    };
    private static final int[] isWav = { 0, 0, 1, 1, 1, 1 };
    /**
     * A count of -1 loops the two MIDI tracks until they are stopped; the other sounds play once.
     */
    private static final int[] loopCounts = { -1, -1, 1, 1, 1, 1 };
    public static SoundManager instance = null;

    private Player[] players;
    private int currentIndex = -1;
    /**
     * Static, so one flag governs every caller, and it can be set before init has built any
     * players.
     */
    private static boolean enabled;

    private SoundManager() {
        players = new Player[soundFiles.length];
        for (int i = 0; i < players.length; i++) {
            players[i] = createPlayer("/Sound/mmapi/" + soundFiles[i], isWav[i], loopCounts[i]);
        }
    }

    /**
     * Keeps a single record: the first enumerated record is overwritten if there is one, otherwise
     * a record is added; on an exception the trace is printed and nothing is reported to the
     * caller.
     */
    public static final void saveSetting( boolean enabled ) {
        try {
            RecordStore rs = RecordStore.openRecordStore(SaveStore.recordPrefix + "Sound", true);
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            DataOutputStream dos =  new DataOutputStream(bao);
            dos.writeBoolean(enabled);
            byte[] data = bao.toByteArray();
            RecordEnumeration re = rs.enumerateRecords(null,null,true);
            if (! re.hasNextElement()) {
                rs.addRecord(data, 0, data.length);
            } else {
                int recordId = re.nextRecordId();
                rs.setRecord(recordId, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e ) {
            e.printStackTrace();
        }
    }

    public static final void setEnabled( boolean enabled, boolean save ) {
        SoundManager.enabled = enabled;
        if (SoundManager.enabled) {
            // Built from the bare label in GameConfig.soundItemText each time, so repeated calls
            // don't stack suffixes.
            GameConfig.menuItems[2]=GameConfig.soundItemText+" "+GameConfig.switchOnText;
        } else {
            GameConfig.menuItems[2]=GameConfig.soundItemText+" "+GameConfig.switchOffText;
        } 
        if( save ){
            saveSetting( SoundManager.enabled );
        }
    }

    public final void play(int sound) {
        if (! enabled) {
            return;
        }
        if (players == null || sound < 0 || sound >= players.length || players[sound] == null) {
            return;
        }
        try {
            // Asking again for the sound that is already running leaves it playing instead of
            // restarting it.
            if (currentIndex == sound && players[sound].getState() == Player.STARTED) {
                return;
            }
            // Stopping also deallocates the previous player, which is why this one is prefetched
            // again before it starts.
            stopPlaying();
            currentIndex = sound;
            players[sound].prefetch();
            players[sound].start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final Player createPlayer(String resource, int isWav, int loopCount) {
        Player p = null;
        try {
            InputStream is = getClass().getResourceAsStream(resource);
            // A missing resource leaves the slot null, and play and stopPlaying skip null slots.
            if (is == null) return p;

            p = Manager.createPlayer(is, isWav != 0 ? "audio/x-wav" : "audio/midi");
            if (p != null) {
                p.realize();
                p.prefetch();
            }
            p.setLoopCount(loopCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }

    public static final void init() {
        if (instance == null) instance = new SoundManager();
    }

    public final void stopPlaying() {
        if (! enabled) {
            return;
        }
        // currentIndex stays -1 until the first play, so nothing is stopped before any sound has
        // started.
        if (players == null || currentIndex < 0 || players[currentIndex] == null) return;

        try {
            players[currentIndex].stop();
            players[currentIndex].deallocate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void toggle() {
        setEnabled( ! enabled, true );
    }

    /**
     * Opening with create set to true makes an empty store on first run, so the default of true is
     * returned; any exception also leaves true.
     */
    public static final boolean loadSetting() {
        RecordStore rs = null;
        boolean enabled = true;
        try {
            rs = RecordStore.openRecordStore(SaveStore.recordPrefix+"Sound", true);
            RecordEnumeration re =rs.enumerateRecords(null,null,true);
            if (re.hasNextElement()) {
                int recordId = re.nextRecordId();
                byte[] data = rs.getRecord(recordId);
                ByteArrayInputStream bai =  new ByteArrayInputStream(data);
                DataInputStream dis =  new DataInputStream(bai);
                enabled = dis.readBoolean();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enabled;
    }
}
