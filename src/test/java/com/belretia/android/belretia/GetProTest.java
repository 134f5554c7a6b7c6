/*
 * Checks the pro flag that the get-pro screen keeps in the pref file and the text of its button,
 * with the billing bind intent served by a BillingServiceStandIn object made anew for each test.
 * The tests start the screen with Robolectric and feed purchase results to onActivityResult by
 * hand.
 */
package com.belretia.android.belretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 6: the get-pro screen against the store's billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GetProTest {
    private BillingServiceStandIn store;
    private SharedPreferences pref;

    @Before
    public void setUp() {
        Phone.reset();
        pref = Phone.app().getSharedPreferences("pref", 0);
        store = new BillingServiceStandIn();
        // Binding the billing intent reaches the store object, so addOwnedItem on it changes what
        // the screen finds while it starts.
        shadowOf(Phone.app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), store);
    }

    private static String button(GetProActivity activity) {
        return ((Button) activity.findViewById(R.id.pro_button)).getText().toString();
    }

    @Test
    public void staysUnpaidWithTheStoreAndTurnsProOnAPurchaseResult() {
        GetProActivity activity = Robolectric.buildActivity(GetProActivity.class).setup().get();
        assertEquals(activity.getString(R.string.pro_inactivate), button(activity));
        assertEquals(0, pref.getInt(SettingActivity.KEY_PRO_VERSION, 0));
        // Starting the screen alone opens no purchase flow for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Request code 1001 with RESULT_OK and purchase data naming dotdroid_pro turns the flag to
        // 1 and the button to the activated text.
        activity.onActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"dotdroid_pro\"}"));
        assertEquals(1, pref.getInt(SettingActivity.KEY_PRO_VERSION, 0));
        assertEquals(activity.getString(R.string.pro_activate), button(activity));

        // Data that does not parse as JSON sets the flag back to 0; the default of 1 in the read
        // tells a stored 0 apart from no value at all.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "not json"));
        assertEquals(0, pref.getInt(SettingActivity.KEY_PRO_VERSION, 1));
        assertEquals(activity.getString(R.string.pro_inactivate), button(activity));
    }

    @Test
    public void anOwnedItemMarksPro() {
        // An owned dotdroid_pro item is enough for the screen to mark pro while starting, with no
        // purchase result needed.
        store.addOwnedItem("dotdroid_pro", "{\"productId\":\"dotdroid_pro\",\"purchaseToken\":\"token\"}");
        GetProActivity activity = Robolectric.buildActivity(GetProActivity.class).setup().get();

        assertEquals(1, pref.getInt(SettingActivity.KEY_PRO_VERSION, 0));
        assertEquals(activity.getString(R.string.pro_activate), button(activity));
    }
}
