package androidx.fragment.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Ends the view transition and hides the fragment's view when the animator finishes.
 */
class FragmentManagerImpl$4 extends AnimatorListenerAdapter {
    public FragmentManagerImpl$4(ViewGroup container, View view, Fragment fragmentToAnimate) {
        this.a = container;
        this.b = view;
        this.c = fragmentToAnimate;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        a.endViewTransition(b);
        // Removes itself so a reused animator does not call this listener again.
        animator.removeListener(this);
        View view = c.I;
        // The fragment may have no view.
        if (view != null) {
            // 8 is View.GONE.
            view.setVisibility(8);
        }
    }

    public final ViewGroup a;
    public final View b;
    public final Fragment c;
}
