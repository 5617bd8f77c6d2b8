/*
 * Plays a tone through the Nokia sound API, only when the game reports a Nokia device, ignoring
 * argument and null errors; with throttling on, a call is dropped until the previous sound should
 * have finished.
 */
import com.nokia.mid.sound.Sound;

public class SoundPlayer {
    static boolean throttling = false;
    static long nextPlayTime = 0;
    static int lastDuration = 0,
    		   lastLoops = 0;
    /**
     * If never set, play() silently does nothing, because the resulting NullPointerException is
     * caught.
     */
    static Main game;

    /*
     * Wrapper for playing game sounds. The Nokia sound class throws IllegalArgumentExceptions.
     */
    public static void play(int frequency, int duration, int volume, int loops) {
    	long thisTime = (new java.util.Date()).getTime();
    	long lastSound = 0;
    	// For example, a 200 ms sound with 2 loops started at time t blocks new sounds until
    	// t+100+400.
    	if (throttling) lastSound = nextPlayTime + lastDuration*lastLoops;
    	if (thisTime>lastSound) {
			nextPlayTime = thisTime+100;
			lastDuration = duration;
			lastLoops = loops;
	    	try {
	        	if (game.isNokia) {
		            Sound s = new Sound(frequency, duration);
		            s.setGain(volume);
		            s.play(loops);
	    		}
	    	}
	    	catch (IllegalArgumentException e) {
	    	}
	    	catch (NullPointerException e) {
	    	}
    	}
    }

}
