/*
 * The start: runs the app under Robolectric as a phone would, one event a line on stdin
 * (contact NAME... NUMBER, sms NUMBER TEXT..., say WORDS..., tap mic, tap menu N, shot FILE.png,
 * quit), and prints what the app does: speech, toasts, dialogs, SMS sent, activities and services.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs as a JUnit test so that Robolectric's runner builds the Android environment and its
 * shadows, and NATIVE graphics mode lets the shot event draw real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private Application app;
    /**
     * The back stack of activity controllers, with the front activity at the head: push, peek and
     * pop all work on the head of the ArrayDeque.
     */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /**
     * Started services are keyed by class name, so starting a running service again reuses its
     * controller and only calls startCommand again.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts of speech, toasts and dialogs already printed; report prints only what lies past
     * these marks.
     */
    private int spoken, toasts, dialogs;
    /**
     * The last SMS printed, compared by identity: if the shadow still returns the same object,
     * nothing new has been sent since the last report.
     */
    private ShadowSmsManager.TextMultipartParams lastSms;

    public static void main(String[] args) {
        // Runs this class's single test through JUnitCore so that it can start as a plain program;
        // it prints each failure's trace, then exits with 0 on success and 1 otherwise.
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // install must come before launch, so that the recognizer, the granted permissions and the
        // contacts provider exist when the first activity starts.
        app = RuntimeEnvironment.getApplication();
        Phone.install(app);
        launch();
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads events until end of input or a line that is just "quit".
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split("\\s+");
            // rest is everything after the first word: "contact Home Office 12345" gives words[0]
            // "contact" and rest "Home Office 12345".
            String rest = line.trim().substring(words[0].length()).trim();
            switch (words[0]) {
                case "contact":
                    // The last word is the number and the rest before it is the name: "Home Office
                    // 12345" gives the name "Home Office" and the number "12345", saved as a
                    // mobile, primary number.
                    String number = words[words.length - 1];
                    Phone.addContact(app.getContentResolver(), rest.substring(0, rest.length() - number.length()).trim(),
                            new Object[]{number, 2, 1});
                    break;
                case "sms":
                    // The sender is the second word and the text is what follows it; the text is
                    // packed into an SMS_RECEIVED broadcast for the app's enabled receivers.
                    Phone.broadcast(app, Phone.sms(words[1], rest.substring(words[1].length()).trim()));
                    break;
                case "say":
                    Phone.say(rest);
                    break;
                case "tap":
                    // front() relaunches the app when the back stack is empty, so a tap after the
                    // app has finished reaches a fresh launcher activity.
                    Activity front = front();
                    // "tap mic" clicks the mic button, and any other tap takes the third word as
                    // the drawer position: "tap menu 2" clicks the item at position 2, with id 2.
                    if (words[1].equals("mic")) {
                        front.findViewById(com.fendeno.speaktexttrial.R.id.micClick).performClick();
                    } else {
                        int item = Integer.parseInt(words[2]);
                        ((ListView) front.findViewById(com.fendeno.speaktexttrial.R.id.left_drawer)).performItemClick(null, item, item);
                    }
                    break;
                case "shot":
                    // Draws the front window's decor view, at its laid-out size, into an ARGB
                    // bitmap and writes it out as a PNG.
                    View root = front().getWindow().getDecorView();
                    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                    root.draw(new Canvas(bitmap));
                    try (FileOutputStream out = new FileOutputStream(words[1])) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    System.out.println("shot: " + words[1]);
                    break;
                default:
                    System.out.println("unknown event: " + line);
            }
            // Reporting after each event prints its effects, including any activities and services
            // it started, before the next line is read.
            report();
        }
    }

    private void launch() throws ClassNotFoundException {
        // Starts the activity that the package manager gives as the app's launcher entry.
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The activity in front; when the app has finished, the user opens it from the launcher. */
    private Activity front() throws ClassNotFoundException {
        if (activities.isEmpty()) {
            launch();
            report();
        }
        return activities.peek().get();
    }

    /** Prints what the app did, and as the phone's activity manager starts what it asked for. */
    private void report() throws ClassNotFoundException {
        // Repeats until a pass starts, stops and finishes nothing, because each of those steps can
        // itself speak, toast or start more; any such step sets more, so the loop idles and checks
        // again.
        for (boolean more = true; more; ) {
            // Runs the main looper's pending tasks first, so that posted work such as the TTS
            // onInit callback has happened before anything is read.
            Phone.idle();
            more = false;
            for (; spoken < PhoneTts.spoken.size(); spoken++) {
                System.out.println("speaks: " + PhoneTts.spoken.get(spoken));
            }
            // Only the latest toast's text can be read, so several toasts in one pass print as one
            // line with the last text.
            if (toasts < ShadowToast.shownToastCount()) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            for (; dialogs < ShadowDialog.getShownDialogs().size(); dialogs++) {
                Dialog dialog = ShadowDialog.getShownDialogs().get(dialogs);
                if (dialog instanceof AlertDialog) {
                    ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
                    // An alert with a custom TextView shows that view's text; otherwise its set
                    // message is printed.
                    CharSequence message = alert.getView() instanceof TextView ? ((TextView) alert.getView()).getText() : alert.getMessage();
                    System.out.println("dialog: " + alert.getTitle() + " | " + message);
                }
            }
            ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
            if (sms != null && sms != lastSms) {
                lastSms = sms;
                System.out.println("sms sent to " + sms.getDestinationAddress() + ": " + String.join("", sms.getParts()));
            }
            // Each started intent is taken off the shadow's queue, printed, and handed to start,
            // which builds only this app's own activities.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; more = true) {
                System.out.println("starts activity: " + intent.toUri(0));
                start(intent);
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; more = true) {
                System.out.println("starts service: " + intent.toUri(0));
                // The explicit component's class name is loaded from the classpath as the service
                // class.
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                }
                // Every start passes flags 0 and start id 1.
                services.get(name).startCommand(0, 1);
            }
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; more = true) {
                System.out.println("stops service: " + intent.toUri(0));
                // Stopping destroys the controller and forgets it, so a later start creates a
                // fresh service.
                ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
                if (service != null) {
                    service.destroy();
                }
            }
            // Pops each finishing activity off the front, takes it through pause, stop and
            // destroy, and brings the one below back through restart and resume, as when the user
            // goes back.
            while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
                activities.pop().pause().stop().destroy();
                if (!activities.isEmpty()) {
                    activities.peek().restart().resume();
                }
                more = true;
            }
        }
    }

    private void start(Intent intent) throws ClassNotFoundException {
        // Implicit intents and intents for other packages, such as the store link, are only
        // printed and never built.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            return;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // With SINGLE_TOP or CLEAR_TOP, an intent for the class already in front reaches it
        // through newIntent instead of stacking a second instance; only the front activity is
        // checked.
        boolean top = (intent.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0;
        if (top && !activities.isEmpty() && type.isInstance(activities.peek().get())) {
            activities.peek().newIntent(intent);
        } else {
            if (!activities.isEmpty()) {
                activities.peek().pause().stop();
            }
            // setup takes the new activity through create, start, postCreate, resume and visible;
            // the previous front activity has been paused and stopped first.
            activities.push(Robolectric.buildActivity(type, intent).setup());
        }
    }
}
