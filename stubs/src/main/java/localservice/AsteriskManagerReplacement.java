// Local replacement of an Asterisk manager interface (the telephony server is not here): a TCP server
// on this machine speaking the manager protocol lines that AsteriskManagerUtil and
// AsteriskChangeListener use through asterisk-java: the greeting, the MD5 challenge and login for the
// one manager user it is made with, commands (the version, and "sip show user" of the SIP users it is
// given), the list actions closed by their completion event (SipPeers lists the SIP users), logoff, an
// error for any other action, and the events of an incoming call (a new channel, its Dial of a SIP
// account). The TelephonyService/TelephonyServer rows (host localhost, its port) point the code at it.
package localservice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each accepted connection gets its own daemon thread, which reads header lines into a packet
 * until a blank line, answers it, and starts a new packet. A session's challenge is its start time
 * in nanoseconds. Login takes either a key, the MD5 hex of the challenge plus the secret, or a
 * plain secret hashed the same way. Before login, every action except Challenge and Login is
 * refused. Logged-in writers share one list that incomingCall broadcasts to, ignoring any event
 * filter a client asks for. Writes lock the writer, so an event never splits a reply, and a writer
 * leaves the list on logoff, a failed write or a disconnect.
 */
public class AsteriskManagerReplacement {

    private static final Map<String, String> LIST_END = Map.of("status", "StatusComplete", "queuestatus", "QueueStatusComplete",
            "agents", "AgentsComplete", "coreshowchannels", "CoreShowChannelsComplete", "sippeers", "PeerlistComplete",
            "meetmelist", "MeetmeListComplete");

    private final ServerSocket server;
    private final String user;
    private final String secret;
    private final Map<String, String> sipContexts = new ConcurrentHashMap<String, String>();
    private final List<Writer> loggedIn = new CopyOnWriteArrayList<Writer>();
    private int calls;

    /** Serves on the port of this machine, 0 for a free one. */
    public AsteriskManagerReplacement(int port, String user, String secret) throws IOException {
        this.user = user;
        this.secret = secret;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "manager-replacement");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    /** A SIP account of the dial plan context. */
    public void addSipUser(String name, String context) {
        sipContexts.put(name, context);
    }

    /** An outside caller rings the SIP account: a new channel that dials SIP/account; answers the channel's unique id. */
    public synchronized String incomingCall(String callerNum, String callerName, String sipAccount) {
        calls++;
        String channel = "SIP/trunk-" + String.format("%08x", calls);
        String uniqueId = (System.currentTimeMillis() / 1000) + "." + calls;
        event("Event: Newchannel\r\nPrivilege: call,all\r\nChannel: " + channel + "\r\nChannelState: 4\r\nChannelStateDesc: Ring\r\n"
                + "CallerIDNum: " + callerNum + "\r\nCallerIDName: " + callerName + "\r\nExten: " + sipAccount
                + "\r\nContext: from-trunk\r\nUniqueid: " + uniqueId + "\r\n");
        event("Event: Newexten\r\nPrivilege: dialplan,all\r\nChannel: " + channel + "\r\nContext: from-trunk\r\nExtension: " + sipAccount
                + "\r\nPriority: 1\r\nApplication: Dial\r\nAppData: SIP/" + sipAccount + ",30\r\nUniqueid: " + uniqueId + "\r\n");
        return uniqueId;
    }

    private void event(String lines) {
        for (Writer out : loggedIn) {
            try {
                synchronized (out) {
                    out.write(lines + "\r\n");
                    out.flush();
                }
            } catch (IOException e) {
                loggedIn.remove(out);
            }
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread session = new Thread(() -> serve(socket), "manager-replacement-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        String challenge = Long.toString(System.nanoTime());
        Writer out = null;
        try (Socket s = socket; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            reply(out, "Asterisk Call Manager/1.1\r\n");
            Map<String, String> packet = new HashMap<String, String>();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (!line.isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        packet.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                    }
                    continue;
                }
                if (packet.isEmpty()) {
                    continue;
                }
                String action = packet.getOrDefault("action", "").toLowerCase();
                String id = packet.containsKey("actionid") ? "ActionID: " + packet.get("actionid") + "\r\n" : "";
                if (action.equals("challenge")) {
                    reply(out, "Response: Success\r\n" + id + "Challenge: " + challenge + "\r\n\r\n");
                } else if (action.equals("login")) {
                    String key = packet.containsKey("key") ? packet.get("key") : md5(challenge + packet.get("secret"));
                    if (user.equals(packet.get("username")) && md5(challenge + secret).equals(key)) {
                        reply(out, "Response: Success\r\n" + id + "Message: Authentication accepted\r\n\r\n");
                        loggedIn.add(out);
                    } else {
                        reply(out, "Response: Error\r\n" + id + "Message: Authentication failed\r\n\r\n");
                    }
                } else if (!loggedIn.contains(out)) {
                    reply(out, "Response: Error\r\n" + id + "Message: Permission denied\r\n\r\n");
                } else if (action.equals("logoff")) {
                    loggedIn.remove(out);
                    reply(out, "Response: Goodbye\r\n" + id + "Message: Thanks for all the fish.\r\n\r\n");
                    return;
                } else if (action.equals("command")) {
                    reply(out, "Response: Follows\r\nPrivilege: Command\r\n" + id + command(packet.get("command")) + "--END COMMAND--\r\n\r\n");
                } else if (LIST_END.containsKey(action)) {
                    // Only SipPeers has items; every other list action answers with a start and
                    // its completion event and zero items.
                    List<String> peers = action.equals("sippeers") ? List.copyOf(sipContexts.keySet()) : List.<String>of();
                    StringBuilder items = new StringBuilder();
                    for (String name : peers) {
                        items.append("Event: PeerEntry\r\n" + id + "ChannelType: SIP\r\nObjectName: " + name + "\r\nChanObjectType: peer\r\n"
                                + "IPaddress: -none-\r\nIPport: 0\r\nDynamic: yes\r\nStatus: Unmonitored\r\n\r\n");
                    }
                    reply(out, "Response: Success\r\n" + id + "EventList: start\r\nMessage: Events will follow\r\n\r\n" + items
                            + "Event: " + LIST_END.get(action) + "\r\n" + id + "EventList: Complete\r\nListItems: " + peers.size() + "\r\n\r\n");
                } else {
                    reply(out, "Response: Error\r\n" + id + "Message: Invalid/unknown command\r\n\r\n");
                }
                packet = new HashMap<String, String>();
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            loggedIn.remove(out);
        }
    }

    private String command(String command) {
        if (command.endsWith("show version")) {
            return "Asterisk 1.8.32.3 built by replacement @ localhost\r\n";
        }
        if (command.startsWith("sip show user ")) {
            String name = command.substring("sip show user ".length()).trim();
            return sipContexts.containsKey(name) ? "\r\n  * Name       : " + name + "\r\n  Context      : " + sipContexts.get(name) + "\r\n"
                    : "Unable to find user '" + name + "'\r\n";
        }
        return "No such command '" + command + "'\r\n";
    }

    private static void reply(Writer out, String text) throws IOException {
        synchronized (out) {
            out.write(text);
            out.flush();
        }
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
