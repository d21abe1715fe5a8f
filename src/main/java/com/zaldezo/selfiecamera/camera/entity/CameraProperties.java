/*
 * Holds one set of camera settings (dark corner and smoothing flags, filter index, aspect ratio
 * parts, exposure, countdown and facing) and lets them be carried in an Android Parcel.
 * writeToParcel and CREATOR must write and read the fields in the same order.
 */
package com.zaldezo.selfiecamera.camera.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaldezo.selfiecamera.camera.CameraFacing;

public class CameraProperties implements Parcelable {
	private boolean darkCorner = false;
	private boolean smooth = true;
	private byte filterIndex = 0;
	/**
	 * The aspect ratio parts default to 3 and 4; the code never checks them, so any int is stored
	 * as given.
	 */
	private int ratioX = 3;
	private int ratioY = 4;
	private float exposure = 0.0f;
	private int countDown = 0;
	private CameraFacing cameraFacing = CameraFacing.FRONT_CAMERA;

	public boolean getDarkCorner() {
		return darkCorner;
	}

	public void setDarkCorner(boolean darkCorner) {
		this.darkCorner = darkCorner;
	}

	public boolean getSmooth() {
		return smooth;
	}

	public void setSmooth(boolean smooth) {
		this.smooth = smooth;
	}

	public byte getFilterIndex() {
		return filterIndex;
	}

	public void setFilterIndex(byte filterIndex) {
		this.filterIndex = filterIndex;
	}

	public int getRatioX() {
		return ratioX;
	}

	public void setRatioX(int ratioX) {
		this.ratioX = ratioX;
	}

	public int getRatioY() {
		return ratioY;
	}

	public void setRatioY(int ratioY) {
		this.ratioY = ratioY;
	}

	public float getExposure() {
		return exposure;
	}

	public void setExposure(float exposure) {
		this.exposure = exposure;
	}

	public CameraFacing getCameraFacing() {
		return cameraFacing;
	}

	public void setCameraFacing(CameraFacing cameraFacing) {
		this.cameraFacing = cameraFacing;
	}

	public int getCountDown() {
		return countDown;
	}

	public void setCountDown(int countDown) {
		this.countDown = countDown;
	}

	@Override
	public int describeContents() {
		// Zero means the parcel carries no special objects such as file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each boolean takes one byte, 1 for true and 0 for false; the reader treats only 1 as
		// true.
		dest.writeByte((byte) (darkCorner ? 1 : 0));
		dest.writeByte((byte) (smooth ? 1 : 0));

		dest.writeByte(filterIndex);

		dest.writeInt(ratioX);
		dest.writeInt(ratioY);
		dest.writeFloat(exposure);
		// The facing goes out as its int value and is rebuilt with CameraFacing.fromValue.
		// cameraFacing must not be null here, since getValue is called on it.
		dest.writeInt(cameraFacing.getValue());
		dest.writeInt(countDown);
	}

	public static final Creator<CameraProperties> CREATOR = new Creator<CameraProperties>() {
		public CameraProperties createFromParcel(Parcel in) {
			// Reads in the exact order writeToParcel wrote: two flag bytes, filter byte, ratioX,
			// ratioY, exposure, facing, countdown. Changing one side without the other shifts
			// every later field.
			CameraProperties result = new CameraProperties();
			result.darkCorner = in.readByte() == 1;
			result.smooth = in.readByte() == 1;

			result.filterIndex = in.readByte();
			result.ratioX = in.readInt();
			result.ratioY = in.readInt();
			result.exposure = in.readFloat();
			result.cameraFacing = CameraFacing.fromValue(in.readInt());
			result.countDown = in.readInt();

			return result;
		}

		public CameraProperties[] newArray(int size) {
			return new CameraProperties[size];
		}
	};
}
