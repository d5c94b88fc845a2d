/*
 * Wraps Glide in a chained request object. The setters record the source, placeholder, options,
 * listeners and destination, and load builds and starts a single Glide request from them. The
 * self-referencing type parameter lets a subclass such as Builder keep its own type through
 * chained setters. Nothing is fetched until load runs, either directly or through
 * ImageLoader.load.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;

import app.calls.UserSession;

/**
 * Loads avatars and chat media with Glide: a request names the source (URL, content URI or
 * resource), the placeholder, the listener and where the image goes (a view or a target).
 */
public class ImageLoader {

    /** Avatars from Gravatar are shown when the server's UI config enables them. */
    public static boolean isGravitarEnabled(Context context) {
        // The context is not used: the flag comes from the current session, and a missing session
        // gives false.
        return UserSession.instance != null && UserSession.instance.gravatarEnabled;
    }

    public static void load(ImageRequest<?> request) {
        request.load();
    }

    /**
     * The unchecked casts of this to T hold only when a subclass passes itself as T, as Builder
     * does.
     */
    @SuppressWarnings("unchecked")
    public static class ImageRequest<T extends ImageRequest<T>> {

        private final Context context;
        private String url;
        private Uri uri;
        private int resourceId;
        private int placeholderId;
        private boolean useThumbnail;
        private boolean asBitmap;
        private RequestOptions options;
        private RequestListener<Drawable> drawableListener;
        private RequestListener<Bitmap> bitmapListener;
        private CustomTarget<Drawable> drawableTarget;
        private CustomTarget<Bitmap> bitmapTarget;
        private ImageView imageView;

        public ImageRequest(Context context) {
            this.context = context;
        }

        public T setUrl(String url) { this.url = url; return (T) this; }

        public T setUri(Uri uri) { this.uri = uri; return (T) this; }

        public T setResourceId(int resourceId) { this.resourceId = resourceId; return (T) this; }

        public T setPlaceholderId(int placeholderId) { this.placeholderId = placeholderId; return (T) this; }

        public T setUseThumbnail(boolean useThumbnail) { this.useThumbnail = useThumbnail; return (T) this; }

        public T setOptions(RequestOptions options) { this.options = options; return (T) this; }

        public T asBitmap() { this.asBitmap = true; return (T) this; }

        public T setDrawableListener(RequestListener<Drawable> listener) { this.drawableListener = listener; return (T) this; }

        public T setBitmapListener(RequestListener<Bitmap> listener) { this.bitmapListener = listener; return (T) this; }

        public T setDrawableTarget(CustomTarget<Drawable> target) { this.drawableTarget = target; return (T) this; }

        public T setBitmapTarget(CustomTarget<Bitmap> target) { this.bitmapTarget = target; return (T) this; }

        public T setImageView(ImageView imageView) { this.imageView = imageView; return (T) this; }

        private Object model() {
            // A resource id wins over a URI, and a URI over a URL; with none set, the model is a
            // null url. For example, a request with both resourceId and url loads the resource.
            if (resourceId != 0) return resourceId;
            return uri != null ? uri : url;
        }

        private <R> RequestBuilder<R> configure(RequestBuilder<R> builder) {
            if (options != null) builder = builder.apply(options);
            // The same drawable is shown while loading and, when loading fails, as the error
            // image.
            if (placeholderId != 0) builder = builder.placeholder(placeholderId).error(placeholderId);
            // The thumbnail is a copy of the configured request at a quarter of the size, loaded
            // alongside the full image.
            if (useThumbnail) builder = builder.thumbnail(builder.clone().sizeMultiplier(0.25f));
            return builder;
        }

        void load() {
            if (asBitmap) {
                // Only the bitmap listener and bitmap target apply here; drawable ones set on the
                // same request are ignored.
                RequestBuilder<Bitmap> builder = configure(Glide.with(context).asBitmap().load(model())).listener(bitmapListener);
                // A target takes precedence over the image view. With neither set, the request is
                // built but never started.
                if (bitmapTarget != null) builder.into(bitmapTarget);
                else if (imageView != null) builder.into(imageView);
            } else {
                RequestBuilder<Drawable> builder = configure(Glide.with(context).load(model())).listener(drawableListener);
                if (drawableTarget != null) builder.into(drawableTarget);
                else if (imageView != null) builder.into(imageView);
            }
        }
    }

    /** The same request, started from an activity. */
    public static class Builder extends ImageRequest<Builder> {

        public Builder(Activity activity) {
            // With an activity as context, Glide ties the request to that activity's lifecycle.
            super(activity);
        }
    }
}
