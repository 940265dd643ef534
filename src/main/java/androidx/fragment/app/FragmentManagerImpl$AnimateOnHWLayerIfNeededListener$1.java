package androidx.fragment.app;

class FragmentManagerImpl$AnimateOnHWLayerIfNeededListener$1 implements Runnable {
    @Override
    public final void run() {
        // 0 is View.LAYER_TYPE_NONE, which drops the hardware layer used during the animation.
        this.b.b.setLayerType(0, null);
    }

    public FragmentManagerImpl$AnimateOnHWLayerIfNeededListener$1(FragmentManagerImpl.AnimateOnHWLayerIfNeededListener listener) {
        this.b = listener;
    }

    public final FragmentManagerImpl.AnimateOnHWLayerIfNeededListener b;
}
