package com.tornedex.lucidpod.host;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the system's media session service, which on a device routes a MediaController's
 * transport controls to the session's callback. Robolectric does not: this shadow of MediaSession
 * keeps each session's callback, and Controls (a shadow of MediaController.TransportControls)
 * posts each control to the callback of the session the controller was made for.
 */
@Implements(MediaSession.class)
public class MediaSessionHost extends ShadowMediaSession
{
    private static final Map<MediaSession.Token, MediaSession.Callback> callbacks = new HashMap<>();
    private static final Map<MediaSession.Token, Handler> handlers = new HashMap<>();

    @RealObject
    private MediaSession session;

    @Resetter
    public static void reset()
    {
        ShadowMediaSession.reset();
        callbacks.clear();
        handlers.clear();
    }

    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler)
    {
        callbacks.put(session.getSessionToken(), callback);
        handlers.put(session.getSessionToken(), handler != null ? handler : new Handler(Looper.myLooper()));
    }

    interface Control
    {
        void run(MediaSession.Callback callback);
    }

    static void route(MediaController.TransportControls controls, Control control)
    {
        MediaController controller = ReflectionHelpers.getField(controls, "this$0");
        MediaSession.Token token = controller.getSessionToken();
        MediaSession.Callback callback = callbacks.get(token);
        if (callback != null)
            handlers.get(token).post(() -> control.run(callback));
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls
    {
        @RealObject
        private MediaController.TransportControls controls;

        @Implementation
        protected void play() { route(controls, MediaSession.Callback::onPlay); }

        @Implementation
        protected void pause() { route(controls, MediaSession.Callback::onPause); }

        @Implementation
        protected void fastForward() { route(controls, MediaSession.Callback::onFastForward); }

        @Implementation
        protected void rewind() { route(controls, MediaSession.Callback::onRewind); }

        @Implementation
        protected void skipToNext() { route(controls, MediaSession.Callback::onSkipToNext); }

        @Implementation
        protected void skipToPrevious() { route(controls, MediaSession.Callback::onSkipToPrevious); }

        @Implementation
        protected void stop() { route(controls, MediaSession.Callback::onStop); }

        @Implementation
        protected void seekTo(long position) { route(controls, callback -> callback.onSeekTo(position)); }
    }
}
