/*
 * Plays 16-bit PCM audio through an AudioTrack in stream mode, using a ring of NUM_BUFFERS byte
 * arrays. The producer calls write_next_data to fill slot WRITE_BUF_INDEX. The PlayerProcess
 * thread, started by play, writes slot READ__BUF_INDEX to the track. The buffers and both indices
 * are static, so all instances share them. play must come before write_next_data, since it sizes
 * the slots and resets the indices; stop ends the thread and releases the track.
 */
package za.za.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class AudioTrackPlayer {
	/**
	 * play replaces this with NUM_BUFFERS arrays of audio_data_size bytes each.
	 */
	public static List<byte[]> all_bufs = new ArrayList<>();
	private AudioTrack audioPlayer;
	static int audiochannels;
	int audio_samplerate;
	int camindex = -22;
	static int audio_data_size = 0;
	/**
	 * With 750 slots, reading waits for 40 filled slots only on the first pass.
	 */
	public static int NUM_BUFFERS = 750; 
	public static int MIN_WRITE_BUF_INDEX_to_start_read = 40; 
	/**
	 * Both indices are volatile because one thread writes each of them and the other thread reads
	 * it.
	 */
	public static volatile int READ__BUF_INDEX = 0;
	public static volatile int WRITE_BUF_INDEX = 0;
	private int size;
	private Thread mThread = null;
	private int bytesread = 0;
	private int ret = 0;
	boolean it_first_cycle = true;

	private FileInputStream in = null;
	static int err = 0;
	public boolean isPlay = true;

	private void clear_all_bufs(){
		try {
			all_bufs = new ArrayList<byte[]>();
		}
		catch (Exception e) {
		}
	}

	/**
	 * audio_data_size must already be set. For example, a size of 1024 gives 750 × 1024 = 768,000
	 * bytes.
	 */
	private void create_all_bufs(){
		clear_all_bufs();
		byte[] bu = null;
		try {
			for (int i = 0; i < NUM_BUFFERS; i++) {
					bu = new byte[AudioTrackPlayer.audio_data_size];
				all_bufs.add(bu);
				}
		}
		catch (Exception e) {}

	}

	// copies 16-bit little-endian PCM data into the next ring buffer, applying the gain factor
	public void write_next_data(int camindex, byte[] data, int data_len, int Gain_Amplitue_Factor) {
		int j;
		int amplitude;
		boolean positive;
		// The length is clamped to the slot size, so longer input is truncated.
		data_len = (data_len <= AudioTrackPlayer.audio_data_size) ?  data_len   :  AudioTrackPlayer.audio_data_size;
		// If the buffers are missing or the list is empty, the data is dropped.
		if(WRITE_BUF_INDEX >= all_bufs.size()) {err =0; return; }
		// A factor equal to V.Gain_Amplitue_Factor copies the bytes unchanged.
		boolean no_gain = Gain_Amplitue_Factor == V.Gain_Amplitue_Factor;

		boolean write_failed = true;
		byte[] buf = null;
		
		try {
			buf = all_bufs.get(WRITE_BUF_INDEX);
			if (no_gain) {
				System.arraycopy(data, 0, buf, 0, data_len);
			}
			else {
				for (j = 0; j < data_len; j += 2) {
					// Each sample is little-endian: the low byte is data[j] and the high byte is
					// data[j+1]. The short cast restores the sign, so bytes 0x00, 0x80 give
					// -32768.
					amplitude = (short) (((data[j + 1] & 0xff) << 8) | (data[j] & 0xff));

					positive = amplitude >= 0;
					if (!positive) {
						amplitude = -amplitude;
						err = 0;
					}


					// This is fixed-point gain. With a shift of 8, for example, a factor of 512
					// turns 1000 into 2000. The magnitude is capped before the sign is restored,
					// so both signs stop at ±32700.
					amplitude = (amplitude * Gain_Amplitue_Factor) >> V.Gain_Amplitue_Factor_shl;
					if (amplitude > 32700) amplitude = 32700;

					if (!positive) amplitude = -amplitude;

					// The sample is written back in the same little-endian order.
					buf[j] = (byte) amplitude;
					buf[j + 1] = (byte) (amplitude >> 8);
				}
			}
			write_failed = false;
		}
		catch (Exception e) {}

		// The index advances only after a full copy, so a failed slot is overwritten by the next
		// call.
		if(write_failed) return;

		WRITE_BUF_INDEX++;
		if(WRITE_BUF_INDEX >= NUM_BUFFERS) {
			WRITE_BUF_INDEX = 0;
			}
		}


	/**
	 * Resets the ring and indices, then starts the track before the reader thread, so the first
	 * writes go to a playing track.
	 */
	public void play(int camindex, int audio_samplerate, int audiochannels, int audio_data_size) {
			this.camindex = camindex;
			this.audio_samplerate = audio_samplerate;
			this.audiochannels = audiochannels;
			this.audio_data_size = audio_data_size;
			create_all_bufs();
			READ__BUF_INDEX = 0;
			WRITE_BUF_INDEX = 0;
			isPlay = true;
			it_first_cycle = true;
		    bytesread = 0;
			ret = 0;
			audioPlayer = createAudioPlayer();
			if (audioPlayer == null) return;
			audioPlayer.play();
			mThread = new Thread(new PlayerProcess());
			mThread.start();
		}

		private int get_AudioFormat_CHANNEL() {
			// A value of 2 selects stereo; any other value selects mono.
			return (audiochannels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
			}

		private AudioTrack createAudioPlayer() {
			// The track's buffer is the platform minimum for this rate, channel mask and 16-bit
			// encoding.
			int bufferSize = AudioTrack.getMinBufferSize(audio_samplerate, get_AudioFormat_CHANNEL(),
					AudioFormat.ENCODING_PCM_16BIT);
					
			return new AudioTrack(AudioManager.STREAM_MUSIC, audio_samplerate, get_AudioFormat_CHANNEL(),
					AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		}

		/**
		 * Clearing isPlay and interrupting both end the reader loop on its next check. The track
		 * is stopped and released here as well.
		 */
		public void stop() {
			try {
				isPlay = false;
				if (mThread != null) {
					mThread.interrupt();
					mThread = null;
				}

				if (audioPlayer != null) {
					audioPlayer.stop();
					audioPlayer.release();
					audioPlayer = null;
				}
			}
			catch (Exception e) {}
		}

	
	public void pause222222() {
		}


		private class PlayerProcess implements Runnable {
			@Override
			public void run() {

				try {
					// Audio priority reduces gaps while the thread feeds the track.
					Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
				 }
				catch(Exception e){}
				while (isPlay && !Thread.currentThread().isInterrupted()) {
					// on the first pass wait until enough buffers are written before reading, and
					// wait whenever the reader has caught up with the writer, so no slot plays twice
					if((it_first_cycle && (WRITE_BUF_INDEX < AudioTrackPlayer.MIN_WRITE_BUF_INDEX_to_start_read))
							|| (READ__BUF_INDEX >= all_bufs.size()) || (READ__BUF_INDEX == WRITE_BUF_INDEX)){
						Utils.do_sleep(2);
						continue;
						}
					byte[] bu = null;

					try {
						bu = all_bufs.get(READ__BUF_INDEX);
						// A blocking stream-mode write paces the loop to the playback rate.
						audioPlayer.write(bu, 0, audio_data_size);
					}
					catch(Exception e){}

					READ__BUF_INDEX++;
					if (READ__BUF_INDEX >= NUM_BUFFERS) {
						// first_cycle is cleared after the first wrap, so the 40-slot wait happens
						// once per play.
						it_first_cycle = false;
						READ__BUF_INDEX = 0;
					}
				}
				try {

					// The thread releases the track only if it is still initialized and not
					// already set to null.
					if(audioPlayer != null) {
						if(audioPlayer.getState()  == AudioTrack.STATE_INITIALIZED) {
							audioPlayer.stop();
							audioPlayer.release();
						}
					}
				}
				catch(Exception e){}
			}
		}

}
