/*
 * Demonstrates the app from start to finish on a single machine. main starts the stub server on
 * HTTP 8080 and MQTT 1883 with its data file and passes both URLs to the app through system
 * properties. It then runs Screens under JUnitCore, prints the trace of each failure, stops the
 * server and exits with 0 on success or 1 on failure. Screens opens the launcher, follows it to
 * the register screen, enters a phone number, submits, waits for that screen to finish and prints
 * the visible text of each screen it passes.
 */
package cn.soldalix.groups;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.ui.GroupEntry;
import cn.soldalix.groups.ui.Register;
import server.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the stub server on this machine (HTTP 8080, MQTT 1883), then the app's launcher
 * under Robolectric through MGApp, registers a new user and prints what each screen shows.
 */
public final class Start {

    private Start() {
    }

    public static void main(String[] args) throws Exception {
        AppServer server = AppServer.start(8080, 1883, new File("stubs/server/data.json"));
        // These properties must be set before runClasses, because the app reads the server
        // addresses from them once it starts under Robolectric.
        System.setProperty("zdhp.server", server.getUrl());
        System.setProperty("zdhp.mqtt", server.getMqttUrl());
        Result result = JUnitCore.runClasses(Screens.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        server.stop();
        // The exit status carries the test result out of the process: 0 when every test passed, 1
        // otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The screens, as a new user sees them. */
    @RunWith(RobolectricTestRunner.class)
    public static final class Screens {

        @Test
        public void show() throws Exception {
            // setup drives the activity through create, start and resume, so its views are laid
            // out before anything is printed.
            Activity entry = Robolectric.buildActivity(GroupEntry.class,
                    new Intent(RuntimeEnvironment.getApplication(), GroupEntry.class)).setup().get();
            print("启动：" + RuntimeEnvironment.getApplication().getClass().getSimpleName(), entry);
            // The intent the launcher started is reused as is, which makes the register screen
            // open exactly as the launcher asked for it.
            Activity register = Robolectric.buildActivity(Register.class, shadowOf(entry).getNextStartedActivity()).setup().get();
            print("未登录，先注册", register);
            ((EditText) register.findViewById(R.id.text)).setText("13900000000");
            register.findViewById(R.id.title_right_img_btn).performClick();
            // Await.until runs the main looper until the register screen finishes, for at most ten
            // seconds, and fails with "timed out" if it never does.
            Await.until(register::isFinishing);
            System.out.println("已注册并登录，用户 " + cn.soldalix.groups.logic.UserInfo.getInstance().getUserId());
            // The same launcher instance is printed again, so its views are shown as they stand
            // after registration.
            print("回到创建或加入群组", entry);
        }

        private static void print(String step, Activity screen) {
            System.out.println("== " + step + "（" + screen.getClass().getSimpleName() + "）");
            print(screen.getWindow().getDecorView());
        }

        /**
         * Walks the view tree depth first. A view that is not VISIBLE is skipped together with all
         * of its children. A TextView, which includes EditText and Button, prints its text, or its
         * hint in brackets when the text is empty. A ViewGroup recurses into its children, and any
         * other view prints nothing.
         */
        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                // For example, an empty field with the hint "phone" prints "[phone]", and an empty
                // field with no hint prints nothing.
                String shown = text.getText().length() > 0 ? text.getText().toString()
                        : text.getHint() != null ? "[" + text.getHint() + "]" : "";
                if (!shown.isEmpty()) {
                    System.out.println("  " + shown);
                }
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
