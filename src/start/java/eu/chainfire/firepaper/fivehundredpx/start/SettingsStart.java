/*
 * Starts the app as its launcher does under Robolectric, with billing binds answered by
 * StandInBillingService. It prints the preference screen as an indented tree and any alert dialog
 * that is showing at that point.
 */
package eu.chainfire.firepaper.fivehundredpx.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import com.android.vending.billing.StandInBillingService;

import eu.chainfire.firepaper.fivehundredpx.Fixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings: opens the launcher activity on a first run and prints its screen and popup. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStart {
    @Test
    public void run() throws Exception {
        Application app = Host.start();
        try {
            // Binds with this action and package get StandInBillingService's binder.
            Host.register(app, StandInBillingService.class, new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"));
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The activity class comes from the launcher intent's component, so whichever activity
            // the manifest marks as launcher is built; setup() takes it through its lifecycle up
            // to visible.
            final PreferenceActivity a = (PreferenceActivity) Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(PreferenceActivity.class), launcher).setup().get();
            // The screen can be filled after setup returns, so this waits up to 10000 ms for it.
            Fixture.waitFor(() -> a.getPreferenceScreen() != null, 10000);
            System.out.println("Activity: " + launcher.getComponent().getShortClassName() + " \"" + a.getTitle() + "\"");
            print(a.getPreferenceScreen(), "");
            // Only the latest dialog is checked, and it is reported only while still showing.
            AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("Popup: " + (popup != null && popup.isShowing() ? shadowOf(popup).getTitle() + " - " + shadowOf(popup).getMessage() : "none"));
        } finally {
            Fixture.tearDown();
        }
    }

    /**
     * Depth-first: a group prints as [title], with its children two spaces deeper. Other rows
     * print title and summary, with line breaks in the summary shown as " / " and a null summary
     * printed as "null".
     */
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            String title = p.getTitle() != null ? p.getTitle() + ": " : "";
            System.out.println(indent + (p instanceof PreferenceGroup ? "[" + p.getTitle() + "]" : title + String.valueOf(p.getSummary()).replace("\n", " / ")));
            if (p instanceof PreferenceGroup) print((PreferenceGroup) p, indent + "  ");
        }
    }
}
