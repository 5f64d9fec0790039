/*
 * Connects the activity's view fields to views in a layout, then clears them later. bind looks up
 * each required view by resource id, casts it to the field's type and assigns it. It returns an
 * unbinder that holds the target; calling unbind nulls every bound field and drops the target, so
 * a second call throws.
 */
package com.valbevia.ui;

import android.view.View;

import butterknife.Unbinder;

import com.valbevia.R;

public class SlidingFeedsActivity$$ViewBinder<T extends com.valbevia.ui.SlidingFeedsActivity> implements butterknife.internal.ViewBinder<T> {

  /**
   * Each lookup goes through findRequiredView, which uses the quoted field description when the id
   * is missing. Lookups run in field order, so the first missing view stops the rest.
   */
  @Override public butterknife.Unbinder bind(final butterknife.internal.Finder finder, final T target, Object source) {
    InnerUnbinder unbinder = createUnbinder(target);

    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
            target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.pager, "field 'pager'");
            target.pager = finder.castView(view, R.id.pager, "field 'pager'");
    view = finder.findRequiredView(source, R.id.tabs, "field 'viewPagerTab'");
            target.viewPagerTab = finder.castView(view, R.id.tabs, "field 'viewPagerTab'");
    view = finder.findRequiredView(source, R.id.swipeRefresh, "field 'swipeRefreshLayout'");
            target.swipeRefreshLayout = finder.castView(view, R.id.swipeRefresh, "field 'swipeRefreshLayout'");
    view = finder.findRequiredView(source, R.id.webview, "field 'webView'");
            target.webView = finder.castView(view, R.id.webview, "field 'webView'");
    view = finder.findRequiredView(source, R.id.coordinatorLayout, "field 'coordinatorLayout'");
    // coordinatorLayout is declared as a plain View, so it is assigned without a cast.
    target.coordinatorLayout = view;
    view = finder.findRequiredView(source, R.id.fab, "field 'mFab'");
            target.mFab = finder.castView(view, R.id.fab, "field 'mFab'");
    view = finder.findRequiredView(source, R.id.fullscreen_custom_content, "field 'customViewContainer'");
            target.customViewContainer = finder.castView(view, R.id.fullscreen_custom_content, "field 'customViewContainer'");
    view = finder.findRequiredView(source, R.id.btnFullscreen, "field 'btnFullscreen'");
            target.btnFullscreen = finder.castView(view, R.id.btnFullscreen, "field 'btnFullscreen'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends com.valbevia.ui.SlidingFeedsActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A null target marks an unbinder that has already run, so unbinding twice is rejected
      // rather than ignored.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears the same nine fields that bind set. It is protected, so a subclass can extend it with
     * fields of its own.
     */
    protected void unbind(T target) {
      target.toolbar = null;
      target.pager = null;
      target.viewPagerTab = null;
      target.swipeRefreshLayout = null;
      target.webView = null;
      target.coordinatorLayout = null;
      target.mFab = null;
      target.customViewContainer = null;
      target.btnFullscreen = null;
    }
  }
}
