package net.cytania.smarthome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailVideoListTest {
	@Test
	public void listsThePhonesRecordingsNewestFirstAndPlaysOne() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "Smart Home");
		folder.mkdirs();
		new File(folder, "20260101_080000.avi").createNewFile();
		new File(folder, "20260102_090000.avi").createNewFile();

		ThumbnailVideoList screen = Robolectric.buildActivity(ThumbnailVideoList.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lv_videos);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("20260102_090000.avi", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(1);
		Intent play = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		assertEquals(Uri.fromFile(new File(folder, "20260101_080000.avi")), play.getData());
	}
}
