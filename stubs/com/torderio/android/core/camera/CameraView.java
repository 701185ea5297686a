// Stand-in for the camera library's CameraView, which no registry serves as a jar: a camera
// preview that records video, over android.hardware.Camera and MediaRecorder.
package com.torderio.android.core.camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

public class CameraView extends FrameLayout implements SurfaceHolder.Callback {

	private final SurfaceView surfaceView;
	private CameraListener cameraListener;
	private RecordingCallback recordingCallback;
	private Camera camera;
	private MediaRecorder recorder;
	private int cameraId;
	private boolean surfaceReady;
	private boolean audioEnabled = true;
	private boolean flashOn;
	private boolean paused;
	/** the file set by setOutputPath; null asks the listener for a new one each recording */
	private String outputPath;
	/** the file of the current or last recording */
	private String recordingPath;

	public CameraView(Context context) {
		super(context);
		surfaceView = new SurfaceView(context);
		surfaceView.getHolder().addCallback(this);
		addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setCameraListener(CameraListener cameraListener) {
		this.cameraListener = cameraListener;
	}

	public void setCameraCallback(RecordingCallback recordingCallback) {
		this.recordingCallback = recordingCallback;
	}

	/** Opens the camera; the preview starts as soon as the surface is there. */
	public void resume() {
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			cameraListener.onCameraError(e);
			return;
		}
		flashOn = false;
		if (surfaceReady) {
			startPreview();
		}
	}

	public void pause() {
		releaseCamera();
	}

	public void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void restartPreview() {
		if (camera != null) {
			camera.stopPreview();
			startPreview();
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(surfaceView.getHolder());
		} catch (IOException e) {
			cameraListener.onCameraError(e);
			return;
		}
		int rotation = rotation();
		boolean front = getCameraInfo(cameraId).facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		camera.setDisplayOrientation(front ? (360 - rotation) % 360 : rotation);
		camera.startPreview();
	}

	/** How far the camera's picture must turn to stand upright on the display as it is now. */
	private int rotation() {
		CameraInfo info = getCameraInfo(cameraId);
		int degrees = 90 * ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (info.orientation + degrees) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		restartPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		if (camera != null) {
			camera.stopPreview();
		}
	}

	/**
	 * Records the preview (and the microphone unless audio is off) into the path set with
	 * setOutputPath, or else a new one from the listener, in the camera's high quality profile.
	 */
	public void startRecording() throws Exception {
		recordingPath = outputPath != null ? outputPath : cameraListener.getOutputPath();
		CamcorderProfile profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
		camera.unlock();
		recorder = new MediaRecorder();
		try {
			recorder.setCamera(camera);
			if (audioEnabled) {
				recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			}
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			if (audioEnabled) {
				recorder.setProfile(profile);
			} else {
				recorder.setOutputFormat(profile.fileFormat);
				recorder.setVideoFrameRate(profile.videoFrameRate);
				recorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
				recorder.setVideoEncodingBitRate(profile.videoBitRate);
				recorder.setVideoEncoder(profile.videoCodec);
			}
			recorder.setOutputFile(recordingPath);
			recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
			recorder.setOrientationHint(rotation());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			recorder.release();
			recorder = null;
			camera.lock();
			throw e;
		}
		paused = false;
		if (recordingCallback != null) {
			recordingCallback.onRecordingStarted(recordingPath);
		}
	}

	/** Ends the recording and takes the camera back for the preview. */
	public void stopRecording() throws IOException {
		try {
			recorder.stop();
		} finally {
			recorder.release();
			recorder = null;
			paused = false;
			camera.reconnect();
		}
		if (recordingCallback != null) {
			recordingCallback.onRecordingStopped(recordingPath);
		}
	}

	public boolean isRecording() {
		return recorder != null;
	}

	public void pauseRecording() {
		recorder.pause();
		paused = true;
	}

	public void resumeRecording() {
		recorder.resume();
		paused = false;
	}

	public boolean isPaused() {
		return paused;
	}

	/** The facing of the camera in use: Camera.CameraInfo.CAMERA_FACING_BACK or _FRONT. */
	public int getCameraMode() {
		return getCameraInfo(cameraId).facing;
	}

	public void setAudioEnabled(boolean enabled) {
		audioEnabled = enabled;
	}

	/** Moves on to the device's next camera, reopening it if the camera was open. */
	public void switchCamera() {
		boolean wasOpen = camera != null;
		releaseCamera();
		cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
		if (wasOpen) {
			resume();
		}
	}

	/** Turns the torch on or off; a camera without a torch stays as it is. */
	public void toggleFlash() {
		Camera.Parameters parameters = camera.getParameters();
		List<String> modes = parameters.getSupportedFlashModes();
		if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
			return;
		}
		flashOn = !flashOn;
		parameters.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH
				: Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
	}

	public boolean isFlashOn() {
		return flashOn;
	}

	/** The file of the current or last recording; null before the first. */
	public String getOutputPath() {
		return recordingPath;
	}

	/** Records every following recording into this file; null gets a new file each time. */
	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	public CameraInfo getCameraInfo(int cameraId) {
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		return info;
	}
}
