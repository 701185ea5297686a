/*
 * Dialog that shows a live camera view and wraps its recording controls. createContentView creates
 * the CameraView and attaches a listener. onResume and onPause resume and pause it with the
 * fragment, and onPause first stops any recording in progress. The private wrappers forward to the
 * camera view, so they need createContentView to have run. The window is a square whose side
 * depends on the orientation read in onCreate.
 */
package com.torderio.android.chat.picker;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.torderio.android.core.camera.CameraInfo;
import com.torderio.android.core.camera.CameraListener;
import com.torderio.android.core.camera.CameraView;
import com.torderio.android.core.camera.DefaultCameraListener;
import com.torderio.android.core.camera.RecordingCallback;
import com.torderio.android.core.util.AppUtils;

import java.io.IOException;

public class CameraRecordFragment extends BaseDialogFragment {

    private CameraView cameraView = null;
    private CameraListener cameraListener = null;
    private int orientation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read after super.onCreate so context is already set. It is captured once, and
        // getDialogHeight uses this saved value when onStart sizes the window.
        orientation = AppUtils.getOrientation(context);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // There is no null check, so the view must already exist from onCreateView.
        cameraView.resume();
    }


    @Override
    public final void onPause() {
        if (cameraView != null) {
            // Any active recording is stopped before the camera is paused. An IOException is only
            // logged, so pausing and super.onPause() still run.
            if (cameraView.isRecording()) {
                try {
                    cameraView.stopRecording();
                } catch (IOException e) {
                    Log.e(getClass().getSimpleName(), "Exception stopping recording in onPause()", e);
                }
            }
        }
        cameraView.pause();
        super.onPause();
    }

    private void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    /**
     * Creates the default listener lazily, only when none was set before the view is built.
     */
    private CameraListener ensureCameraListener() {
        if (cameraListener == null) {
            cameraListener = new DefaultCameraListener(getActivity());
        }
        return cameraListener;
    }


    /**
     * The listener only reaches the camera view through createContentView, so it must be set
     * before the view is created. A later call changes the field but not the view.
     */
    public final void setCameraListener(CameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    public final void refreshPreview() {
        cameraView.restartPreview();
    }

    private void restartPreview() {
        cameraView.restartPreview();
    }

    private void setCameraCallback(RecordingCallback callback) {
        cameraView.setCameraCallback(callback);
    }

    private boolean isRecording() {
        // The only wrapper that tolerates a missing camera view, returning false in that case.
        return (cameraView != null && cameraView.isRecording());
    }

    private void startRecording() throws Exception {
        cameraView.startRecording();
    }

    private void stopRecording() throws IOException {
        cameraView.stopRecording();
    }

    private int getCameraMode() {
        return cameraView.getCameraMode();
    }

    private void setAudioEnabled(boolean enabled) {
        cameraView.setAudioEnabled(enabled);
    }

    private void switchCamera() {
        cameraView.switchCamera();
    }

    private void toggleFlash() {
        cameraView.toggleFlash();
    }

    private boolean isFlashOn() {
        return cameraView.isFlashOn();
    }

    private void releaseCamera() {
        cameraView.releaseCamera();
    }

    private String getOutputPath() {
        return cameraView.getOutputPath();
    }

    private CameraInfo getCameraInfo(int cameraId) {
        return cameraView.getCameraInfo(cameraId);
    }

    private void pauseRecording() {
        cameraView.pauseRecording();
    }

    private void resumeRecording() {
        cameraView.resumeRecording();
    }

    private boolean isPaused() {
        return cameraView.isPaused();
    }

    private void setOutputPath(String outputPath) {
        cameraView.setOutputPath(outputPath);
    }

    @Override
    protected final void initViews() {

    }

    @Override
    protected final void setupListeners() {

    }

    @Override
    protected final View getAnchorView() {
        return null;
    }

    @Override
    protected final int getDialogWidth() {
        // Width equals height, so the dialog is always square.
        return getDialogHeight();

    }

    @Override
    protected final int getDialogHeight() {
        // In landscape the side is the screen height minus 100 px, e.g. 1080 gives 980. In
        // portrait it is half the screen height, e.g. 1920 gives 960. Neither result is 0, so the
        // base class never switches to full height.
        return (orientation == Configuration.ORIENTATION_LANDSCAPE ? AppUtils.getScreenHeight(context) - 100 : AppUtils.getScreenHeight(context) / 2);
    }

    @Override
    protected final String getBackgroundImageName() {
        return null;
    }

    @Override
    protected final int getContentPadding() {
        return 0;
    }

    @Override
    protected final View createContentView() {
        // The camera view is stored in the field as well as returned, since every control method
        // reaches the camera through it.
        cameraView = new CameraView(getActivity());
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        cameraView.setLayoutParams(layoutParams);
        cameraView.setCameraListener(ensureCameraListener());

        return cameraView;
    }
}
