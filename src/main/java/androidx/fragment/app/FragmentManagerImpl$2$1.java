package androidx.fragment.app;

/**
 * Posted by FragmentManagerImpl$2 when the view animation ends, so it runs on a later pass of the
 * UI thread.
 */
class FragmentManagerImpl$2$1 implements Runnable {
    @Override
    public final void run() {
        FragmentManagerImpl$2 anonymousClass2 = this.b;
        // Nothing happens when c() on the fragment returns null.
        if (anonymousClass2.c.c() != null) {
            Fragment fragment = anonymousClass2.c;
            fragment.b().a = null;
            FragmentManagerImpl fragmentManagerImpl = anonymousClass2.d;
            Fragment.AnimationInfo animationInfo = fragment.M;
            // A fragment without animation info passes 0 as the second argument.
            fragmentManagerImpl.L(
                    fragment, animationInfo == null ? 0 : animationInfo.c, 0, 0, false);
        }
    }

    public FragmentManagerImpl$2$1(FragmentManagerImpl$2 outer) {
        this.b = outer;
    }

    public final FragmentManagerImpl$2 b;
}
