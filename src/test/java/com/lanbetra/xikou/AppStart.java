/*
 * Starts a local ShopServer, stores its base address in the shop.server property and launches
 * SplashActivity in Robolectric, then replays the steps in start.input against whichever activity
 * is in front. After the launch and after each recognized step, settle runs the main looper,
 * builds any activity the app has started and prints the visible text of the front screen. find
 * picks the target of a step by walking the shown view tree depth-first. The field front is the
 * state they share: settle replaces it, and every step searches inside it.
 */
package com.lanbetra.xikou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanbetra.xikou.shop.ui.welcome.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import shopserver.ShopServer;

/**
 * The app's start: the stand-in shop server on this machine, and the launcher activity run in
 * Robolectric as a device would, following each screen that the app opens and printing the one in
 * front. -Dstart.input takes what a user does, separated by ';': "swipe" (next intro page),
 * "tap" (the intro page in front), "tap TEXT", "type HINT=TEXT".
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * The activity that steps act on and settle prints; it starts as the splash screen and is
     * replaced whenever settle sees a newly started activity.
     */
    private Activity front;

    @Test
    public void start() throws Exception {
        ShopServer server = new ShopServer(false);
        // The property is set before any activity is built, so the app's first requests already go
        // to this server.
        System.setProperty("shop.server", server.start());
        front = Robolectric.buildActivity(SplashActivity.class).setup().visible().get();
        // Settling before the first step lets the splash screen's delays run and any screen it
        // opens come to the front.
        settle();
        // Without the property, split yields one empty step, which falls to the final branch, so
        // only the launch screen is printed. For example "swipe;swipe;tap" moves two intro pages
        // on and then clicks.
        for (String step : System.getProperty("start.input", "").split(";")) {
            step = step.trim();
            if (step.equals("swipe")) {
                // If no ViewPager is shown, find returns null and the next line throws a
                // NullPointerException.
                ViewPager pager = find(front.getWindow().getDecorView(), ViewPager.class, null);
                // Passing false jumps straight to the page, so no scroll animation has to finish
                // before settling.
                pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            } else if (step.equals("tap")) {
                ViewPager pager = find(front.getWindow().getDecorView(), ViewPager.class, null);
                // Every direct child of the pager that has a click listener is clicked, not only
                // the page currently in front.
                for (int i = 0; i < pager.getChildCount(); i++) {
                    if (pager.getChildAt(i).hasOnClickListeners()) {
                        pager.getChildAt(i).performClick();
                    }
                }
            } else if (step.startsWith("tap ")) {
                // substring(4) drops "tap ", and the rest must equal a shown TextView's text or
                // hint exactly; buttons qualify because Button extends TextView.
                find(front.getWindow().getDecorView(), TextView.class, step.substring(4)).performClick();
            } else if (step.startsWith("type ")) {
                // The limit of 2 keeps later '=' signs in the text, so "type H=a=b" types "a=b"
                // into the field with hint H. A step without '=' leaves one element, and field[1]
                // throws.
                String[] field = step.substring(5).split("=", 2);
                find(front.getWindow().getDecorView(), EditText.class, field[0]).setText(field[1]);
            } else {
                // Unrecognized steps skip settle, so they print nothing.
                continue;
            }
            settle();
        }
        server.stop();
    }

    /** Runs the looper and the server's replies, opens each screen started, then prints the front. */
    private void settle() throws Exception {
        // Ten rounds of a 200 ms sleep plus 2.5 s of looper time give about 2 s for server replies
        // on other threads and 25 s for delayed messages; a chain of screens can advance up to ten
        // hops.
        for (int round = 0; round < 10; round++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // built once, and at most one per round.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // The started intent is passed in so its extras reach the new activity; the
                // previous front is not finished here.
                front = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().visible().get();
            }
        }
        StringBuilder screen = new StringBuilder("== " + front.getClass().getSimpleName() + " ==\n");
        print(front.getWindow().getDecorView(), screen);
        System.out.println(screen);
    }

    /**
     * Hidden views are skipped along with their whole subtree, so only what a user would see is
     * printed.
     */
    private static void print(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text wins over hint; a hint is shown in parentheses and an EditText in brackets, so
            // an empty field with hint H prints "[(H)]". A view with neither prints no line.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (shown.length() > 0) {
                out.append(view instanceof EditText ? "[" + shown + "]" : shown).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The shown view of the type whose text or hint is the given one (any, when null). */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (!view.isShown()) {
            return null;
        }
        // The type check comes first, so the TextView casts run only for matching views; a null
        // text, as for ViewPager, matches without any cast.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(((TextView) view).getHint())))) {
            // A match is returned without searching its children, so the first match in child
            // order wins.
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
