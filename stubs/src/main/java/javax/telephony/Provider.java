// Stand-in for the JTAPI interfaces (no Maven package serves them): only what AvayaCallServer calls.
package javax.telephony;

public interface Provider {

    int IN_SERVICE = 16;

    int SHUTDOWN = 18;

    int getState();

    String getName();

    Address getAddress(String number);

    Terminal getTerminal(String name);

    Call createCall() throws PlatformException;

    void addProviderListener(ProviderListener listener);

    void shutdown();
}
