/*
 * Launches the activity, then for each line of the calls file resolves the target with
 * projectClass and find, turns the text arguments into parameter values with convert, invokes the
 * method and reports with printUnityMessages and printShown. lastRequest and toasts remember what
 * was already reported, so each report shows only what is new since the previous call. main hands
 * the file path to the JUnit run, which then performs the whole session as one test.
 */
package com.dordania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.dordania.activity.MainActivity;
import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Plays the Unity game's part: launches MainActivity under Robolectric as Android does, then makes
 * the calls listed in a file, one a line: a method name and its tab-separated arguments.
 * "Class.method" calls a static method of another class of the project. After each call the main
 * looper runs, and the call, its return value, every UnitySendMessage and what Android was asked
 * to show (started activities, permission requests, a toast) are printed.
 * Run: mvn -q test-compile exec:exec -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private ShadowActivity.PermissionsRequest lastRequest;
    private int toasts;

    /**
     * JUnit gives a test class no arguments, so the path travels as the calls system property.
     * Failure traces go to standard error, and any failure makes the exit code 1.
     */
    public static void main(String[] args) {
        System.setProperty("calls", args[0]);
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Every device has an ANDROID_ID and Robolectric gives none. Util.getUUID looks it up through
        // Settings.System, which Android answers from Secure but Robolectric keeps apart: write it there.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9f3c2a7b1e4d6058");
        // Firebase's start-up provider runs before the activity is built, the order Android uses
        // at process start.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, (Intent) null).setup().get();
        printUnityMessages();
        printShown(activity);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            // The -1 limit keeps trailing empty fields: copyTextToClipboard followed by one tab
            // gives one empty argument rather than none.
            String[] parts = line.split("\t", -1);
            String[] args = Arrays.copyOfRange(parts, 1, parts.length);
            System.out.println("> " + String.join(" ", parts));
            Object target = activity;
            Class<?> type = MainActivity.class;
            String name = parts[0];
            int dot = name.lastIndexOf('.');
            // E.g. SystemUtil.getDeviceBrand becomes class SystemUtil, method getDeviceBrand and
            // no target, so only static methods match; a name with no dot after its first
            // character stays on the activity.
            if (dot > 0) {
                type = projectClass(name.substring(0, dot));
                target = null;
                name = name.substring(dot + 1);
            }
            Method method = find(type, name, args.length, target == null);
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                // The file must give one text per parameter, even for an Activity parameter, whose
                // text convert ignores.
                values[i] = convert(args[i], method.getParameterTypes()[i], activity);
            }
            try {
                Object returned = method.invoke(target, values);
                if (method.getReturnType() != void.class) System.out.println("= " + returned);
            } catch (InvocationTargetException e) {
                System.out.println("! " + e.getCause());
            }
            printUnityMessages();
            printShown(activity);
        }
    }

    /** Prints each activity started since the last call, a new permission request and a new toast. */
    private void printShown(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        // Drains the shadow one start at a time; inserting at index 0 prints them in the reverse
        // of the order they are handed back.
        for (ShadowActivity.IntentForResult next; (next = shadow.getNextStartedActivityForResult()) != null; ) {
            started.add(0, next);
        }
        shadow.clearNextStartedActivities();
        for (ShadowActivity.IntentForResult next : started) {
            Intent intent = next.intent;
            String shown = intent.getAction() + ", data " + intent.getDataString() + ", type " + intent.getType()
                    + ", component " + (intent.getComponent() == null ? null : intent.getComponent().flattenToShortString());
            // Android's startActivity records request code -1, so a negative code marks a plain
            // start and any other code a start for result.
            System.out.println(next.requestCode < 0 ? "startActivity(" + shown + ")"
                    : "startActivityForResult(" + shown + ", requestCode " + next.requestCode + ")");
        }
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // The shadow keeps returning its last request until a new one arrives, so comparing with
        // the object seen last prints each request once.
        if (request != null && request != lastRequest) {
            System.out.println("requestPermissions(" + String.join(", ", request.requestedPermissions) + ")");
        }
        lastRequest = request;
        // The count only grows, so any rise means a new toast; if several came in one call, only
        // the latest text is printed.
        if (ShadowToast.shownToastCount() > toasts) System.out.println("Toast(" + ShadowToast.getTextOfLatestToast() + ")");
        toasts = ShadowToast.shownToastCount();
    }

    /** Lets the main looper run, a frame included, then prints what was sent to Unity. */
    private static void printUnityMessages() {
        // idleFor also moves the clock 100 ms ahead, so tasks delayed up to that long run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Unity");
        for (ShadowLog.LogItem item : items) {
            // Each message to Unity arrives as a log line under tag Unity holding object, method
            // and text separated by tabs; the limit of 3 keeps any tabs inside the text.
            String[] parts = item.msg.split("\t", 3);
            System.out.println("UnitySendMessage(" + parts[0] + ", " + parts[1] + ", " + parts[2] + ")");
        }
        ShadowLog.clear();
    }

    /** A class of the project by its full or simple name, looked up among the compiled classes. */
    private static Class<?> projectClass(String name) throws Exception {
        // A dotted name is taken as full. Otherwise SystemUtil matches
        // target/classes/com/dordania/util/SystemUtil.class, whose path relative to the root
        // becomes com.dordania.util.SystemUtil once separators turn to dots and the suffix is cut;
        // with the same simple name in two packages, the walk's first hit wins.
        if (name.contains(".")) return Class.forName(name);
        Path root = Paths.get("target", "classes");
        try (Stream<Path> files = Files.walk(root)) {
            Path file = files.filter(f -> f.getFileName().toString().equals(name + ".class"))
                    .findFirst().orElseThrow(() -> new ClassNotFoundException(name));
            String className = root.relativize(file).toString().replace(File.separatorChar, '.');
            return Class.forName(className.substring(0, className.length() - ".class".length()));
        }
    }

    private static Method find(Class<?> type, String name, int count, boolean isStatic) throws NoSuchMethodException {
        // getMethods holds only public methods, inherited ones included, in no set order, so among
        // overloads with the same argument count the choice is arbitrary.
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count
                    && Modifier.isStatic(method.getModifiers()) == isStatic) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " with " + count + " arguments");
    }

    /** String[] takes a JSON array, byte[] Base64 text, an Activity parameter the running activity. */
    private static Object convert(String text, Class<?> type, Activity activity) throws Exception {
        // E.g. for String[] the text ["a","b"] gives two strings; a malformed number throws
        // NumberFormatException, and boolean text other than true in any case reads as false.
        if (Activity.class.isAssignableFrom(type)) return activity;
        if (type == int.class || type == Integer.class) return Integer.parseInt(text);
        if (type == long.class || type == Long.class) return Long.parseLong(text);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(text);
        if (type == float.class || type == Float.class) return Float.parseFloat(text);
        if (type == double.class || type == Double.class) return Double.parseDouble(text);
        if (type == byte[].class) return Base64.decode(text, Base64.DEFAULT);
        if (type == String[].class) {
            JSONArray array = new JSONArray(text);
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) strings[i] = array.getString(i);
            return strings;
        }
        return text;
    }
}
