/*
 * Stand-in for the OnekeyShare class of the social-share SDK, which no registry serves. It keeps
 * what it is given and shows the title, text and link in a plain dialog; it shares to no
 * platform, and closing the dialog reports a cancel to the callback.
 */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class OnekeyShare {
	/** The outcome of a share, by platform name. */
	public interface Callback {
		void onComplete(String platform);
		void onError(String platform, Throwable t);
		void onCancel(String platform);
	}

	private String title, text, url, platform;
	private Callback callback;

	public void setNotification(int icon, String title) {
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setTitleUrl(String titleUrl) {
	}
	public void setImageUrl(String imageUrl) {
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setComment(String comment) {
	}
	public void setSite(String site) {
	}
	public void setSiteUrl(String siteUrl) {
	}
	public void setVenueName(String venueName) {
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setVenueDescription(String venueDescription) {
	}
	public void setLatitude(float latitude) {
	}
	public void setLongitude(float longitude) {
	}
	public void setSilent(boolean silent) {
	}
	public void setPlatform(String platform) {
		this.platform = platform;
	}
	public void setDialogMode() {
	}
	public void disableSSOWhenAuthorize() {
	}
	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Title, text and url go into the dialog as they are, so one never set shows as null; every
	 * dismissal, the cancel button included, reports onCancel, so onComplete and onError never
	 * fire here.
	 */
	public void show(Context context) {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title)
				.setMessage(text + "\n" + url)
				.setNegativeButton(android.R.string.cancel, null).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (callback != null) {
					callback.onCancel(platform);
				}
			}
		});
		dialog.show();
	}
}
