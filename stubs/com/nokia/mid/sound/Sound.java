// stand-in for the phone's nokia sound api: the speaker is a device, so each call prints a line.
package com.nokia.mid.sound;

public class Sound {

    private byte[] data;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void init(byte[] data, int type) {
        this.data = data;
        System.out.println("sound init " + data.length + " bytes type " + type);
    }

    public void setGain(int gain) {
        System.out.println("sound gain " + gain);
    }

    public void setSoundListener(SoundListener listener) {
        System.out.println("sound listener " + (listener != null));
    }

    public void play(int loop) {
        System.out.println("sound play " + data.length + " bytes loop " + loop);
    }

    public void stop() {
        System.out.println("sound stop " + data.length + " bytes");
    }

}
