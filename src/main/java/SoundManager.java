/*
 * Plays sound clips packed in one resource, loading each on first use, and keeps effect and
 * vibration settings in a record store. The BaseCanvas constructor creates the instance, which
 * sizes the clip table, loads settings and becomes the listener of every loaded Sound, so it must
 * exist before any playSound call. playSound stops the current clip, loads the requested one if
 * needed and plays it once or looping; soundStateChanged restarts a looping clip when it ends. All
 * state is static and shared through methods synchronized on the class.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

public final class SoundManager implements SoundListener {

    // state.
    private static boolean effectsEnabled = true;
    private static boolean vibrationEnabled;
    private static boolean lightsEnabled;
    private static Sound[] sounds;
    private static int currentSound = -1;

    // singleton.
    private static SoundManager instance;
    private static boolean looping;

    /**
     * length sets how many clip slots exist; an index outside it throws inside playSound and is
     * swallowed there.
     */
    protected SoundManager(short length) {

        // init.
        sounds = new Sound[length];
        loadSettings();

        instance = this;

    }

    // load sound from jar.
    private static synchronized void loadSound(int i) {

        try {

            // get stream.
            DataInputStream in = RecordStore.openResource("/sound.dat");
            // The header is a count then count+1 offsets; clip i spans offsets[i] to offsets[i+1],
            // counted from the end of the header, so with offsets 0, 100, 250 clip 1 skips 100
            // bytes and reads 150.
            int[] offsets = new int[in.readInt() + 1];

            for (int ii = 0; ii < offsets.length; ii++) {
                offsets[ii] = in.readInt();
            }

            // create byte array.
            byte[] data = new byte[offsets[i + 1] - offsets[i]];

            // load sound.
            in.skip(offsets[i]);
            in.readFully(data);
            sounds[i] = new Sound(data, 1);
            sounds[i].init(data, 1);
            sounds[i].setGain(200);
            // Registers the instance as listener so the end of a looping clip can restart it.
            sounds[i].setSoundListener(instance);

            // close.
            in.close();

        } catch (Exception e) { }

    }

    // play sound.
    public static synchronized void playSound(int i, boolean loop) {

        // play.
        if (effectsEnabled) {

            try {

                // A looping request for the clip already current is ignored so the track is not
                // restarted, while a one-shot request always stops and replays.
                if (currentSound != i || !loop) {

                    // stop.
                    if (currentSound != -1) {
                        stopSound(currentSound);
                    }

                    // init if necessary.
                    if (sounds[i] == null) {
                        loadSound(i);
                    }

                    // play back.
                    looping = loop;

                    // Loop count 0 is used for looping and 1 for a single play.
                    if (loop) {
                        sounds[i].play(0);
                    }

                    else {
                        sounds[i].play(1);
                    }

                    // set current.
                    currentSound = i;

                }

            } catch (Exception e) { }

        }

    }

    // stop.
    private static synchronized void stopSound(int i) {

        // stop.
        if (i != -1 && (currentSound == i && sounds[i] != null)) {

            // stop sound.
            boolean l = looping;
            // looping is cleared before stop so the stop event reaching soundStateChanged does not
            // restart the clip.
            looping = false;
            sounds[i].stop();

            // garbage collect.
            if (l) {
                // Looping clips are dropped after stopping and reloaded on next use; one-shot
                // clips stay cached.
                sounds[i] = null;
            }

            // reset.
            currentSound = -1;

        }

    }

    // stop all.
    public static synchronized void stopAll() {

        // loop.
        for (int i = 0; i < sounds.length; i++) {
            // stopSound only acts on the current index, so at most one clip is actually stopped.
            stopSound(i);
        }

    }

    public static void vibrate() {

        try {

            // vibrate.
            if (vibrationEnabled) {
                DeviceControl.startVibra(100, 200);
            }

        } catch (Exception e) { }

    }

    // flash.
    public static void flashLights() {

        // pulse.
        if (lightsEnabled) {
            DeviceControl.setLights(0, 100);
        }

    }

    private static void loadSettings() {
        
    	// load from rms.
    	if (RecordStore.exists("GameEffect")) {

    		// Record 1 holds the effects flag and record 2 the vibration flag, each one byte where
    		// nonzero means on.
    		byte[] effects = RecordStore.read("GameEffect", 1);
    		byte[] vibration = RecordStore.read("GameEffect", 2);

    		// set.
    		setEffectsEnabled(effects[0] != 0);
    		setVibrationEnabled(vibration[0] != 0);

    	} 
    	
        // create rms.
        else {

            // create and init.
            RecordStore.create("GameEffect");
            // First run writes effects on and vibration off, matching the field defaults.
            RecordStore.write("GameEffect", new byte[] { 1 });
            RecordStore.write("GameEffect", new byte[1]);

        }
        
    }

    // getter/setter.
    public static boolean isEffectsEnabled() {
        return effectsEnabled;
    }

    public static void setEffectsEnabled(boolean flag) {
        
        // save to rms.
        RecordStore.write("GameEffect", 1, new byte[] { (byte) (flag ? 1 : 0) });

        // set.
        effectsEnabled = flag;

        // Turning effects off also stops whatever is playing; stopSound ignores -1 when nothing
        // is.
        if (!flag) {
            stopSound(currentSound);
        }

    }
    
    private static void setVibrationEnabled(boolean flag) {

        // save to rms.
        RecordStore.write("GameEffect", 2, new byte[] { (byte) (flag ? 1 : 0) });
        vibrationEnabled = flag;
        
    }
    
    public final void soundStateChanged(Sound sound, int event) {

        // replay a looping sound when it stops, under the lock that play and stop take.
        synchronized (SoundManager.class) {

            if (looping) {

                // Restarts only when event 1 arrives for the current clip while looping is still
                // set.
                if (event == 1) {

                    // replay.
                    if (currentSound != -1 && sounds[currentSound] != null && (sound != null && sound.equals(sounds[currentSound]))) {
                        sound.play(0);
                    }

                }

            }

        }

    }

}
