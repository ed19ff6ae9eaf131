/*
 * Launches StartActivity with the main and launcher intent a home screen sends, lets the main
 * looper settle, then draws the window to a PNG file and prints its title and every visible text.
 * Native graphics mode makes the drawing produce real pixels.
 */
package com.ixberel.machi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the app at its launcher, as Android would, against the
 * backend stand-in, saves a screenshot to target/start-screen.png and prints the texts on screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.ixberel.machi", "com.ixberel.machi.StartActivity");
        Activity activity = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        // Idling first lets work posted during setup finish before the window is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        snapshot(activity, new File("target/start-screen.png"));
    }

    static void snapshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        FileOutputStream output = new FileOutputStream(file);
        // PNG compression is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        output.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
        System.out.println("Title: " + activity.getActionBar().getTitle());
        printTexts(decor);
    }

    static void printTexts(View view) {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty text falls back to the hint; String.valueOf turns a missing hint into
            // "null", which the next check drops, so a view with neither prints nothing.
            String text = textView.getText().length() > 0 ? textView.getText().toString() : String.valueOf(textView.getHint());
            if (!text.equals("null")) {
                System.out.println("Text: " + text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
