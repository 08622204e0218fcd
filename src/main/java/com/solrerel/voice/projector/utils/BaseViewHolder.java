/*
 * Wraps one RecyclerView row. get inflates a layout into a new holder. Every setter finds its
 * child through getView, so each id is searched in the row once and then served from the cache.
 * Setters cast the found view, so an id must name a view of the type the setter needs.
 */
package com.solrerel.voice.projector.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import unnamed.AvatarLoader;

/**
 * 通用 ViewHolder：按 id 缓存子 View，setXxx 方法返回自身以便链式调用。
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    /**
     * Keyed by view id; lives as long as the holder, which RecyclerView reuses across rows.
     */
    private final SparseArray<View> views = new SparseArray<>();

    public BaseViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public static BaseViewHolder get(Context context, ViewGroup parent, int layoutId) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent still
        // supplies the layout parameters.
        View itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new BaseViewHolder(itemView);
    }

    public View getView(int viewId) {
        View view = views.get(viewId);
        // A missing id yields null, and a cached null is looked up again on the next call.
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return view;
    }

    public BaseViewHolder setText(int viewId, CharSequence text) {
        ((TextView) getView(viewId)).setText(text);
        return this;
    }

    public BaseViewHolder setTextRes(int viewId, int resId) {
        ((TextView) getView(viewId)).setText(resId);
        return this;
    }

    public BaseViewHolder setTextColor(int viewId, int color) {
        ((TextView) getView(viewId)).setTextColor(color);
        return this;
    }

    /**
     * Cancels a Glide load still pending for the view, so a recycled row does not get it later.
     */
    public BaseViewHolder setImage(int viewId, Drawable drawable) {
        ImageView imageView = (ImageView) getView(viewId);
        Glide.with(imageView).clear(imageView);
        imageView.setImageDrawable(drawable);
        return this;
    }

    /**
     * 用 Glide 加载头像，失败时显示默认头像。
     */
    public BaseViewHolder setAvatar(int viewId, String url) {
        ImageView imageView = (ImageView) getView(viewId);
        AvatarLoader.loadAvatar(imageView.getContext(), url, imageView);
        return this;
    }

    public BaseViewHolder setVisible(int viewId, boolean visible) {
        // GONE, not INVISIBLE, so a hidden view also gives up its space in the layout.
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }
}
