/*
 * The audio player: one javax.microedition.media Player per file of the loaded sound group. Flag
 * bit 1 of an entry puts it on channel 1 instead of channel 0, each channel has its own volume
 * (0 to 100; 0 keeps it silent), and a sound that starts stops whatever its channel was playing.
 * A file that cannot be loaded or played stays silent and the game goes on.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	private Player[] players;
	private byte[] channels;
	private byte[] volumes;
	private boolean enabled;

	public SoundPlayer(int channelCount) {
		volumes = new byte[channelCount];
		for (int i = 0; i < channelCount; ++i) {
			volumes[i] = 100;
		}
	}

	/**
	 * Replaces the loaded group: types[i] 0 is a MIDI file and any other value a WAV file.
	 */
	public void load(String[] paths, byte[] types, byte[] flags) {
		if (players != null) {
			for (int i = 0; i < players.length; ++i) {
				if (players[i] != null) {
					players[i].close();
				}
			}
		}
		players = new Player[paths.length];
		channels = new byte[paths.length];
		for (int i = 0; i < paths.length; ++i) {
			load(i, paths[i], types[i], flags[i]);
		}
	}

	/**
	 * Replaces the sound in one slot of the loaded group.
	 */
	public void load(int slot, String path, byte type, byte flags) {
		if (players[slot] != null) {
			players[slot].close();
			players[slot] = null;
		}
		channels[slot] = (byte) ((flags & 1) < volumes.length ? flags & 1 : 0);
		try {
			Player player = Manager.createPlayer(getClass().getResourceAsStream(path), type == 0 ? "audio/midi" : "audio/x-wav");
			player.realize();
			player.prefetch();
			players[slot] = player;
		} catch (Throwable t) {
			// a missing or unplayable file stays silent
		}
	}

	/**
	 * Plays a slot from its start, loops times in all (-1 without end), unless the player is
	 * disabled, the slot is empty or its channel is at volume 0.
	 */
	public void play(int slot, int loops) {
		Player player;
		if (!enabled || players == null || slot >= players.length || (player = players[slot]) == null || volumes[channels[slot]] == 0) {
			return;
		}
		halt(channels[slot]);
		try {
			player.setLoopCount(loops);
			player.setMediaTime(0);
			setLevel(player, volumes[channels[slot]]);
			player.start();
		} catch (Throwable t) {
			// a sound that cannot play is skipped
		}
	}

	/**
	 * Stops the players of one channel, or of all channels for -1.
	 */
	private void halt(int channel) {
		if (players == null) {
			return;
		}
		for (int i = 0; i < players.length; ++i) {
			if (players[i] != null && (channel < 0 || channels[i] == channel)) {
				try {
					players[i].stop();
				} catch (Throwable t) {
				}
			}
		}
	}

	private static void setLevel(Player player, int level) {
		try {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(level);
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Halts every sound; the group stays loaded and ready.
	 */
	public void pause() {
		halt(-1);
	}

	/**
	 * Halts every sound and lets go of the players' resources; a later play takes them again.
	 */
	public void stop() {
		halt(-1);
		if (players != null) {
			for (int i = 0; i < players.length; ++i) {
				if (players[i] != null) {
					players[i].deallocate();
				}
			}
		}
	}

	/**
	 * Lowers the sounds now playing to silence over about half a second, then stops them.
	 */
	public void fadeOut() {
		final Player[] players = this.players;
		final byte[] channels = this.channels;
		if (players == null) {
			return;
		}
		new Thread() {
			public void run() {
				try {
					for (int step = 5; step-- != 0; ) {
						for (int i = 0; i < players.length; ++i) {
							if (players[i] != null && players[i].getState() == Player.STARTED) {
								setLevel(players[i], volumes[channels[i]] * step / 5);
							}
						}
						Thread.sleep(100);
					}
					for (int i = 0; i < players.length; ++i) {
						if (players[i] != null) {
							players[i].stop();
						}
					}
				} catch (Throwable t) {
					// the group may have been replaced meanwhile
				}
			}
		}.start();
	}

	/**
	 * Turning the player off halts what plays; play does nothing until it is turned on.
	 */
	public void setEnabled(boolean on) {
		enabled = on;
		if (!on) {
			halt(-1);
		}
	}

	/**
	 * Sets a channel's volume, also for what it plays now; 0 stops it.
	 */
	public void setVolume(int channel, byte level) {
		volumes[channel] = level;
		if (players == null) {
			return;
		}
		if (level == 0) {
			halt(channel);
			return;
		}
		for (int i = 0; i < players.length; ++i) {
			if (players[i] != null && channels[i] == channel) {
				setLevel(players[i], level);
			}
		}
	}
}
