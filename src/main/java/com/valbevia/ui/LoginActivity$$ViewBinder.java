/*
 * Binds LoginActivity's seven view fields to views found by resource id in a source, and returns
 * an unbinder that later nulls those same fields. bind looks up each required view, casts it to
 * the field's type and assigns it. The returned InnerUnbinder keeps a reference to the target
 * until its single unbind call.
 */
package com.valbevia.ui;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.valbevia.R;

public class LoginActivity$$ViewBinder<T extends LoginActivity> implements ViewBinder<T> {
  /**
   * Each field goes through the same two steps: findRequiredView throws when the id is absent, and
   * castView throws when the view has the wrong type. The quoted field name is used in that error
   * message. The unbinder is created before any lookup, so a subclass that overrides
   * createUnbinder decides what bind returns.
   */
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
	  View view;
	  view = finder.findRequiredView(source, R.id.viewpager_tutorial, "field 'pager'");
	  target.pager = (ViewPager) finder.castView(view, R.id.viewpager_tutorial, "field 'pager'");
	  view = finder.findRequiredView(source, R.id.skip_tutorial_btn, "field 'skipButton'");
	  target.skipButton = (Button) finder.castView(view, R.id.skip_tutorial_btn, "field 'skipButton'");
	  view = finder.findRequiredView(source, R.id.indicator1, "field 'indicator1'");
	  target.indicator1 = (ImageButton) finder.castView(view, R.id.indicator1, "field 'indicator1'");
	  view = finder.findRequiredView(source, R.id.indicator2, "field 'indicator2'");
	  target.indicator2 = (ImageButton) finder.castView(view, R.id.indicator2, "field 'indicator2'");
	  view = finder.findRequiredView(source, R.id.indicator3, "field 'indicator3'");
	  target.indicator3 = (ImageButton) finder.castView(view, R.id.indicator3, "field 'indicator3'");
	  view = finder.findRequiredView(source, R.id.viewPagerCountDots, "field 'viewPagerCountDots'");
	  target.viewPagerCountDots = (LinearLayout) finder.castView(view, R.id.viewPagerCountDots, "field 'viewPagerCountDots'");
	  view = finder.findRequiredView(source, R.id.login_button, "field 'loginButton'");
	  target.loginButton = (Button) finder.castView(view, R.id.login_button, "field 'loginButton'");
    return unbinder;
  }

  /**
   * Hook that lets a subclass supply its own unbinder type; the default one only holds the target.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends LoginActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * Works once only: the first call clears the fields and drops the target, so a second call
     * finds target null and throws.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Nulls exactly the seven fields that bind assigned, which releases the view references; it is
     * protected so a subclass can clear more.
     */
    protected void unbind(T target) {
      target.pager = null;
      target.skipButton = null;
      target.indicator1 = null;
      target.indicator2 = null;
      target.indicator3 = null;
      target.viewPagerCountDots = null;
      target.loginButton = null;
    }
  }
}
