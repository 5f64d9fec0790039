/*
 * Binds the four view fields of FeedsFragment from an inflated layout and hands back an object
 * that clears them again. bind looks up each required view by id through the Finder, casts it to
 * the field's type and assigns it. The returned InnerUnbinder keeps the fragment until unbind,
 * which nulls the same four fields. Unbinding works once: a second call throws.
 */
package com.valbevia.ui.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.valbevia.R;

public class FeedsFragment$$ViewBinder<T extends FeedsFragment> implements ViewBinder<T> {

    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        InnerUnbinder<T> unbinder = createUnbinder(target);
        View view;
        // The description string is what the Finder uses to name the field if the id is missing or
        // the cast fails.
        view = finder.findRequiredView(source, R.id.webview, "field 'webView'");
        target.webView = finder.castView(view, R.id.webview, "field 'webView'");
        view = finder.findRequiredView(source, R.id.swipeRefresh, "field 'swipeRefreshLayout'");
        target.swipeRefreshLayout = finder.castView(view, R.id.swipeRefresh, "field 'swipeRefreshLayout'");
        view = finder.findRequiredView(source, R.id.fullscreen_custom_content, "field 'customViewContainer'");
        target.customViewContainer = finder.castView(view, R.id.fullscreen_custom_content, "field 'customViewContainer'");
        view = finder.findRequiredView(source, R.id.btnFullscreen, "field 'btnFullscreen'");
        target.btnFullscreen = finder.castView(view, R.id.btnFullscreen, "field 'btnFullscreen'");
        return unbinder;
    }

    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<>(target);
    }

    protected static class InnerUnbinder<T extends FeedsFragment> implements Unbinder {

        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // target is nulled after the first unbind, so a repeated call stops here instead of
            // touching the fragment again.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            unbind(target);
            target = null;
        }

        protected void unbind(T target) {
            target.webView = null;
            target.swipeRefreshLayout = null;
            target.customViewContainer = null;
            target.btnFullscreen = null;
        }
    }
}
