// Stand-in for the camera library's default CameraListener, which no registry serves as a jar:
// records into a new time-stamped MP4 file in the app's movies folder and logs camera errors.
package com.torderio.android.core.camera;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class DefaultCameraListener implements CameraListener {

	private final Context context;

	public DefaultCameraListener(Context context) {
		this.context = context;
	}

	@Override
	public String getOutputPath() {
		File folder = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
		if (folder == null) {
			folder = context.getFilesDir();
		}
		return new File(folder, "VID_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
	}

	@Override
	public void onCameraError(Exception e) {
		Log.e("CameraView", "Camera error", e);
	}
}
