/*
 * Launches the app the way the home screen would and prints what the first screen shows, so one
 * run gives a text picture of the start. The test binds the billing intent to a
 * BillingServiceStandIn, resolves the manifest's launch intent to an activity class, and drives
 * that class through its whole start with Robolectric. It then walks the activity's view tree and,
 * when one is showing, the tree of the latest dialog.
 */
package com.belretia.android.belretia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Robolectric plays the phone. Like the launcher, it opens the activity that the
 * manifest's MAIN/LAUNCHER intent names and prints what the screen shows.
 * Run with: mvn -q -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // On a phone the store app answers the billing bind; here its stand-in does.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), new BillingServiceStandIn());

        // getLaunchIntentForPackage answers from the manifest's MAIN/LAUNCHER entry, so changing
        // the launcher activity there changes what this test opens with no edit here; with no such
        // entry it returns null and the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible, so a dialog the activity
        // opens while starting already exists when the trees are printed.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Prints depth first, and a view that is not VISIBLE returns before the loop, so its whole
     * subtree is skipped. A TextView with text prints that text; any other view, including a
     * TextView with empty text, prints its content description in brackets if it has one, e.g. an
     * image described as logo prints [logo].
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
