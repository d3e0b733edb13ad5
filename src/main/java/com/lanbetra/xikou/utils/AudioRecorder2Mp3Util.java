/*
 * Records 16-bit mono PCM at 8000 Hz from the microphone into <name>.raw in the app's audio folder
 * on a background thread, then on stop encodes that file to <name>.mp3 and deletes the raw file.
 * Calls go startRecording, then stopRecordingAndConvertFile; close releases the microphone and
 * cleanFile removes a leftover file.
 */
package com.lanbetra.xikou.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone as PCM into the app's audio folder and encodes it to MP3.
 */
public class AudioRecorder2Mp3Util {

	private static final int SAMPLE_RATE = 8000;
	private static final String PARENT_FOLDER = "com.lanbetra.xikou";
	private static final String SUB_FOLDER = "audio";

	private File rawFile;
	private File mp3File;
	private AudioRecord audioRecord;
	private Thread recordThread;
	private volatile boolean isRecording = false;

	public AudioRecorder2Mp3Util(String name) {
		MyResource.createFile(PARENT_FOLDER, SUB_FOLDER);
		// Both files share one name in one folder, e.g. name a1 gives a1.raw and a1.mp3.
		String folder = MyResource.getPhoneRootPath() + "/" + PARENT_FOLDER + "/" + SUB_FOLDER + "/";
		rawFile = new File(folder + name + ".raw");
		mp3File = new File(folder + name + ".mp3");
	}

	public void startRecording() throws IOException {
		// The read buffer takes the device's minimum size for this format.
		final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		final FileOutputStream out = new FileOutputStream(rawFile);
		final AudioRecord recorder = audioRecord;
		audioRecord.startRecording();
		isRecording = true;
		recordThread = new Thread() {
			public void run() {
				byte[] buffer = new byte[bufferSize];
				try {
					// isRecording is volatile so the flag cleared by stop or close is seen by this
					// thread; the output stream is closed only after the loop ends.
					while (isRecording) {
						int read = recorder.read(buffer, 0, buffer.length);
						if (read > 0) {
							out.write(buffer, 0, read);
						}
					}
					out.close();
				} catch (IOException e) {
					Log.i("AudioRecorder2Mp3Util", e.toString());
				}
			}
		};
		recordThread.start();
	}

	/**
	 * Stops recording and returns the MP3 made from it; the PCM file is removed.
	 */
	public File stopRecordingAndConvertFile() throws Exception {
		isRecording = false;
		// Joining first ensures the thread has written its last bytes and closed the raw file
		// before it is read below; recordThread is null if startRecording never ran.
		recordThread.join();
		audioRecord.stop();
		// Tells the encoder what the raw file holds: 8000 Hz, 16-bit samples, one channel, signed,
		// and not big-endian.
		LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
				32, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		byte[] pcm = new byte[encoder.getPCMBufferSize()];
		byte[] mp3 = new byte[encoder.getMP3BufferSize()];
		FileInputStream in = new FileInputStream(rawFile);
		FileOutputStream out = new FileOutputStream(mp3File);
		int read;
		while ((read = in.read(pcm)) > 0) {
			// encodeBuffer returns how many MP3 bytes it put into mp3, so only those are written.
			out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
		}
		// encodeFinish flushes the frames the encoder still holds; without it the end of the
		// recording is lost.
		out.write(mp3, 0, encoder.encodeFinish(mp3));
		encoder.close();
		in.close();
		out.close();
		rawFile.delete();
		return mp3File;
	}

	/**
	 * Ends a recording that is still running and releases the microphone.
	 */
	public void close() {
		isRecording = false;
		if (audioRecord != null) {
			// close leaves the raw file in place; cleanFile(1) removes it.
			audioRecord.release();
			audioRecord = null;
		}
	}

	/**
	 * Removes a file of this recording: 1 the PCM recording, 2 the MP3.
	 */
	public void cleanFile(int type) {
		(type == 2 ? mp3File : rawFile).delete();
	}
}
