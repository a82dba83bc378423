/*
 * Runs as a JUnit test but asserts nothing; its results are the printed texts and the PNG file.
 * Native graphics mode makes Robolectric draw real pixels, and the qualifier fixes a phone-sized
 * 360x720dp screen at xhdpi density.
 */
package online.belvilio.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app here: the server and device stand-ins, then the launcher activity, then prints
 * the screen's texts and saves it as target/start.png. Run it alone: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        VatanApp app = (VatanApp) activity.getApplication();
        Host.await(() -> !app.restoring);
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // setup() has already laid the view out, so its width and height give the full screen
        // size.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path resolves against the working directory, and FileOutputStream throws
        // when the target directory does not exist.
        File file = new File("target/start.png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screen saved as " + file.getAbsolutePath());
    }

    /**
     * Walks the views depth-first with the same rules as JobsTest.find: hints in brackets, texts
     * bare, and content descriptions in parentheses.
     */
    private static void print(View view) {
        if (view instanceof EditText) System.out.println("[" + ((EditText) view).getHint() + "]");
        else if (view instanceof TextView) System.out.println(((TextView) view).getText());
        else if (view.getContentDescription() != null) System.out.println("(" + view.getContentDescription() + ")");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
