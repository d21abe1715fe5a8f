/*
 * Carries the current capture's state: photo URI, camera properties, generated name and flags.
 * saveState and restoreState use four matching string keys, so the two methods must change
 * together; photoName and type are not saved. newPhotoFile labels a new ImageData with the current
 * time and copies that label into photoName. clearPhoto drops the URI and name.
 */
package com.zaldezo.selfiecamera.state;

import android.net.Uri;
import android.os.Bundle;

import com.zaldezo.selfiecamera.camera.entity.CameraProperties;
import com.zaldezo.selfiecamera.model.ImageData;
import com.zaldezo.selfiecamera.util.ImageFileNamer;

import java.util.Date;

public class PhotoState {

	public Uri capturedPhotoUri;

	public CameraProperties cameraProperties;

	public String photoName;

	public boolean snapshot;

	public int type = 0;

	public boolean fromOtherApp = false;

	public ImageData newPhotoFile() {

		ImageData photoFile = new ImageData();
		photoFile.setLabel(ImageFileNamer.getInstance().formatFileName(new Date().getTime()));
		photoName = photoFile.getLabel();

		return photoFile;
	}

	public void restoreState(Bundle savedInstanceState) {
		// The bundle must not be null; a missing key yields null for parcelables and false for
		// booleans.
		cameraProperties = savedInstanceState.getParcelable("CameraProperties");
		capturedPhotoUri = savedInstanceState.getParcelable("CapturedPhotoPath");
		fromOtherApp = savedInstanceState.getBoolean("FromOtherApp");
		snapshot = savedInstanceState.getBoolean("Snapshot");
	}

	public void saveState(Bundle outState) {
		outState.putParcelable("CameraProperties", cameraProperties);
		outState.putParcelable("CapturedPhotoPath", capturedPhotoUri);
		outState.putBoolean("FromOtherApp", fromOtherApp);
        outState.putBoolean("Snapshot", snapshot);
	}

	public void clearPhoto() {
		capturedPhotoUri = null;
		photoName = null;
	}
}
