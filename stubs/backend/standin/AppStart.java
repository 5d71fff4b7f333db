/*
 * The app's start, hosted by Robolectric since there is no device here: the stand-in backend
 * comes up, the activity that the manifest marks MAIN/LAUNCHER is launched through the manifest's
 * application class, and the texts the screen shows are printed.
 * Run it with: mvn -q test -Dtest=AppStart
 */
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Backend backend = new Backend();
		backend.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Screen of " + launcher.getSimpleName() + ":");
			for (String text : visibleTexts(activity.getWindow().getDecorView())) {
				System.out.println("  " + text);
			}
		} finally {
			backend.stop();
		}
	}

	/** The texts (or, where empty, the hints) of the shown TextViews under root, in layout order. */
	public static List<String> visibleTexts(View root) {
		List<String> texts = new ArrayList<String>();
		if (root.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (root instanceof TextView) {
			TextView tv = (TextView) root;
			CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				texts.addAll(visibleTexts(((ViewGroup) root).getChildAt(i)));
			}
		}
		return texts;
	}
}
