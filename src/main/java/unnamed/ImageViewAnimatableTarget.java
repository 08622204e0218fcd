package unnamed;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class ImageViewAnimatableTarget<Z> extends rq0<ImageView, Z> implements bm0.a {
    @Nullable
    public Animatable animatable;

    public ImageViewAnimatableTarget(ImageView imageView) {
        super(imageView);
    }

    public final void setResourceInternal(@Nullable Z z) {
        setResource(z);
        startIfAnimatable(z);
    }

    /**
     * Keeps a reference only to an Animatable resource so onStart and f can restart or stop it;
     * any other value, null included, clears the reference.
     */
    public final void startIfAnimatable(@Nullable Z z) {
        if (z instanceof Animatable) {
            Animatable animatable = (Animatable) z;
            this.animatable = animatable;
            animatable.start();
            return;
        }
        this.animatable = null;
    }

    @Override
    public void j(@Nullable Drawable drawable) {
        super.j(drawable);
        // Stops the animation before setResourceInternal(null) drops the reference, since
        // afterwards nothing could stop it.
        Animatable animatable = this.animatable;
        if (animatable != null) {
            animatable.stop();
        }
        setResourceInternal(null);
        setDrawable(drawable);
    }

    @Override
    public void e(@Nullable Drawable drawable) {
        super.e(drawable);
        setResourceInternal(null);
        setDrawable(drawable);
    }

    @Override
    public void h(@Nullable Drawable drawable) {
        super.h(drawable);
        setResourceInternal(null);
        setDrawable(drawable);
    }

    @Override
    public void g(@NonNull Z z, @Nullable bm0<? super Z> transition) {
        // Sets the resource here only when there is no transition or transition.a returns false;
        // otherwise it only starts any animation.
        if (transition == null || !transition.a(z, this)) {
            setResourceInternal(z);
        } else {
            startIfAnimatable(z);
        }
    }

    @Override
    public void onStart() {
        Animatable animatable = this.animatable;
        if (animatable != null) {
            animatable.start();
        }
    }

    @Override
    public void f() {
        // The reference is kept after stopping so a later onStart can restart the same animation.
        Animatable animatable = this.animatable;
        if (animatable != null) {
            animatable.stop();
        }
    }

    public abstract void setResource(@Nullable Z z);

    public void setDrawable(Drawable drawable) {
        ((ImageView) e).setImageDrawable(drawable);
    }
}
