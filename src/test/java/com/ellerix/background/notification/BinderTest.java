/*
 * Checks that every argument of each call on IDCoreListener and IDCoreServiceInterface survives
 * the Binder marshalling round trip, with Robolectric supplying Binder and Parcel. Each test wraps
 * a Stub in Remote and drives it through the Proxy that asInterface returns. The implementations
 * append one line per call to the shared calls list. The test then compares that list with the
 * expected values in call order.
 */
package com.ellerix.background.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Both interfaces called as from another process: through Proxy, transact and Stub.onTransact. */
@RunWith(RobolectricTestRunner.class)
public class BinderTest {
    /**
     * JUnit builds a fresh test instance for each test method, so each test starts with an empty
     * list, shared by the listener and the service stub.
     */
    private final List<String> calls = new ArrayList<>();

    /** A binder that hides its local interface, so asInterface gives a Proxy. */
    private static class Remote extends Binder {
        private final Binder stub;

        Remote(Binder stub) {
            this.stub = stub;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Binder.transact hands the same data and reply parcels to the stub's onTransact, so
            // values the stub writes into reply reach the proxy. The boolean returned tells the
            // proxy whether the code was handled.
            return stub.transact(code, data, reply, flags);
        }
    }

    /**
     * Each callback records its arguments joined by spaces, in parameter order. A value swapped or
     * dropped while marshalling therefore changes the recorded string.
     */
    private final IDCoreListener.Stub listener = new IDCoreListener.Stub() {
        @Override public void updateSignature(String signature) { calls.add("updateSignature " + signature); }

        @Override public void onLoginSuccess(int code, String account, String token, String signature) {
            calls.add("onLoginSuccess " + code + " " + account + " " + token + " " + signature);
        }

        @Override public void onLoginFail(int code, String msg) { calls.add("onLoginFail " + code + " " + msg); }

        @Override public void onConnectionClose(int code, String msg) { calls.add("onConnectionClose " + code + " " + msg); }
    };

    @Test
    public void listenerCallsCarryEveryArgumentInOrder() throws Exception {
        IDCoreListener proxy = IDCoreListener.Stub.asInterface(new Remote(listener));
        proxy.updateSignature("s1");
        // The call (0, "alice", "token", "s2") must record "onLoginSuccess 0 alice token s2", so
        // an int followed by three strings has to arrive in order.
        proxy.onLoginSuccess(0, "alice", "token", "s2");
        proxy.onLoginFail(401, "wrong");
        proxy.onConnectionClose(500, "closed");
        assertEquals(Arrays.asList("updateSignature s1", "onLoginSuccess 0 alice token s2", "onLoginFail 401 wrong",
                "onConnectionClose 500 closed"), calls);
    }

    @Test
    public void serviceCallsCarryEveryArgumentInOrder() throws Exception {
        // The array is a one-slot holder, because the anonymous stub can only capture an
        // effectively final local.
        IDCoreListener[] received = new IDCoreListener[1];
        IDCoreServiceInterface proxy = IDCoreServiceInterface.Stub.asInterface(new Remote(new IDCoreServiceInterface.Stub() {
            @Override public void setListener(IDCoreListener newListener) { received[0] = newListener; }

            @Override public void login(String loginInfo) { calls.add("login " + loginInfo); }

            @Override public void logout() { calls.add("logout"); }

            @Override public boolean isConnected() { return true; }

            @Override public void setProject(String project) { calls.add("setProject " + project); }

            @Override public void setLoggerServer(String loggerServer) { calls.add("setLoggerServer " + loggerServer); }

            @Override public void setForegroundStatus(boolean isForeground) { calls.add("setForegroundStatus " + isForeground); }
        }));
        proxy.setListener(listener);
        // The listener is passed directly as a local Stub, not wrapped in Remote, so the test
        // expects the same object back rather than a proxy.
        assertSame(listener, received[0]);
        proxy.login("{}");
        proxy.logout();
        // isConnected is the only call here with a result, so it checks that a value travels back
        // through the reply parcel.
        assertTrue(proxy.isConnected());
        proxy.setProject("p");
        proxy.setLoggerServer("http://logger");
        proxy.setForegroundStatus(false);
        // setListener and isConnected add nothing to calls, so they are absent from the expected
        // list.
        assertEquals(Arrays.asList("login {}", "logout", "setProject p", "setLoggerServer http://logger",
                "setForegroundStatus false"), calls);
    }
}
