package net.cytania.smarthome;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** The recordings kept on this phone (the folder named after the app), newest first; a click plays one. */
public class ThumbnailVideoList extends Activity {
	private File folder;
	private String[] fileNames = new String[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thumbnail_video_list);
		folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), getString(R.string.app_name));
		String[] files = folder.list();
		if (files != null) {
			Arrays.sort(files, Collections.reverseOrder());
			fileNames = files;
		}
		ListView listView = (ListView) findViewById(R.id.lv_videos);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, fileNames));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(folder, fileNames[position])), "video/*");
				startActivity(intent);
			}
		});
	}
}
