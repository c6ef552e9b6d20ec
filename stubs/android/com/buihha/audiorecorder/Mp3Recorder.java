// Stand-in for the Mp3Recorder microphone library: a "recording" is a short MP3 of silent frames written
// to the given path (parent folders created).
package com.buihha.audiorecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Mp3Recorder {
	private FileOutputStream out;

	public void startRecording(String path) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		out = new FileOutputStream(file);
	}

	public void stopRecording() throws IOException {
		if (out == null)
			return;
		// MPEG-1 Layer III, 128 kbit/s, 44.1 kHz frames (417 bytes) with empty audio data: about one second.
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0xC4;
		for (int i = 0; i < 38; i++)
			out.write(frame);
		out.close();
		out = null;
	}
}
