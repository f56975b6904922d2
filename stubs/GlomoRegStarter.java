/*
 * Stand-in for the publisher's registration (billing) service, which cannot be had here.
 * It registers nothing and the game stays unpaid; nothing in the game reads it.
 */
import javax.microedition.midlet.MIDlet;

public final class GlomoRegStarter {

	public static void start(MIDlet midlet) {
	}
}
