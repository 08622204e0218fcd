/*
 * A Glide view target for an ImageView that keeps hold of the loaded resource when it is
 * Animatable. It starts the animation on load and starts or stops it again with the target's
 * onStart and onStop. Placeholder, error and cleared drawables go straight to the ImageView after
 * the current resource is reset to null. Subclasses decide through setResource how a ready
 * resource is shown.
 */
package unnamed;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;

public abstract class ImageViewAnimatableTarget<Z> extends ViewTarget<ImageView, Z> implements Transition.ViewAdapter {
    @Nullable
    public Animatable animatable;

    public ImageViewAnimatableTarget(ImageView imageView) {
        super(imageView);
    }

    public final void setResourceInternal(@Nullable Z resource) {
        setResource(resource);
        startIfAnimatable(resource);
    }

    /**
     * Keeps a reference only to an Animatable resource so onStart and onStop can restart or stop it;
     * any other value, null included, clears the reference.
     */
    public final void startIfAnimatable(@Nullable Z resource) {
        if (resource instanceof Animatable) {
            Animatable animatable = (Animatable) resource;
            this.animatable = animatable;
            animatable.start();
            return;
        }
        this.animatable = null;
    }

    @Override
    public void onLoadCleared(@Nullable Drawable drawable) {
        super.onLoadCleared(drawable);
        // The old animation is stopped before setResourceInternal(null) drops the reference,
        // because after that onStop can no longer reach it.
        Animatable animatable = this.animatable;
        if (animatable != null) {
            animatable.stop();
        }
        setResourceInternal(null);
        setDrawable(drawable);
    }

    @Override
    public void onLoadStarted(@Nullable Drawable drawable) {
        super.onLoadStarted(drawable);
        // Clearing the resource first drops any animatable from an earlier load before the
        // placeholder is shown.
        setResourceInternal(null);
        setDrawable(drawable);
    }

    @Override
    public void onLoadFailed(@Nullable Drawable drawable) {
        super.onLoadFailed(drawable);
        setResourceInternal(null);
        setDrawable(drawable);
    }

    @Override
    public void onResourceReady(@NonNull Z resource, @Nullable Transition<? super Z> transition) {
        // Sets the resource here only when there is no transition or the transition returns false;
        // otherwise it only starts any animation.
        if (transition == null || !transition.transition(resource, this)) {
            setResourceInternal(resource);
        } else {
            // When the transition has set the drawable itself, the resource is still tracked here
            // so that onStart and onStop can control its animation.
            startIfAnimatable(resource);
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
    public void onStop() {
        Animatable animatable = this.animatable;
        if (animatable != null) {
            animatable.stop();
        }
    }

    public abstract void setResource(@Nullable Z resource);

    public void setDrawable(Drawable drawable) {
        view.setImageDrawable(drawable);
    }
}
