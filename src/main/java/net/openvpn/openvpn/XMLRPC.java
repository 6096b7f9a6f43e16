package net.openvpn.openvpn;

import android.content.Context;
import android.content.Intent;

import com.belnono.tunnel.service.OpenVPNService;

public class XMLRPC {
    /** Tells OpenVPNService to reload its profiles. The service runs the intent later, on the main thread. */
    public static class push {
        private final Context context;

        public push(Context context) {
            this.context = context;
        }

        /**
         * Returns at once, since startService only queues the intent.
         */
        public void execute() {
            // The service must match this exact action string, PREFIX followed by
            // "RELOAD_PROFILES".
            context.startService(new Intent(context, OpenVPNService.class)
                    .setAction(OpenVPNService.PREFIX + "RELOAD_PROFILES"));
        }
    }
}
