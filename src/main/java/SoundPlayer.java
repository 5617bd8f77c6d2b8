import com.nokia.mid.sound.Sound;

public class SoundPlayer {
    static boolean throttling = false;
    static long nextPlayTime = 0;
    static int lastFrequency = 0,
    		   lastDuration = 0;
    static Main game;

    /*
     * Wrapper for playing game sounds. The Nokia sound class throws IllegalArgumentExceptions.
     */
    public static void play(int frequency, int duration, int volume, int tracks) {
    	long thisTime = (new java.util.Date()).getTime();
    	long lastSound = 0;
    	if (throttling) lastSound = nextPlayTime + lastFrequency*lastDuration;
    	if (thisTime>lastSound) {
			nextPlayTime = thisTime+100;
			lastFrequency = duration;
			lastDuration = tracks;
	    	try {
	        	if (game.isNokia) {
		            Sound s = new Sound(frequency, duration);
		            s.setGain(volume);
		            s.play(tracks);
	    		}
	    	}
	    	catch (IllegalArgumentException e) {
	    	}
	    	catch (NullPointerException e) {
	    	}
    	}
    }

}
