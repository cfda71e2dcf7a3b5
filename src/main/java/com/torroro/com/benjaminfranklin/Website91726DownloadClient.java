package com.torroro.com.benjaminfranklin;

/**
 * The download listener of Website91726.
 */
final class Website91726DownloadClient extends WebsiteDownloadClient
{
	Website91726DownloadClient(Website91726 activity)
	{
		super(activity);
	}
}
