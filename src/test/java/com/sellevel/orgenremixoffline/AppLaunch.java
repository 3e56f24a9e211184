package com.sellevel.orgenremixoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app under Robolectric, its host here, and prints what the player screen shows:
 * mvn -B -q test -Dtest=AppLaunch. Its static methods do the host's part for the tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {

    /**
     * Runs each service that was started, in order, until none is left.
     */
    static void runStartedServices() {
        // Idled first so that services started by work posted to the main looper are queued before
        // the loop looks.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // A service run here may start others; they join the queue and run too.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            runService(intent);
        }
    }

    /**
     * Creates the service and hands it its intent; an IntentService handles it on its own worker
     * thread, waited for here. Then the main looper is idled so that local broadcasts arrive.
     */
    static void runService(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // No flags and startId 1, as for a first start.
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            if (service instanceof IntentService) {
                // Runs the intent queued on the IntentService's worker looper.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Delivers the local broadcasts the service sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the local broadcasts of the given actions as they arrive.
     */
    static List<Intent> receive(List<String> actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Also accepts broadcasts carrying the default category; those with no category match
        // anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final List<Intent> received = new ArrayList<>();
        // Receivers run on the main looper, so the list fills only while that looper is idled.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Idles the main looper until the condition holds (work on other threads posts to it), for
     * five seconds at most.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Gives other threads a turn before the condition is checked again.
            Thread.yield();
        }
    }

    /**
     * What the screen shows after a track was selected: the info dialog's text, or the toast.
     */
    static String shownAfterSelecting(ListView list, int position) {
        // Cleared so the toast and dialog read below come from this click.
        ShadowToast.reset();
        ShadowDialog.reset();
        shadowOf(list).performItemClick(position);
        // A ProgressDialog means the info is still being read; a toast or any other dialog ends
        // the wait.
        await(() -> ShadowToast.getLatestToast() != null || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (ShadowToast.getLatestToast() == null) {
            // The info dialog must be an AlertDialog for its message to be read.
            return "Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf((AlertDialog) dialog).getMessage();
        }
        return "Toast: " + ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void launch() {
        Audioplayer_1625489003_28fcfff119 player = Robolectric.buildActivity(Audioplayer_1625489003_28fcfff119.class).setup().get();
        runStartedServices();
        ListView list = player.getListView();
        System.out.println("Tracks listed:");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
        System.out.println("Selecting \"" + list.getItemAtPosition(0) + "\":");
        System.out.println(shownAfterSelecting(list, 0));
    }
}
