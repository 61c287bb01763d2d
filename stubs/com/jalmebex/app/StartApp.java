package com.jalmebex.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: puts the IQOS stand-in in range, opens MainActivity, then for each view id in
 * -Dtaps (comma-separated, in order) taps that button, or with "id=text" types the text into that
 * field, and prints the status line. The screen is saved to target/screen.png.
 * mvn -B test -Dtest=StartApp "-Dtaps=connect,battery,command=00 C9 10 02 01 01 75 D6,send"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    var phone = new Phone();
    new IqosDevice();
    var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    phone.run(0);
    TextView status = activity.findViewById(R.id.status);
    for (var tap : System.getProperty("taps", "").split(",")) {
      if (tap.isBlank()) continue;
      var parts = tap.split("=", 2);
      View view = activity.findViewById(
          activity.getResources().getIdentifier(parts[0].trim(), "id", activity.getPackageName()));
      if (parts.length > 1) ((TextView) view).setText(parts[1]);
      else view.performClick();
      phone.run(3_000);
      System.out.println(tap.trim() + " -> " + status.getText());
    }
    var screen = activity.getWindow().getDecorView();
    screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    screen.layout(0, 0, 480, 800);
    var bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (var out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
