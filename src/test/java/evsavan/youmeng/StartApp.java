package evsavan.youmeng;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test (`mvn -B test -Pstart`): runs the app in Robolectric as its host, against the
 * stub shop server. It launches the manifest's launcher activity, lets the main looper run a few
 * seconds, prints the texts of the shown views and saves a screenshot to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp extends ShopTestCase {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, launch).setup().get();
		// Each settle takes 600 ms, and the loop exits once 4 s have passed, so the looper runs
		// for about 4.2 s.
		long end = System.currentTimeMillis() + 4000;
		while (System.currentTimeMillis() < end)
			settle();
		View root = activity.getWindow().getDecorView();
		System.out.println("Shown on " + type.getSimpleName() + ":");
		for (String text : texts(root))
			System.out.println("  " + text);
		// The qualifiers give a 360x640 dp screen at mdpi, where one dp is one pixel, so the
		// bitmap is 360x640.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing gives real pixels only because of the NATIVE graphics mode on the class.
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if target does
		// not exist.
		File file = new File("target", "start.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
