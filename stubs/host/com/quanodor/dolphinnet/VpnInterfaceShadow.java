// Stand-in for the VPN interface (a device): a Robolectric shadow of VpnService.Builder. It keeps
// what the tunnel asks for, and establish() opens a FIFO read-write in its place: what is written
// to the FIFO reaches the tunnel, and what the tunnel writes to it is read back by the tunnel too.
package com.quanodor.dolphinnet;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class VpnInterfaceShadow {
    /**
     * The interface's settings in the order they were given, such as "address 10.8.0.2/24".
     */
    public static final List<String> settings = new CopyOnWriteArrayList<>();
    /**
     * The FIFO of the last interface established.
     */
    public static volatile File device;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        settings.add("address " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        settings.add("route " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        settings.add("dns " + address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        settings.add("session " + session);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        settings.add("mtu " + mtu);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException, InterruptedException {
        File fifo = File.createTempFile("vpn-interface", ".fifo");
        fifo.delete();
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        fifo.deleteOnExit();
        device = fifo;
        return new ParcelFileDescriptor(ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE)) {
            private boolean open = true;

            /**
             * Android wakes a thread blocked reading a descriptor that is closed; a FIFO's reader
             * is woken by one more byte.
             */
            @Override
            public synchronized void close() {
                if (!open) {
                    return;
                }
                open = false;
                try (FileOutputStream waker = new FileOutputStream(fifo)) {
                    super.close();
                    waker.write(0);
                } catch (IOException ignored) {
                }
            }
        };
    }

    public static void reset() {
        settings.clear();
        device = null;
    }
}
