package com.velrafen.org;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: Robolectric hosts VelraFenActivity as Android launches it and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void run() {
		VelraFenActivity activity = Robolectric.setupActivity(VelraFenActivity.class);
		System.out.println(((TextView) activity.findViewById(R.id.text)).getText());
	}
}
