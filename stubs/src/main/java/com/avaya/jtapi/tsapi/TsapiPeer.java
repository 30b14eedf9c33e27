// Stand-in for the telephony server's JTAPI client (the server is a host that is not rebuilt). It
// speaks a plain line protocol to the host:port in the setting "com.avaya.jtapi.tsapi.servers":
// it sends "SERVICES" (answer: service names), "LOGIN <service> <login> <password>" (answer: "OK"),
// "DIAL <extension> <number>" and "DROP <extension>"; the host sends "RING <caller> <extension>",
// "ANSWER <extension>" and "DROP <extension>", which reach the terminal's listeners as call events.
package com.avaya.jtapi.tsapi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.CallListener;
import javax.telephony.Connection;
import javax.telephony.JtapiPeer;
import javax.telephony.PlatformException;
import javax.telephony.Provider;
import javax.telephony.ProviderEvent;
import javax.telephony.ProviderListener;
import javax.telephony.Terminal;
import javax.telephony.TerminalConnection;
import javax.telephony.callcontrol.CallControlConnectionEvent;
import javax.telephony.callcontrol.CallControlTerminalConnection;
import javax.telephony.callcontrol.CallControlTerminalConnectionEvent;
import javax.telephony.callcontrol.CallControlTerminalConnectionListener;

/**
 * getProvider opens one socket per provider, logs in over it, and keeps it for later DIAL and DROP
 * lines, while getServices uses a short-lived socket of its own. Adding the first provider
 * listener starts a daemon thread that reads host lines and routes each one by its last word to a
 * terminal made earlier by getTerminal; lines for any other extension are dropped. When the stream
 * ends, the provider shuts itself down. Terminals keep their connections and tell call listeners
 * of ringing and drops. connect records a connection that is already talking and reports it as
 * alerting, and ANSWER only changes connection state, with no event.
 */
public class TsapiPeer implements JtapiPeer {

    private static Socket open() throws Exception {
        String[] server = System.getProperty("com.avaya.jtapi.tsapi.servers", "").split(":");
        return new Socket(server[0], Integer.parseInt(server[1]));
    }

    public String[] getServices() {
        try (Socket socket = open()) {
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            out.println("SERVICES");
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            return line == null ? new String[0] : line.trim().split("\\s+");
        } catch (Exception e) {
            throw new PlatformException("Telephony server not reachable: " + e);
        }
    }

    public Provider getProvider(String providerString) {
        String[] parts = providerString.split(";");
        String login = parts.length > 1 ? parts[1].replace("loginID=", "") : "";
        String password = parts.length > 2 ? parts[2].replace("passwd=", "") : "";
        try {
            Socket socket = open();
            TsapiProvider provider = new TsapiProvider(providerString, socket);
            provider.out.println("LOGIN " + parts[0] + " " + login + " " + password);
            String answer = provider.in.readLine();
            if (!"OK".equals(answer)) {
                socket.close();
                throw new PlatformException("Login refused: " + answer);
            }
            return provider;
        } catch (PlatformException e) {
            throw e;
        } catch (Exception e) {
            throw new PlatformException("Telephony server not reachable: " + e);
        }
    }

    static final class TsapiProvider implements Provider {

        private final String name;
        private final Socket socket;
        final BufferedReader in;
        final PrintWriter out;
        private volatile int state = IN_SERVICE;
        private final List<ProviderListener> listeners = new CopyOnWriteArrayList<ProviderListener>();
        private final Map<String, TsapiTerminal> terminals = new HashMap<String, TsapiTerminal>();

        TsapiProvider(String name, Socket socket) throws Exception {
            this.name = name;
            this.socket = socket;
            this.in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            this.out = new PrintWriter(socket.getOutputStream(), true);
        }

        public int getState() {
            return state;
        }

        public String getName() {
            return name;
        }

        public Address getAddress(String number) {
            return new TsapiAddress(number);
        }

        public synchronized Terminal getTerminal(String extension) {
            return terminals.computeIfAbsent(extension, e -> new TsapiTerminal(this, e));
        }

        public Call createCall() {
            return new TsapiCall(this);
        }

        public void addProviderListener(ProviderListener listener) {
            listeners.add(listener);
            if (listeners.size() == 1) {
                // Host lines are read only after a provider listener is added, whereas in JTAPI a
                // terminal's call listeners get events without one.
                Thread reader = new Thread(this::read, "tsapi-" + name.split(";")[0]);
                reader.setDaemon(true);
                reader.start();
            }
            listener.providerInService(event(null));
        }

        public void shutdown() {
            state = SHUTDOWN;
            try {
                socket.close();
            } catch (Exception e) {
                // already closed
            }
            for (ProviderListener listener : listeners) {
                listener.providerShutdown(event(null));
            }
        }

        private TsapiEvent event(TsapiTerminalConnection tc) {
            return new TsapiEvent(this, tc);
        }

        /** Hands each line the host sends to the terminal it names. */
        private void read() {
            try {
                for (String line; (line = in.readLine()) != null;) {
                    String[] words = line.trim().split("\\s+");
                    TsapiTerminal terminal;
                    synchronized (this) {
                        terminal = terminals.get(words[words.length - 1]);
                    }
                    if (terminal == null) {
                        continue;
                    }
                    if (words[0].equals("RING") && words.length == 3) {
                        terminal.arrive(new TsapiAddress(words[1]));
                    } else if (words[0].equals("ANSWER")) {
                        terminal.setState(CallControlTerminalConnection.TALKING);
                    } else if (words[0].equals("DROP")) {
                        terminal.drop();
                    }
                }
            } catch (Exception e) {
                // the connection ended
            }
            if (state != SHUTDOWN) {
                shutdown();
            }
        }
    }

    static final class TsapiAddress implements LucentAddress {

        private final String number;

        TsapiAddress(String number) {
            this.number = number;
        }

        public String getName() {
            return number;
        }

        public String getDirectoryName() {
            return null;
        }

        public boolean equals(Object other) {
            return other instanceof TsapiAddress && ((TsapiAddress) other).number.equals(number);
        }

        public int hashCode() {
            return number.hashCode();
        }
    }

    static final class TsapiTerminal implements LucentTerminal {

        private final TsapiProvider provider;
        private final String extension;
        private final List<CallListener> listeners = new CopyOnWriteArrayList<CallListener>();
        private final List<TsapiTerminalConnection> connections = new CopyOnWriteArrayList<TsapiTerminalConnection>();

        TsapiTerminal(TsapiProvider provider, String extension) {
            this.provider = provider;
            this.extension = extension;
        }

        public String getName() {
            return extension;
        }

        public void addCallListener(CallListener listener) {
            listeners.add(listener);
        }

        public void removeCallListener(CallListener listener) {
            listeners.remove(listener);
        }

        public CallListener[] getCallListeners() {
            return listeners.toArray(new CallListener[0]);
        }

        public TerminalConnection[] getTerminalConnections() {
            return connections.toArray(new TerminalConnection[0]);
        }

        void arrive(Address caller) {
            TsapiTerminalConnection tc = new TsapiTerminalConnection(this, caller, new TsapiAddress(extension));
            connections.add(tc);
            for (CallListener listener : listeners) {
                if (listener instanceof CallControlTerminalConnectionListener) {
                    ((CallControlTerminalConnectionListener) listener).terminalConnectionRinging(provider.event(tc));
                }
            }
        }

        void setState(int state) {
            for (TsapiTerminalConnection tc : connections) {
                tc.state = state;
            }
        }

        void drop() {
            for (TsapiTerminalConnection tc : connections) {
                connections.remove(tc);
                tc.state = CallControlTerminalConnection.DROPPED;
                for (CallListener listener : listeners) {
                    if (listener instanceof CallControlTerminalConnectionListener) {
                        ((CallControlTerminalConnectionListener) listener).terminalConnectionDropped(provider.event(tc));
                    }
                }
            }
        }
    }

    static final class TsapiTerminalConnection implements CallControlTerminalConnection, Connection {

        final TsapiTerminal terminal;
        final Address calling;
        final Address called;
        volatile int state = RINGING;

        TsapiTerminalConnection(TsapiTerminal terminal, Address calling, Address called) {
            this.terminal = terminal;
            this.calling = calling;
            this.called = called;
        }

        public int getCallControlState() {
            return state;
        }

        public Connection getConnection() {
            return this;
        }

        public Address getAddress() {
            return called;
        }

        public void disconnect() {
            terminal.provider.out.println("DROP " + terminal.extension);
            terminal.drop();
        }
    }

    static final class TsapiCall implements LucentCall {

        private final TsapiProvider provider;

        TsapiCall(TsapiProvider provider) {
            this.provider = provider;
        }

        public Connection[] connect(LucentTerminal terminal, LucentAddress address, String dialedDigits, boolean priorityCall,
                UserToUserInfo userInfo) {
            TsapiTerminal from = (TsapiTerminal) terminal;
            provider.out.println("DIAL " + from.extension + " " + dialedDigits);
            TsapiTerminalConnection tc = new TsapiTerminalConnection(from, address, new TsapiAddress(dialedDigits));
            tc.state = CallControlTerminalConnection.TALKING;
            from.connections.add(tc);
            for (CallListener listener : from.listeners) {
                if (listener instanceof CallControlTerminalConnectionListener) {
                    ((CallControlTerminalConnectionListener) listener).connectionAlerting(provider.event(tc));
                }
            }
            return new Connection[] {tc};
        }
    }

    /** One event of the provider, a call at a terminal, or both. */
    static final class TsapiEvent implements ProviderEvent, CallControlConnectionEvent, CallControlTerminalConnectionEvent, LucentV5CallInfo {

        private static int lastId;
        private final int id;
        private final TsapiProvider provider;
        private final TsapiTerminalConnection tc;

        TsapiEvent(TsapiProvider provider, TsapiTerminalConnection tc) {
            synchronized (TsapiEvent.class) {
                id = ++lastId;
            }
            this.provider = provider;
            this.tc = tc;
        }

        public int getID() {
            return id;
        }

        public Provider getProvider() {
            return provider;
        }

        /**
         * Always null here, whereas in JTAPI a call event returns the call it concerns.
         */
        public Call getCall() {
            return null;
        }

        public Connection getConnection() {
            return tc;
        }

        public Address getCallingAddress() {
            return tc.calling;
        }

        public Address getCalledAddress() {
            return tc.called;
        }

        public Terminal getCallingTerminal() {
            return tc.terminal;
        }

        public UserToUserInfo getUserToUserInfo() {
            return null;
        }

        public String getUCID() {
            return null;
        }
    }
}
