/*
 * Binds the fragment's four view fields from a layout by resource id and clears them again on
 * unbind. bind looks up each required view through the Finder, casts it to the field's type and
 * stores it on the target. It then returns an unbinder holding that target. Calling unbind nulls
 * the same four fields, and a second call throws because the held target has already been dropped.
 */
package com.valbevia.ui.fragment;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.valbevia.R;

public class MenuFragment$$ViewBinder<T extends MenuFragment>
  implements ViewBinder<T>
{
  public Unbinder bind(Finder finder, T target, Object source)
  {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    target.webView = finder.castView(finder.findRequiredView(source, R.id.webview, "field 'webView'"), R.id.webview, "field 'webView'");
    target.swipeRefreshLayout = finder.castView(finder.findRequiredView(source, R.id.swipeRefresh, "field 'swipeRefreshLayout'"), R.id.swipeRefresh, "field 'swipeRefreshLayout'");
    target.customViewContainer = finder.castView(finder.findRequiredView(source, R.id.fullscreen_custom_content, "field 'customViewContainer'"), R.id.fullscreen_custom_content, "field 'customViewContainer'");
    target.btnFullscreen = finder.castView(finder.findRequiredView(source, R.id.btnFullscreen, "field 'btnFullscreen'"), R.id.btnFullscreen, "field 'btnFullscreen'");
    return unbinder;
  }
  
  /**
   * Subclasses can override this to return an unbinder that clears extra fields of their own.
   */
  protected InnerUnbinder<T> createUnbinder(T target)
  {
    return new InnerUnbinder<>(target);
  }
  
  protected static class InnerUnbinder<T extends MenuFragment>
    implements Unbinder
  {
    private T target;
    
    protected InnerUnbinder(T target)
    {
      this.target = target;
    }
    
    public final void unbind()
    {
      if (this.target == null) {
        throw new IllegalStateException("Bindings already cleared.");
      }
      unbind(this.target);
      this.target = null;
    }
    
    /**
     * Called once from unbind() before the target reference is dropped; overriding it lets a
     * subclass null more fields.
     */
    protected void unbind(T target)
    {
      target.webView = null;
      target.swipeRefreshLayout = null;
      target.customViewContainer = null;
      target.btnFullscreen = null;
    }
  }
}
