/*
 * Decides whether a media host may be contacted. resolve rejects local names and noncanonical
 * numeric forms, looks the host up through the given Resolver, and accepts it only if every
 * returned address passes publicAddress. boundedDns matches the Resolver signature and gives up
 * after three seconds, and pinned reuses an earlier result only for the same host.
 */
package com.privonex.ucturbo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Public media-address validation: rejects local, private, reserved and noncanonical hosts. */
final class PublicMediaAddress {
    interface Resolver { InetAddress[] resolve(String host) throws UnknownHostException; }

    static InetAddress[] boundedDns(String host) throws UnknownHostException {
        FutureTask<InetAddress[]> task = new FutureTask<>(() -> InetAddress.getAllByName(host));
        Thread t = new Thread(task, "rabex-public-dns");
        t.setDaemon(true); t.start();
        // The lookup runs on a daemon thread, so a hung lookup cannot keep the process alive; a
        // timeout or failure cancels it and surfaces as UnknownHostException.
        try { return task.get(3, TimeUnit.SECONDS); }
        catch (Exception e) { task.cancel(true); throw new UnknownHostException("Public DNS resolution timed out or failed"); }
    }

    static boolean publicAddress(InetAddress a) {
        byte[] b = a.getAddress();
        if (a.isAnyLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress() || a.isSiteLocalAddress() || a.isMulticastAddress()) return false;
        if (b.length == 4) {
            int x=b[0]&255,y=b[1]&255,z=b[2]&255;
            // Rejects 0.x, 10.x, 127.x, 224 and up, 169.254.x, 172.16–31.x, 192.168.x,
            // 100.64–127.x, 198.18–19.x, 192.0.x, 192.88.99.x, 198.51.100.x and 203.0.113.x.
            return x!=0&&x!=10&&x!=127&&x<224&&!(x==169&&y==254)&&!(x==172&&y>=16&&y<=31)&&!(x==192&&y==88&&z==99)&&!(x==192&&y==168)&&!(x==100&&y>=64&&y<=127)&&!(x==198&&(y==18||y==19))&&!(x==192&&y==0)&&!(x==192&&y==0&&z==2)&&!(x==198&&y==51&&z==100)&&!(x==203&&y==0&&z==113);
        }
        // Only IPv6 addresses in 2000::/3 can pass, excluding 2002::/16, 2001:0::/32,
        // 2001:db8::/32, 2001:10::/28, 2001:2::/48 and 3fff:0000–0fff.
        if (b.length == 16 && (b[0]&224)==32) {
            return !((b[0]&255)==32&&(b[1]&255)==2)&&!(b[0]==32&&b[1]==1&&b[2]==0&&b[3]==0)&&!(b[0]==32&&b[1]==1&&(b[2]&255)==13&&(b[3]&255)==184)&&!(b[0]==32&&b[1]==1&&b[2]==0&&(b[3]&255&240)==16)&&!(b[0]==32&&b[1]==1&&b[2]==0&&b[3]==2&&b[4]==0&&b[5]==0)&&!((b[0]&255)==63&&(b[1]&255)==255&&(b[2]&255&240)==0);
        }
        return false;
    }

    static List<InetAddress> resolve(String host, Resolver resolver) throws UnknownHostException {
        String h = host.toLowerCase(Locale.ROOT); if (h.endsWith(".")) h = h.substring(0,h.length()-1);
        // Dotless names are rejected as single labels unless they contain a colon, as IPv6
        // literals do.
        if (h.equals("localhost")||h.endsWith(".localhost")||h.endsWith(".local")||h.endsWith(".internal")||h.endsWith(".home")||(h.indexOf('.')<0&&h.indexOf(':')<0)) throw new UnknownHostException("Analysis requires a public host");
        if (h.matches("(?i)0x[0-9a-f]+") || h.matches("[0-9]+")) throw new UnknownHostException("Noncanonical IP form rejected");
        if (h.matches("[0-9.]+")) { String[] p=h.split("\\.",-1); if(p.length!=4) throw new UnknownHostException("Noncanonical IP form rejected"); for(String x:p) if(!x.matches("0|[1-9][0-9]{0,2}")||Integer.parseInt(x)>255) throw new UnknownHostException("Noncanonical IP form rejected"); }
        InetAddress[] addresses = resolver.resolve(h);
        if (addresses.length == 0) throw new UnknownHostException("No public address found");
        // A single private answer rejects the whole host.
        for (InetAddress a : addresses) if (!publicAddress(a)) throw new UnknownHostException("Private or reserved media address blocked");
        return Collections.unmodifiableList(Arrays.asList(addresses.clone()));
    }

    /** Returns the already resolved addresses only while the host is unchanged. */
    static List<InetAddress> pinned(String host, String expected, List<InetAddress> addresses) throws UnknownHostException {
        if (!host.equalsIgnoreCase(expected)) throw new UnknownHostException("Analysis host changed");
        return addresses;
    }
}
