package com.velrafen.org;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The start: Robolectric hosts VelraFenActivity as Android launches it and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	/** The screen once the check has ended. */
	static String screen(VelraFenActivity activity) throws Exception {
		VelraFenActivity.WORKER.submit(() -> {}).get();
		ShadowLooper.idleMainLooper();
		return ((TextView) activity.findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void run() throws Exception {
		System.out.println(screen(Robolectric.setupActivity(VelraFenActivity.class)));
	}
}
