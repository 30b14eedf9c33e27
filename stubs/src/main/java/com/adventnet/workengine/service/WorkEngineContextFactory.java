// Stand-in for the application server's naming service (not here): an InitialContext that answers
// "WorkEngineService". The start-up listener names this factory in java.naming.factory.initial.
package com.adventnet.workengine.service;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

public class WorkEngineContextFactory implements InitialContextFactory {

    private static final WorkEngineService SERVICE = new WorkEngineService();

    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class}, (proxy, method, args) -> {
            if (method.getName().equals("lookup") && "WorkEngineService".equals(String.valueOf(args[0]))) {
                return SERVICE;
            }
            if (method.getName().equals("close")) {
                return null;
            }
            throw new NameNotFoundException(method.getName() + " " + (args == null ? "" : String.valueOf(args[0])));
        });
    }
}
