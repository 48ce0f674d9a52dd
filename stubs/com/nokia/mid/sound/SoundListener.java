// stand-in for the phone's nokia sound api: told when a sound changes state.
package com.nokia.mid.sound;

public interface SoundListener {

    void soundStateChanged(Sound sound, int event);

}
