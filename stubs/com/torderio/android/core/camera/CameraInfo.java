// Stand-in for the camera library's CameraInfo, which no registry serves as a jar: the facing and
// mounting orientation of one camera, filled by android.hardware.Camera.
package com.torderio.android.core.camera;

public class CameraInfo extends android.hardware.Camera.CameraInfo {
}
