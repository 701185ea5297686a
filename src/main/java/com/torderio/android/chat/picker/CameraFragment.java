/*
 * Adds nothing to CameraRecordFragment except a static factory. The factory returns a new instance
 * and sets no arguments bundle.
 */
package com.torderio.android.chat.picker;

/**
 * The chat's camera dialog is CameraRecordFragment under the name its callers use.
 */
public class CameraFragment extends CameraRecordFragment {

    /**
     * cameraOption is the user's camera setting; CameraRecordFragment has no option to take it,
     * so it is not used.
     */
    public static CameraFragment newInstance(int cameraOption) {
        return new CameraFragment();
    }
}
