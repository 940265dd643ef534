package androidx.fragment.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Animator listener that finishes a container's view transition and then may notify the manager.
 */
class FragmentManagerImpl$3 extends AnimatorListenerAdapter {
    public FragmentManagerImpl$3(FragmentManagerImpl impl, ViewGroup container, View viewToAnimate, Fragment fragment) {
        this.d = impl;
        this.a = container;
        this.b = viewToAnimate;
        this.c = fragment;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        ViewGroup container = this.a;
        View view = this.b;
        // Releases the view the container kept during its removal before checking whether it is
        // still a child.
        container.endViewTransition(view);
        Fragment fragment = this.c;
        // The animator is read before b().b is cleared, so the check below uses the earlier value.
        Animator fragmentAnimator = fragment.d();
        fragment.b().b = null;
        // Proceeds only when an animator was set and the view is no longer in the container.
        if (fragmentAnimator != null && container.indexOfChild(view) < 0) {
            FragmentManagerImpl manager = this.d;
            Fragment.AnimationInfo animationInfo = fragment.M;
            manager.L(fragment, animationInfo == null ? 0 : animationInfo.c, 0, 0, false);
        }
    }

    public final FragmentManagerImpl d;
    public final ViewGroup a;
    public final View b;
    public final Fragment c;
}
