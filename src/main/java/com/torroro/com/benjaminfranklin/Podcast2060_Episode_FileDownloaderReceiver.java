/*
 * Receives file downloader broadcasts and shows download progress, cancellation and errors for the
 * episode on screen. Each action acts only when its FROM_URI extra is non-empty and equals the
 * screen's current URL. Every matching broadcast ends with a menu refresh, so download and cancel
 * items follow the download.
 */
package com.torroro.com.benjaminfranklin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast2060_Episode_FileDownloaderReceiver extends BroadcastReceiver
{
	final Podcast2060_Episode activity;
	
	public Podcast2060_Episode_FileDownloaderReceiver(final Podcast2060_Episode activity) 
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if("com.torroro.com.benjaminfranklin.FileDownloader.broadcast.PROGRESS".equals(action))
		{
			String fromUri = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(activity.getCurrentUrl()))
			{
				long progress = intent.getLongExtra("com.torroro.com.benjaminfranklin.extra.PROGRESS_BYTES", 0);
				long fileSize = intent.getLongExtra("com.torroro.com.benjaminfranklin.extra.TOTAL_BYTES", 0);
				
				// With a known size, both a text and the progress bar are shown, and the byte
				// counts go through toProgressValue before reaching the bar. With an unknown size
				// of 0, only the downloaded amount is shown, with one decimal place and a unit,
				// and the bar is left unchanged.
				if(fileSize > 0)
				{
					activity.setStatusText("Downloading " + DurationFormatter.formatProgress(progress, fileSize, activity.getString(R.string.progress_size_format_string)));
					activity.showDownloadProgress(DurationFormatter.toProgressValue(progress), DurationFormatter.toProgressValue(fileSize));
				}
				else
				{
					activity.setStatusText("Downloading " + DurationFormatter.formatSize(progress, "%.1f %s"));
				}
				activity.updateMenuItems();
			}
		}
		else if("com.torroro.com.benjaminfranklin.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String fromUri = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(activity.getCurrentUrl()))
			{
				activity.showStatus(DownloadState.CANCELLED);
				// The progress bar is hidden when a download is cancelled or fails.
				activity.hideDownloadProgress();
				activity.updateMenuItems();
			}
		}
		else if("com.torroro.com.benjaminfranklin.FileDownloader.broadcast.ERROR".equals(action))
		{
			String fromUri = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(activity.getCurrentUrl()))
			{
				String errorMessage = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.ERROR_MESSAGE");
				
				// A non-empty downloader message is shown after "Error: "; otherwise the ERROR
				// state's label is used.
				if(errorMessage != null && errorMessage.length() > 0)
					activity.setStatusText("Error: " + errorMessage);
				else
					activity.showStatus(DownloadState.ERROR);
				
				activity.hideDownloadProgress();
				activity.updateMenuItems();
			}
		}
	}	
}
