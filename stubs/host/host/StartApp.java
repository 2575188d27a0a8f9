/*
 * The start: runs SoundPop under Robolectric as the phone would (see Phone), prints the texts
 * shown on the screen and saves a screenshot to target/screen.png. Run by the README's start
 * command; not part of the test suite.
 */
package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stub.StubServer;

/**
 * Starts StubServer before launching, pumps for start.seconds seconds (3 unless set), prints only
 * shown views depth first with two more spaces per level, then lays the root out at 1080 by 1920
 * before drawing it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Activity main = Phone.launch();
        Phone.pumpFor(Long.getLong("start.seconds", 3) * 1000);
        View root = main.getWindow().getDecorView();
        System.out.println("Screen: " + main.getClass().getSimpleName() + " \"" + main.getTitle() + "\"");
        printTexts(root, "");
        System.out.println("Screenshot: " + screenshot(root, "target/screen.png"));
    }

    static void printTexts(View view, String indent) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent + "  ");
        }
    }

    static String screenshot(View root, String path) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return path;
    }
}
