package com.talvario.sdk;

import android.app.Application;

import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.Host;
import com.talvario.drivewell.testing.HostRunner;
import com.talvario.drivewell.testing.StubServer;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.AuthPinResponse;
import com.talvario.sdk.types.CoreProfile;
import com.talvario.sdk.types.RequestPinRequest;
import com.talvario.sdk.types.RequestPinResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The SDK's own network code (UserManager over PassThruRequester) against the app server's stand-in. */
@RunWith(HostRunner.class)
@LazyApplication(LazyLoad.ON)
public class UserManagerNetworkTest {

    /**
     * requestPin (login_step1) makes the server send a PIN; authenticatePin (login_step2) with it signs the
     * user in: the SDK keeps the user secret, the session and the short user id the server answered.
     */
    @Test
    public void requestsAPinThenSignsInWithIt() throws Exception {
        Application app = Host.start();
        UserManager users = UserManager.get(app);
        assertFalse(users.isAuthenticated());

        Answer<RequestPinResponse> step1 = new Answer<>();
        users.requestPin(RequestPinRequest.withMobile("15552000100"), step1);
        step1.await();
        Answer<AuthPinResponse<CoreProfile>> step2 = new Answer<>();
        users.authenticatePin(new AuthPinRequest(StubServer.pinFor("15552000100")).withMobile("15552000100"), step2);
        AuthPinResponse<CoreProfile> signedIn = step2.await();

        assertNotNull(signedIn.sessionId);
        assertTrue(users.isAuthenticated());
        assertEquals(signedIn.profile.shortUserId, users.getUserID());
        assertEquals(signedIn.userID, users.getSecretsProvider().getUserSecret());
        assertEquals(signedIn.sessionId, users.getSecretsProvider().getSessionId());
    }

    /** Takes what the SDK hands its observer; await() fails on an error. */
    private static final class Answer<T> implements Observer<T> {
        private volatile T value;
        private volatile Throwable error;

        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(T t) {
            value = t;
        }

        @Override
        public void onError(Throwable e) {
            error = e;
        }

        @Override
        public void onComplete() {
        }

        T await() throws Exception {
            App.waitFor("the server's answer", () -> value != null || error != null);
            if (error != null) throw new AssertionError("the server answered an error", error);
            return value;
        }
    }
}
