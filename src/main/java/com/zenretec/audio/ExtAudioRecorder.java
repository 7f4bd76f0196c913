/*
 * Records the microphone to a file in one of two ways. In the WAV path, start writes a placeholder
 * header, then starts the AudioRecord and a reader thread that appends raw PCM and tracks the
 * loudest sample; stop ends the loop, waits for the thread, then rewrites the header with the real
 * data length. The recording flag is shared by stop, getAmplitude and the reader loop.
 */
package com.zenretec.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 录音：未压缩时用AudioRecord录成WAV文件（16位单声道8000Hz），压缩时用MediaRecorder录成3gp。
 * getAmplitude返回0~13的音量级别，用于显示录音音量。
 */
public class ExtAudioRecorder {
	private static final int SAMPLE_RATE = 8000;

	private boolean compressed;
	private AudioRecord audioRecorder;
	private MediaRecorder mediaRecorder;
	private RandomAccessFile wavFile;
	private Thread readThread;
	private volatile boolean recording = false;
	private volatile int maxAmplitude = 0;
	private int payloadSize = 0;

	public ExtAudioRecorder(boolean compressed) {
		this.compressed = compressed;
	}

	public static ExtAudioRecorder getInstanse(boolean compressed) {
		return new ExtAudioRecorder(compressed);
	}

	// 开始录音，文件为dir+fileName
	public static void recordChat(ExtAudioRecorder recorder, String dir,
			String fileName) {
		try {
			File d = new File(dir);
			if (!d.exists()) {
				d.mkdirs();
			}
			recorder.start(dir + fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 停止录音
	public static void stopRecord(ExtAudioRecorder recorder) {
		if (recorder != null) {
			recorder.stop();
		}
	}

	public void start(String path) throws IOException {
		if (compressed) {
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mediaRecorder.setOutputFile(path);
			mediaRecorder.prepare();
			mediaRecorder.start();
			recording = true;
			return;
		}
		// The buffer is at least SAMPLE_RATE/5 = 1600 bytes, which is 800 16-bit samples or 0.1 s
		// of audio.
		final int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
				SAMPLE_RATE / 5);
		audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
				SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		wavFile = new RandomAccessFile(path, "rw");
		wavFile.setLength(0);
		// A zero-length header reserves the first 44 bytes; stop rewrites it once the length is
		// known.
		writeHeader(0);
		payloadSize = 0;
		audioRecorder.startRecording();
		recording = true;
		readThread = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[bufferSize];
				while (recording) {
					int n = audioRecorder.read(buffer, 0, buffer.length);
					if (n <= 0) {
						continue;
					}
					int max = 0;
					for (int i = 0; i + 1 < n; i += 2) {
						// Samples are little-endian: the low byte is masked and the high byte
						// keeps its sign, so the bytes 0x10 then 0x27 give 10000.
						int v = Math.abs((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8)));
						if (v > max) {
							max = v;
						}
					}
					// Keeps the largest peak until getAmplitude reads it and clears it.
					maxAmplitude = Math.max(maxAmplitude, max);
					try {
						wavFile.write(buffer, 0, n);
						payloadSize += n;
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		});
		readThread.start();
	}

	public void stop() {
		if (!recording) {
			return;
		}
		recording = false;
		try {
			if (compressed) {
				try {
					mediaRecorder.stop();
				} finally {
					mediaRecorder.release();
				}
				return;
			}
			// Waits up to 2 s for the reader's last write, so payloadSize is final before the
			// header is rewritten.
			readThread.join(2000);
			audioRecorder.stop();
			audioRecorder.release();
			writeHeader(payloadSize);
			wavFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 自上次调用以来的最大音量，换算为0~13级
	public int getAmplitude() {
		if (!recording) {
			return 0;
		}
		int max = compressed ? mediaRecorder.getMaxAmplitude() : maxAmplitude;
		maxAmplitude = 0;
		// Scales the peak to a level: a peak of 10000 gives 10000*14/32768 = 4.
		return max * 14 / 32768;
	}

	private void writeHeader(int dataLength) throws IOException {
		wavFile.seek(0);
		wavFile.writeBytes("RIFF");
		// RandomAccessFile writes big-endian, so reverseBytes makes each field little-endian as
		// WAV requires. The RIFF size is 36 header bytes plus the data, for example 16036 for one
		// second (16000 bytes).
		wavFile.writeInt(Integer.reverseBytes(36 + dataLength));
		wavFile.writeBytes("WAVEfmt ");
		wavFile.writeInt(Integer.reverseBytes(16));
		wavFile.writeShort(Short.reverseBytes((short) 1));
		wavFile.writeShort(Short.reverseBytes((short) 1));
		wavFile.writeInt(Integer.reverseBytes(SAMPLE_RATE));
		// A byte rate of 16000 per second and a block align of 2 follow from 8000 Hz mono 16-bit
		// audio.
		wavFile.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
		wavFile.writeShort(Short.reverseBytes((short) 2));
		wavFile.writeShort(Short.reverseBytes((short) 16));
		wavFile.writeBytes("data");
		wavFile.writeInt(Integer.reverseBytes(dataLength));
		// Moves the file pointer back to the end so the reader keeps appending after the header.
		wavFile.seek(wavFile.length());
	}
}
