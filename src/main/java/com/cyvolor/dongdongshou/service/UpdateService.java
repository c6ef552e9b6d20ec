/*
 * Downloads an APK from the URL in the apkURL extra on a background thread. Back on the main
 * thread, it then either opens the package installer on the saved file or shows a failure toast.
 * Each start request ends with stopSelf(startId), so the service stops only once its most recent
 * request has finished. START_NOT_STICKY means a killed service is not restarted to repeat the
 * download.
 */
package com.cyvolor.dongdongshou.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

/** 下载新版本安装包并打开安装 */
public class UpdateService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String apkURL = intent.getStringExtra("apkURL");
		new Thread() {
			@Override
			public void run() {
				final File file = download(apkURL);
				// The installer launch and the toast are posted to the main looper so that this UI
				// work runs off the download thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (file != null) {
							Intent install = new Intent(Intent.ACTION_VIEW);
							install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							// FLAG_ACTIVITY_NEW_TASK is required when a Service context starts an
							// activity, because a service has no task of its own.
							install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(install);
						} else {
							Toast.makeText(UpdateService.this, "更新下载失败！", Toast.LENGTH_SHORT).show();
						}
						stopSelf(startId);
					}
				});
			}
		}.start();
		return START_NOT_STICKY;
	}

	private File download(String apkURL) {
		File dir = new File(Environment.getExternalStorageDirectory(), "dongdongshou/update");
		dir.mkdirs();
		// The file name is the text after the last slash, so .../app.apk is saved as
		// dongdongshou/update/app.apk on external storage, and FileOutputStream replaces any
		// earlier file of that name.
		File file = new File(dir, apkURL.substring(apkURL.lastIndexOf("/") + 1));
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(apkURL).openConnection();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
				in.close();
			}
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
