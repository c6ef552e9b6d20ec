/*
 * Records a voice message while the user holds down a button. Pressing shows an overlay and starts
 * an MP3 recording into a new timestamped file under the dongdongshou/record folder on external
 * storage. Releasing stops it and opens MaiHasAudioFillActivity with the file path, while a
 * cancelled gesture stops it without going on. A separate button opens MaiNoAudioFillActivity for
 * entry without audio.
 */
package com.cyvolor.dongdongshou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;

import com.buihha.audiorecorder.Mp3Recorder;
import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.base.BaseActivity;

import java.io.IOException;

public class MaiActivity extends BaseActivity implements View.OnClickListener {
	private View maudioDialog;
	private Mp3Recorder recorder;
	private String filePath;
	/**
	 * Computed once when the activity object is built, and passed to HelpActivity.mkdir in
	 * initView before any recording can start.
	 */
	private String ROOT = Environment.getExternalStorageDirectory().getPath() + "/dongdongshou/record/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mai);
		initView();
	}

	private void initView() {
		recorder = new Mp3Recorder();
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.noAudio).setOnClickListener(this);
		maudioDialog = findViewById(R.id.audioDialog);
		findViewById(R.id.startAudio).setOnTouchListener(new MyOnTouchListener());
		HelpActivity.mkdir(ROOT);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.noAudio:
			startActivity(new Intent(this, MaiNoAudioFillActivity.class));
			break;
		default:
			break;
		}
	}

	private class MyOnTouchListener implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				maudioDialog.setVisibility(View.VISIBLE);
				// Each press gets a new name, ROOT + "mai_record_<millis>.mp3", so earlier
				// recordings are never overwritten. The name is kept in filePath for the release
				// step.
				filePath = ROOT + "mai_record_" + System.currentTimeMillis() + ".mp3";
				try {
					// Failures to start or stop are only logged, and the overlay and navigation
					// steps still run.
					recorder.startRecording(filePath);
				} catch (IOException e) {
					Log.d("MaiActivity", "Start error");
				}
				break;
			case MotionEvent.ACTION_UP:
				maudioDialog.setVisibility(View.GONE);
				try {
					recorder.stopRecording();
				} catch (IOException e) {
					Log.d("MaiActivity", "Stop error");
				}
				Intent intent = new Intent(MaiActivity.this, MaiHasAudioFillActivity.class);
				intent.putExtra("filePath", filePath);
				startActivity(intent);
				break;
			// A cancelled gesture, for example when a parent view takes over the touch, stops the
			// recording but opens no next screen.
			case MotionEvent.ACTION_CANCEL:
				maudioDialog.setVisibility(View.GONE);
				try {
					recorder.stopRecording();
				} catch (IOException e) {
					Log.d("MaiActivity", "Stop error");
				}
				break;
			default:
				break;
			}
			// Returning true for ACTION_DOWN is what makes Android deliver the later UP and CANCEL
			// events of the same gesture to this listener.
			return true;
		}
	}
}
