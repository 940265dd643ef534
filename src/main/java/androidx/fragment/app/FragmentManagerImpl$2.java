package androidx.fragment.app;

import android.view.ViewGroup;
import android.view.animation.Animation;

/**
 * Wraps another animation listener and adds a follow-up step once the animation ends.
 */
class FragmentManagerImpl$2 extends FragmentManagerImpl.AnimationListenerWrapper {
    public FragmentManagerImpl$2(FragmentManagerImpl impl, Animation.AnimationListener baseAnimationListener, ViewGroup container, Fragment fragment) {
        super(baseAnimationListener);
        this.d = impl;
        this.b = container;
        this.c = fragment;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // The wrapped listener is told about the end first.
        super.onAnimationEnd(animation);
        Runnable notifyManagerRunnable = new FragmentManagerImpl$2$1(this);
        // Posting defers the follow-up to the container's message queue rather than running it
        // inside the animation callback.
        b.post(notifyManagerRunnable);
    }

    public final FragmentManagerImpl d;
    public final ViewGroup b;
    public final Fragment c;
}
