package com.torroro.com.benjaminfranklin;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and hands the result to its DeleteCallback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	final DeleteCallback callback;
	public FileDeleteTask(DeleteCallback callback) {this.callback = callback;}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleted(deleted);
	}
}
