// Stand-in for the camera library's CameraListener, which no registry serves as a jar: what a
// CameraView asks of its owner.
package com.torderio.android.core.camera;

public interface CameraListener {

	/** Path of the file to record into when the view was given none. */
	String getOutputPath();

	/** The camera could not be opened or recording could not start. */
	void onCameraError(Exception e);
}
