package com.zaldezo.selfiecamera.camera.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaldezo.selfiecamera.camera.CameraFacing;

/**
 * Parcelable holder for camera settings; the field order written in writeToParcel must match the
 * read order in CREATOR exactly, since a Parcel carries no field names.
 */
public class CameraProperties implements Parcelable {
	private boolean autoFocus = false;
	private boolean enabled = true;
	private byte mode = 0;
	private int previewWidth = 3;
	private int previewHeight = 4;
	private float zoomLevel = 0.0f;
	private int rotation = 0;
	private CameraFacing cameraFacing = CameraFacing.FRONT_CAMERA;

	public boolean getAutoFocus() {
		return autoFocus;
	}

	public void setAutoFocus(boolean autoFocus) {
		this.autoFocus = autoFocus;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public byte getMode() {
		return mode;
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	public int getPreviewWidth() {
		return previewWidth;
	}

	public void setPreviewWidth(int previewWidth) {
		this.previewWidth = previewWidth;
	}

	public int getPreviewHeight() {
		return previewHeight;
	}

	public void setPreviewHeight(int previewHeight) {
		this.previewHeight = previewHeight;
	}

	public float getZoomLevel() {
		return zoomLevel;
	}

	public void setZoomLevel(float zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	public CameraFacing getCameraFacing() {
		return cameraFacing;
	}

	public void setCameraFacing(CameraFacing cameraFacing) {
		this.cameraFacing = cameraFacing;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans travel as one byte each, 1 for true and 0 for false; the reader treats any byte
		// other than 1 as false.
		dest.writeByte((byte) (autoFocus ? 1 : 0));
		dest.writeByte((byte) (enabled ? 1 : 0));

		dest.writeByte(mode);

		dest.writeInt(previewWidth);
		dest.writeInt(previewHeight);
		dest.writeFloat(zoomLevel);
		// The facing is written as its int value and rebuilt with CameraFacing.fromValue, so both
		// sides must agree on that mapping.
		dest.writeInt(cameraFacing.getValue());
		dest.writeInt(rotation);
	}

	public static final Creator<CameraProperties> CREATOR = new Creator<CameraProperties>() {
		public CameraProperties createFromParcel(Parcel in) {
			// Fields not written here keep their declared defaults, so any new field also needs a
			// matching read and write.
			CameraProperties result = new CameraProperties();
			result.autoFocus = in.readByte() == 1;
			result.enabled = in.readByte() == 1;

			result.mode = in.readByte();
			result.previewWidth = in.readInt();
			result.previewHeight = in.readInt();
			result.zoomLevel = in.readFloat();
			result.cameraFacing = CameraFacing.fromValue(in.readInt());
			result.rotation = in.readInt();

			return result;
		}

		public CameraProperties[] newArray(int size) {
			return new CameraProperties[size];
		}
	};
}
