package com.torroro.com.benjaminfranklin;

/**
 * The download listener of Website87893.
 */
final class Website87893DownloadClient extends WebsiteDownloadClient
{
	Website87893DownloadClient(Website87893 activity)
	{
		super(activity);
	}
}
