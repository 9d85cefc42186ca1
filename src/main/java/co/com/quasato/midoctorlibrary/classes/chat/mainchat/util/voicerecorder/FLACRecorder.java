package co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.voicerecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.voicerecorder.jni.FLACStreamEncoder;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * An actual runnable recorder, i.e. something that does the audio capture,
 * through the Android audio APIs.
 */
public class FLACRecorder extends Thread
{
	private static final String LTAG = "FLACRecorder";

	/** Capture successful. */
	public static final int MSG_OK = 0;
	/** Capture failed, invalid format or recorder. */
	public static final int MSG_INVALID_FORMAT = 1;
	/** Capture hardware not available. */
	public static final int MSG_HARDWARE_UNAVAILABLE = 2;
	/** Invalid argument for the encoder. (the message object contains details) */
	public static final int MSG_ILLEGAL_ARGUMENT = 3;
	/** Reading from the audio recorder failed. */
	public static final int MSG_READ_ERROR = 4;
	/** Unable to write recording. */
	public static final int MSG_WRITE_ERROR = 5;
	/** This message will contain a reference to an Amplitudes object. */
	public static final int MSG_AMPLITUDES = 6;

	private Handler mHandler;

	private String mPath;

	private FLACStreamEncoder mEncoder;
	/**
	 * Running duration in milliseconds, even though getDuration() reports seconds.
	 */
	private double mDuration;

	private int sampleRate;

	/**
	 * The capture loop in run() ends only when this is cleared. run() itself only ever sets it to
	 * true.
	 */
	volatile boolean mShouldRun;
	private volatile boolean mShouldRecord = false;

	/**
	 * Constructor, to initialize based on a Handler to receive events and
	 * the output file name to write captured audio to.
	 * @param path
	 * @param h
	 */
	public FLACRecorder(String path, Handler h)
	{
		mPath = path;
		mHandler = h;

		Log.d(LTAG, "New FLACRecorder, path: " + mPath);
	}

	/** Returns the sample rate the recorder is currently writing with. */
	public int getSampleRate()
	{
		return sampleRate;
	}

	/** Call this to resume recording. */
	public void resumeRecording() { mShouldRecord = true; }
	/** Call this to pause recording. */
	public void pauseRecording() { mShouldRecord = false; }

	/** Returns the recording state. */
	public boolean isRecording()
	{
		return mShouldRun && mShouldRecord;
	}

	/** Returns the current duration in seconds. */
	public double getDuration()
	{
		return mDuration / 1000.0;
	}

	/** Returns the amplitude information contained in the most recently
	 * captured audio block. */
	public Amplitudes getAmplitudes()
	{
		// Null until run() has built the encoder, and again after the capture loop has released
		// it. Read once: the recorder thread may clear the field meanwhile.
		FLACStreamEncoder encoder = mEncoder;
		if (encoder ==  null)
			return null;

		Amplitudes result = new Amplitudes();

		// Cast to long drops the fractional milliseconds.
		result.mPosition = (long)mDuration;
		result.mPeak = encoder.getMaxAmplitude();
		result.mAverage = encoder.getAverageAmplitude();

		return result;
	}

	@Override
    public void run()
    {
		// Search order: 16-bit before 8-bit, highest rate first, mono before stereo. The first
		// combination whose AudioRecord initializes is kept.
		int[] formats = { AudioFormat.ENCODING_PCM_16BIT,
							AudioFormat.ENCODING_PCM_8BIT };
		int[] rates = { 44100, 22050, 11025, 8000 };
		int[] configs = { AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.CHANNEL_IN_STEREO };

		int bufsize = AudioRecord.ERROR_BAD_VALUE;
		int bpf = AudioRecord.ERROR;
		int srchosen = AudioRecord.ERROR;

		boolean found = false;
		AudioRecord r = null;

		// Try every format / rate / channel combination until a recorder initializes.
		for (int fi = 0; !found && fi < formats.length; ++fi) {
			bpf = formats[fi];

			for (int si = 0; !found && si < rates.length; ++si) {
				sampleRate = rates[si];

				for (int ci = 0; !found && ci < configs.length; ++ci) {
					srchosen = configs[ci];

					Log.d(LTAG, "Trying: " + bpf + "/" + srchosen + "/" + sampleRate);

					bufsize = AudioRecord.getMinBufferSize(sampleRate,
							srchosen, bpf);
					bufsize *= 2;

					Log.d(LTAG, "Bufsize: " + bufsize);

					if (bufsize == AudioRecord.ERROR_BAD_VALUE)
						continue;

					// ERROR means the hardware could not be queried at all, so trying other
					// combinations is pointless and the thread ends without recording.
					if (bufsize == AudioRecord.ERROR) {
						Log.e(LTAG, "Unable to query hardware!");

						mHandler.obtainMessage(MSG_HARDWARE_UNAVAILABLE).sendToTarget();
						return;
					}

					try {
						r = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, srchosen, bpf, bufsize);

						if (r.getState() == AudioRecord.STATE_INITIALIZED)
							found = true;
					} catch (IllegalArgumentException e) {
						Log.e(LTAG, "Failed to set up recorder!");
						r = null;
					}
				}
			}
		}

        if (!found) {
        	Log.e(LTAG, "Sample rate, channel config or format not supported!");
        	mHandler.obtainMessage(MSG_INVALID_FORMAT).sendToTarget();
        	return;
        } else {
        	Log.d(LTAG, "Using: " + bpf + "/" + srchosen + "/" + sampleRate);
        }

        // Assume it must be alright at this point.
        mShouldRun = true;

        try {
            int bitsPerSample = mapFormat(bpf);
            int channels = mapChannelConfig(srchosen);
			// Bytes of PCM per second of audio, e.g. 44100 Hz * 2 bytes * 1 channel = 88200. Both
			// mapped values are non-zero here because bpf and srchosen come from the arrays above.
			int bytesPerSecond = sampleRate * (bitsPerSample / 8) * channels;

        	Log.d(LTAG, "Setting up encoder " + mPath 
        			+ " rate: " + sampleRate
        			+ " channels: " + channels
        			+ " format " + bitsPerSample);

			mEncoder = new FLACStreamEncoder(mPath, sampleRate, channels, bitsPerSample);
			mDuration = 0;

			// One direct buffer is reused for every read, and each read fills at most bufsize
			// bytes.
			ByteBuffer buf = ByteBuffer.allocateDirect(bufsize);

			boolean lastShouldRecord = false;

			while (mShouldRun) {
                // Start and stop are applied only when the requested state changes, so each is
                // called once per transition. Pausing flushes the encoder, so the audio written so
                // far reaches the file.
                if (mShouldRecord != lastShouldRecord) {
                    if (mShouldRecord) {
                        Log.d(LTAG, "Start recording!");
                        r.startRecording();
                    } else {
                        Log.d(LTAG, "Stop recording!");

                        r.stop();
                        mEncoder.flush();
                    }

                    lastShouldRecord = mShouldRecord;
                }

                if (mShouldRecord) {
                    int result = r.read(buf, bufsize);

                    // Read errors are reported to the handler, but the loop keeps running.
                    switch (result) {
                        case AudioRecord.ERROR_BAD_VALUE:
                            Log.e(LTAG, "Bad value.");
                            mHandler.obtainMessage(MSG_READ_ERROR).sendToTarget();

                            break;

                        case AudioRecord.ERROR_INVALID_OPERATION:
                            Log.e(LTAG, "Invalid operation.");
                            mHandler.obtainMessage(MSG_READ_ERROR).sendToTarget();

                            break;

                        default:
                            if (result > 0) {
                                // Each read advances the duration by its share of a second, e.g.
                                // 8820 bytes at 88200 bytes/s adds 100 ms.
                                double appDuration =
                                        bytesPerSecond == 0 ? 0.0 : ((double) result) * 1000.0 / ((double) bytesPerSecond);
                                mDuration += appDuration;

                                int w = mEncoder.write(buf, result);

                                // A short write is reported and no amplitude message is sent for
                                // that block.
                                if (w != result) {
                                    Log.e(LTAG, "Attempted to write " + result
                                            + " but only wrote " + w);
                                    mHandler.obtainMessage(MSG_WRITE_ERROR).sendToTarget();
                                } else {
                                    Amplitudes amp = getAmplitudes();
                                    mHandler.obtainMessage(MSG_AMPLITUDES, amp).sendToTarget();
                                }
                            }

                            break;
                    }
                }
			}

			r.release();

			mEncoder.release();
			mEncoder = null;
		} catch (IllegalArgumentException e) {
			Log.e(LTAG, "Illegal argument: " + e.getMessage());
			mHandler.obtainMessage(MSG_ILLEGAL_ARGUMENT, e.getMessage()).sendToTarget();
		}

		// Sent after a normal end of the loop and also after an IllegalArgumentException from
		// setup. The early returns above never reach it.
		mHandler.obtainMessage(MSG_OK).sendToTarget();
    }

    /**
     * Channel count for a capture config, or 0 for anything other than mono or stereo.
     */
    public static int mapChannelConfig(int c)
    {
    	switch (c) {
			case AudioFormat.CHANNEL_IN_MONO:
				return 1;

			case AudioFormat.CHANNEL_IN_STEREO:
				return 2;
		}

    	return 0;
    }
    /**
     * Bits per sample for a PCM encoding, or 0 for anything other than 8- or 16-bit.
     */
    public static int mapFormat(int f)
    {
    	switch (f) {
			case AudioFormat.ENCODING_PCM_8BIT:
				return 8;

			case AudioFormat.ENCODING_PCM_16BIT:
				return 16;
		}

    	return 0;
    }

	/**
	 * Amplitude snapshot: mPosition is in milliseconds, and the peak and average come from the
	 * encoder.
	 */
	public static class Amplitudes {
		long mPosition;
		float mPeak;
		float mAverage;

		public Amplitudes()
		{	}

		public Amplitudes(Amplitudes src)
		{
			mPosition = src.mPosition;
			mPeak = src.mPeak;
			mAverage = src.mAverage;
		}

		@Override
		public String toString()
		{
			// Printed as position, then average, then peak.
			return String.format(Locale.US, "%dms: %f/%f", mPosition, mAverage, mPeak);
		}

		public void accumulate(Amplitudes src)
		{
			// Accumulate average weighted by the length of each block.
			long oldPosition = mPosition;
			mPosition += src.mPosition;

			if (src.mPeak > mPeak)
				mPeak = src.mPeak;

			// Example: 100 ms at average 0.2 plus 300 ms at average 0.6 gives 400 ms at 0.2*0.25 +
			// 0.6*0.75 = 0.5.
			mAverage = mAverage * ((float)oldPosition / mPosition)
					+ src.mAverage * ((float)src.mPosition / mPosition);
		}
	}
}
