package com.valbevia.ui.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.valbevia.R;

public class NotificationsFragment$$ViewBinder<T extends NotificationsFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    target.webView = finder.castView(finder.findRequiredView(source, R.id.webview, "field 'webView'"), R.id.webview, "field 'webView'");
    view = finder.findRequiredView(source, R.id.swipeRefresh, "field 'swipeRefreshLayout'");
    target.swipeRefreshLayout = finder.castView(view, R.id.swipeRefresh, "field 'swipeRefreshLayout'");
    target.customViewContainer = finder.castView(finder.findRequiredView(source, R.id.fullscreen_custom_content, "field 'customViewContainer'"), R.id.fullscreen_custom_content, "field 'customViewContainer'");
    target.btnFullscreen = finder.castView(finder.findRequiredView(source, R.id.btnFullscreen, "field 'btnFullscreen'"), R.id.btnFullscreen, "field 'btnFullscreen'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends NotificationsFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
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
