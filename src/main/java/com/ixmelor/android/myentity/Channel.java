/*
 * A parcelable record of one document channel that can carry itself to a screen. beClicked puts
 * the channel into the intent extras under EXTRA_CHANNEL, Android writes it with writeToParcel,
 * and the target screen rebuilds a new Channel through CREATOR. Besides the parcel code, the
 * fields are plain bean properties with no checks, so any of them may hold null or zero.
 */
package com.ixmelor.android.myentity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A document channel (table T_CHANNEL). fidList holds the ids of the document folders the
 * channel shows, comma separated.
 */
public class Channel implements Parcelable {

	/**
	 * Key of the channel in the extras of the screen it opens.
	 */
	public static final String EXTRA_CHANNEL = "CHANNEL";

	private String currentId;

	private String parentId;

	private String code;

	private String name;

	private String ownerApp;

	private String typeLable;

	private String logo;

	private String fidList;

	private int hasSubType;

	private int location;

	private int enabled;

	private int levl;

	public Channel() {
	}

	/**
	 * Opens the target screen with this channel in its extras under {@link #EXTRA_CHANNEL}.
	 */
	public void beClicked(Context context, Class<?> target) {
		// Passes newTask as false, so the screen opens in the caller's task.
		beClicked(context, target, false);
	}

	/**
	 * As {@link #beClicked(Context, Class)}; newTask starts the screen in a new task.
	 */
	public void beClicked(Context context, Class<?> target, boolean newTask) {
		Intent intent = new Intent(context, target);
		Bundle bundle = new Bundle();
		bundle.putParcelable(EXTRA_CHANNEL, this);
		intent.putExtras(bundle);
		// A context that is not an activity, such as the application context, needs
		// FLAG_ACTIVITY_NEW_TASK to start an activity.
		if (newTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public String getCurrentId() {
		return currentId;
	}

	public void setCurrentId(String currentId) {
		this.currentId = currentId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOwnerApp() {
		return ownerApp;
	}

	public void setOwnerApp(String ownerApp) {
		this.ownerApp = ownerApp;
	}

	public String getTypeLable() {
		return typeLable;
	}

	public void setTypeLable(String typeLable) {
		this.typeLable = typeLable;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getFidList() {
		return fidList;
	}

	public void setFidList(String fidList) {
		this.fidList = fidList;
	}

	public int getHasSubType() {
		return hasSubType;
	}

	public void setHasSubType(int hasSubType) {
		this.hasSubType = hasSubType;
	}

	public int getLocation() {
		return location;
	}

	public void setLocation(int location) {
		this.location = location;
	}

	public int getEnabled() {
		return enabled;
	}

	public void setEnabled(int enabled) {
		this.enabled = enabled;
	}

	public int getLevl() {
		return levl;
	}

	public void setLevl(int levl) {
		this.levl = levl;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written into the parcel, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here is the wire format: eight strings, then four ints. createFromParcel reads
		// them in exactly this order, so a new field must go at the same position in both methods
		// or every later value shifts.
		dest.writeString(currentId);
		dest.writeString(parentId);
		dest.writeString(code);
		dest.writeString(name);
		dest.writeString(ownerApp);
		dest.writeString(typeLable);
		dest.writeString(logo);
		dest.writeString(fidList);
		dest.writeInt(hasSubType);
		dest.writeInt(location);
		dest.writeInt(enabled);
		dest.writeInt(levl);
	}

	public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {

		@Override
		public Channel createFromParcel(Parcel source) {
			Channel channel = new Channel();
			// The private fields can be set directly because this anonymous class is nested in
			// Channel; each read mirrors one write in writeToParcel.
			channel.currentId = source.readString();
			channel.parentId = source.readString();
			channel.code = source.readString();
			channel.name = source.readString();
			channel.ownerApp = source.readString();
			channel.typeLable = source.readString();
			channel.logo = source.readString();
			channel.fidList = source.readString();
			channel.hasSubType = source.readInt();
			channel.location = source.readInt();
			channel.enabled = source.readInt();
			channel.levl = source.readInt();
			return channel;
		}

		@Override
		public Channel[] newArray(int size) {
			// Only allocates the array; every element stays null.
			return new Channel[size];
		}
	};

}
