package com.privito.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.wrapper.privito.adswrapperandroid.AdsWrapperAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import standin.AdServer;

/**
 * The Unity start: does Unity's part and no more. It makes the activity, sets UnityPlayer.currentActivity,
 * constructs AdsWrapperAndroid and calls its methods by name from a script (a call and its arguments a
 * line, "${base}" standing for the stand-in server), as AndroidJavaObject.Call does, letting the app run
 * between calls; at the end it saves the screen as a PNG.
 * <pre>mvn test -Dtest=UnityRun -Dinventory=example/inventory -Dscript=example/unity/script.txt</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LoadingWebView.class)
public class UnityRun {

    /**
     * Run.forMs gets this after every executed script line, so each call has 1.5 s of app time
     * before the next call starts.
     */
    private static final long PAUSE_MS = 1500;

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(Paths.get(System.getProperty("inventory", "example/inventory"))).start();
        try {
            Run.videosLast(2000);
            Activity activity = Run.launch(Activity.class);
            // This is set before the wrapper is constructed, which is the order Unity keeps.
            UnityPlayer.currentActivity = activity;
            AdsWrapperAndroid wrapper = new AdsWrapperAndroid();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "example/unity/script.txt")))) {
                line = line.trim();
                // Blank lines and lines starting with "#" are skipped and add no pause.
                if (!line.isEmpty() && !line.startsWith("#")) {
                    // Every "${base}" in the line is replaced, not just the first one.
                    call(wrapper, line.replace("${base}", server.baseUrl()));
                    Run.forMs(PAUSE_MS);
                }
            }
            // The last started activity that is not finishing wins. If every started activity is
            // finishing, the launched one is used.
            Activity top = activity;
            for (Activity started : Run.activities) {
                top = started.isFinishing() ? top : started;
            }
            saveScreen(top, System.getProperty("screen", "target/unity-screen.png"));
        } finally {
            server.stop();
        }
    }

    /** Calls the wrapper's public method of that name and argument count, as Unity's AndroidJavaObject.Call does. */
    public static Object call(Object target, String line) throws Exception {
        // Whitespace separates the words, so an argument cannot contain spaces. The caller trims
        // the line, because a leading space would produce an empty method name.
        String[] words = line.split("\\s+");
        List<String> args = Arrays.asList(words).subList(1, words.length);
        // This includes inherited public methods. The first match by name and count wins, and
        // getMethods has no fixed order, so overloads with the same count are not told apart.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(words[0]) && method.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(method.getParameterTypes()[i], args.get(i));
                }
                Object result = method.invoke(target, values);
                System.out.println("[unity] call " + line + (result == null ? "" : " -> " + result));
                return result;
            }
        }
        throw new NoSuchMethodException(line);
    }

    /**
     * Only boolean and int parameters are converted; any other type gets the raw string. Any text
     * but "true" (case ignored) becomes false, and a non-number throws NumberFormatException.
     */
    private static Object convert(Class<?> type, String value) {
        if (type == boolean.class) {
            return Boolean.parseBoolean(value);
        }
        if (type == int.class) {
            return Integer.parseInt(value);
        }
        return value;
    }

    public static void saveScreen(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Each size is at least 1, because createBitmap throws on 0, which a view that is not laid
        // out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[unity] screen saved to " + path);
    }
}
