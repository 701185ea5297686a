// Stand-in for the camera library's RecordingCallback, which no registry serves as a jar: told
// when a CameraView starts and stops recording.
package com.torderio.android.core.camera;

public interface RecordingCallback {

	void onRecordingStarted(String outputPath);

	void onRecordingStopped(String outputPath);
}
