/*
 * Stands in for the system service inside the test process: every call runs at once on the
 * caller's thread, and controller calls carry this process's own pid and uid, where the real
 * service works across processes and passes the calling app's identity.
 */
package io.jf.stubs;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Android's media-session system service, which Robolectric lacks. Every framework
 * MediaSession gets a record here: a controller's calls reach the session's callback, and the
 * session's events, metadata and playback state reach the session's controllers. Bundles cross a
 * Parcel, as they do over IPC. Both shadows are named in robolectric.properties.
 */
public class MediaSessionService {

    @Implements(MediaSessionManager.class)
    public static class Manager extends ShadowMediaSessionManager {
        @Implementation
        protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle sessionInfo) {
            return new SessionRecord(callback).session;
        }
    }

    /** Takes the place of Robolectric's MediaController shadow, so that controllers ask the session record. */
    @Implements(MediaController.class)
    public static class Controller {
    }

    private static class SessionRecord implements InvocationHandler {
        private final MediaSession.CallbackStub callback;
        private final List<ISessionControllerCallback> controllers = new CopyOnWriteArrayList<>();
        private final ISession session = (ISession) Proxy.newProxyInstance(ISession.class.getClassLoader(), new Class<?>[]{ISession.class}, this);
        private final ISessionController controller = (ISessionController) Proxy.newProxyInstance(ISessionController.class.getClassLoader(), new Class<?>[]{ISessionController.class}, this);
        private MediaMetadata metadata;
        private PlaybackState playbackState;

        SessionRecord(MediaSession.CallbackStub callback) {
            this.callback = callback;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            for (int i = 0; args != null && i < args.length; i++) {
                if (args[i] instanceof Bundle) args[i] = throughParcel((Bundle) args[i]);
            }
            switch (method.getName()) {
                case "getController":
                    return controller;
                case "registerCallback":
                    controllers.add((ISessionControllerCallback) args[1]);
                    return null;
                case "getMetadata":
                    return metadata;
                case "getPlaybackState":
                    return playbackState;
                case "sendEvent":
                    for (ISessionControllerCallback c : controllers) c.onEvent((String) args[0], (Bundle) args[1]);
                    return null;
                case "setMetadata":
                    metadata = (MediaMetadata) args[0];
                    for (ISessionControllerCallback c : controllers) c.onMetadataChanged(metadata);
                    return null;
                case "setPlaybackState":
                    playbackState = (PlaybackState) args[0];
                    for (ISessionControllerCallback c : controllers) c.onPlaybackStateChanged(playbackState);
                    return null;
            }
            if (proxy == controller && args != null && args[0] instanceof String) {
                return toSession(method, args);
            }
            // Any other call does nothing here and returns its type's default (zero or false from
            // a one-element array, else null), unlike the real service, which acts on it.
            Class<?> type = method.getReturnType();
            return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
        }

        /** A controller's call X(package, ...) reaches the session as onX(package, pid, uid, ...). */
        private Object toSession(Method method, Object[] args) throws Exception {
            String name = "on" + method.getName().replaceFirst("^send", "");
            Object[] call = new Object[args.length + 2];
            call[0] = args[0];
            call[1] = Process.myPid();
            call[2] = Process.myUid();
            System.arraycopy(args, 1, call, 3, args.length - 1);
            if (args[1] instanceof KeyEvent) {
                name += "FromController";
                call[3] = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]);
            }
            for (Method m : MediaSession.CallbackStub.class.getMethods()) {
                if (m.getName().equalsIgnoreCase(name) && m.getParameterCount() == call.length) {
                    m.invoke(callback, call);
                }
            }
            // Reports each routed call as handled, even when no callback method matched the name.
            return method.getReturnType() == boolean.class ? true : null;
        }

        private static Bundle throughParcel(Bundle bundle) {
            Parcel parcel = Parcel.obtain();
            try {
                parcel.writeBundle(bundle);
                parcel.setDataPosition(0);
                return parcel.readBundle();
            } finally {
                parcel.recycle();
            }
        }
    }
}
