package com.belnono.tunnel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belnono.tunnel.activities.OpenVPNClient;
import com.belnono.tunnel.service.InjectorService;
import com.belnono.tunnel.service.OpenVPNService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Android's host part under Robolectric: creates the two services, hands their binders to
 * bindService, and delivers each started-service intent to its service, as Android would.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public OpenVPNService vpn;
    public InjectorService injector;
    public ActivityController<OpenVPNClient> controller;
    public OpenVPNClient activity;

    /**
     * Starts the activity. As on Android, the services are created once the activity has asked to
     * bind them, before the bindings connect.
     */
    public OpenVPNClient start(Intent intent) {
        ServiceController<OpenVPNService> vpnController = null;
        ServiceController<InjectorService> injectorController = null;
        // The services are built once per AppHost. A later start, such as a relaunch from a
        // shortcut, reuses them, so their state carries over.
        if (vpn == null) {
            ShadowVpnService.setPrepareResult(null); // the user has let the app act as a VPN
            vpnController = Robolectric.buildService(OpenVPNService.class);
            injectorController = Robolectric.buildService(InjectorService.class);
            vpn = vpnController.get();
            injector = injectorController.get();
            for (Service s : new Service[]{vpn, injector}) {
                // Registers each service's binder, so bindService for that class connects to these
                // instances.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, s.getClass()),
                        new ComponentName(app, s.getClass()), s.onBind(new Intent()));
            }
        }
        // create() is where the activity asks to bind, so the services are created after it.
        controller = Robolectric.buildActivity(OpenVPNClient.class, intent).create();
        if (vpnController != null) {
            vpnController.create();
            injectorController.create();
        }
        activity = controller.start().postCreate(null).resume().visible().get();
        // Delivers what the activity started during setup.
        run(0);
        return activity;
    }

    /** Delivers started-service intents and runs the main looper for ms of its clock. */
    public void run(long ms) {
        Intent i;
        // Loops until the queue is empty, including intents the services start while handling
        // earlier ones.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            // Routes by class name; every other intent goes to the VPN service, each with flags 0
            // and start id 1.
            if (i.getComponent().getClassName().equals(InjectorService.class.getName()))
                injector.onStartCommand(i, 0, 1);
            else
                vpn.onStartCommand(i, 0, 1);
        }
        // Advances the paused main looper's clock by ms and runs the tasks that fall due; 0 runs
        // only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the host until cond holds, for ten seconds at most. */
    public boolean await(BooleanSupplier cond) throws InterruptedException {
        // 500 rounds of 20 ms of looper time plus a 20 ms sleep. The sleep lets other threads,
        // such as FarEnd handlers, make progress.
        for (int n = 0; n < 500; n++) {
            run(20);
            if (cond.getAsBoolean())
                return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Clicks the latest dialog's positive button. */
    public void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(0);
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Writes a file of the app's files folder. */
    public void write(String name, String text) throws IOException {
        // Replaces any file of that name, written as UTF-8.
        Files.write(new File(app.getFilesDir(), name).toPath(), text.getBytes("UTF-8"));
    }

    /** Finds the view that shows text, below root. */
    public static View find(View root, String text) {
        // Depth first: root is checked before its children, and the first match in child order
        // wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), text);
            if (v != null)
                return v;
        }
        return null;
    }

    public void stop() {
        // Does nothing if start was never called.
        if (vpn == null)
            return;
        injector.stopInjector();
        controller.pause().stop().destroy();
        vpn.onDestroy();
    }
}
