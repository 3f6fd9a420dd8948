/*
 * Subclasses Glide's RequestManager so the builders it hands out are GlideRequestBuilder and its
 * default options are GlideRequestOptions. Overriding as covers the builders; asBitmap, asDrawable
 * and the load methods go through it and only narrow the type. setRequestOptions wraps options of
 * any other class in a new GlideRequestOptions, copying them with applyOptions, before passing
 * them on.
 */
package app.update;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class GlideRequestManager extends RequestManager {

    public GlideRequestManager(Glide glide, Lifecycle lifecycle,
                               RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // This is what makes the manager hand out GlideRequestBuilder; the casts in asBitmap,
        // asDrawable and load depend on it.
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public GlideRequestBuilder<Drawable> load(File file) {
        // Sets the model on a fresh builder the same way GlideRequestBuilder's load methods do.
        return (GlideRequestBuilder<Drawable>) asDrawable().load(file);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(Object model) {
        // Every load on the manager goes through asDrawable, so these requests produce Drawables.
        return (GlideRequestBuilder<Drawable>) asDrawable().load(model);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(String string) {
        return (GlideRequestBuilder<Drawable>) asDrawable().load(string);
    }

    @Override
    public void setRequestOptions(RequestOptions options) {
        // Options already of this type are passed as they are, and others are copied into a fresh
        // instance so later chained calls keep the subtype.
        if (options instanceof GlideRequestOptions) {
            super.setRequestOptions(options);
        } else {
            super.setRequestOptions(new GlideRequestOptions().applyOptions(options));
        }
    }
}
