package com.torroro.com.benjaminfranklin;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * The app's start: one row per section, its title from activity_titles and its icon from
 * activity_icons, loaded through IconLoader. A tap starts the class named in activity_classes.
 */
public class Launcher extends SherlockListActivity
{
	IconLoader iconLoader;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Analytics.init(this);
		iconLoader = IconLoader.create(this);
		setListAdapter(new SectionAdapter(getResources().getStringArray(R.array.activity_titles)));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		final String[] classes = getResources().getStringArray(R.array.activity_classes);
		final Intent intent = new Intent();
		intent.setClassName(this, getPackageName() + "." + classes[position]);
		startActivity(intent);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		ActivityTracker.onStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Analytics.close(this);
	}

	private final class SectionAdapter extends ArrayAdapter<String>
	{
		SectionAdapter(String[] titles)
		{
			super(Launcher.this, R.layout.launcher_item, R.id.title, titles);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final View row = super.getView(position, convertView, parent);
			final ImageView icon = (ImageView) row.findViewById(R.id.icon);
			// The tag marks the icon this row waits for; a callback for another row's icon is dropped.
			icon.setTag(position);
			icon.setImageDrawable(null);
			final Drawable cached = iconLoader.load(position, new ImageTagDrawableCallback(icon, position));
			if (cached != null)
			{
				icon.setImageDrawable(cached);
				icon.setTag(null);
			}
			return row;
		}
	}
}
