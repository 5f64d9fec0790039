/*
 * Binds the four required views of a FriendsFragment from a source by id and clears them again on
 * unbind. bind looks up each id through the Finder, casts it into the matching target field and
 * returns an InnerUnbinder that holds the target. Calling unbind on it nulls those same four
 * fields, and a second call throws because the first one cleared the target.
 */
package com.valbevia.ui.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.valbevia.R;
import com.valbevia.views.FastWebViewScroll;

@SuppressWarnings("ALL")
public class FriendsFragment$$ViewBinder<T extends com.valbevia.ui.fragment.FriendsFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder comes from an overridable hook, so a subclass can return its own InnerUnbinder;
    // each description string names the field for the Finder's error messages.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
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
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends com.valbevia.ui.fragment.FriendsFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // The target is set to null after the first unbind, so this check turns a repeated unbind
      // into an IllegalStateException.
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
