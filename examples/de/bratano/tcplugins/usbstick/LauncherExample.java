/*
 * Launches TCStarter the way a home screen would, then renders its whole window into a bitmap and
 * saves it as a PNG. Native graphics mode makes the drawing produce real pixels.
 */
package de.bratano.tcplugins.usbstick;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The launcher's part: starts TCStarter as the launcher does and writes a PNG of its window to the
 * path given by -Dpng (default launcher.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherExample {

	@Test
	public void startLauncher() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("de.bratano.tcplugins.usbstick", TCStarter.class.getName());
		// setup() runs create, start and resume; visible() attaches the window so the decor view
		// is laid out. createBitmap throws on a zero width or height.
		TCStarter activity = Robolectric.buildActivity(TCStarter.class, launch).setup().visible().get();
		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing the decor view captures the title and the content together.
		window.draw(new Canvas(bitmap));
		String png = System.getProperty("png", "launcher.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("launcher window (" + activity.getTitle() + ") written to " + png);
	}
}
