/*
 * Fills the view fields of a SettingsActivity from its layout and clears them again. bind looks up
 * each view id through the Finder, casts the view to the field's declared type and stores it on
 * the target. It then returns an InnerUnbinder holding the same target. Calling unbind on that
 * object sets every bound field to null and drops the target, so it works only once. The ids used
 * here must match the fields that SettingsActivity reads after binding.
 */
package com.valbevia.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.valbevia.R;

/**
 * The type parameter lets a subclass of SettingsActivity reuse this binder, because every field it
 * writes is declared on SettingsActivity itself.
 */
public class SettingsActivity$$ViewBinder<T extends SettingsActivity> implements ViewBinder<T> {
  /**
   * Every lookup goes through findRequiredView, so a layout without one of these ids makes binding
   * fail at that id instead of leaving a null field. castView likewise fails when the view found
   * is not of the field's type, and the quoted string names the field in that failure. The
   * unbinder is created before any field is touched.
   */
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // root is stored as a plain View, so unlike the fields below it needs no cast.
    view = finder.findRequiredView(source, R.id.root, "field 'root'");
    target.root = view;
    view = finder.findRequiredView(source, R.id.pref_checkbox_open_links, "field 'cBoxOpenLinks'");
    target.cBoxOpenLinks = finder.<CheckBox>castView(view, R.id.pref_checkbox_open_links, "field 'cBoxOpenLinks'");
    view = finder.findRequiredView(source, R.id.pref_checkbox_lock, "field 'cBoxLock'");
    target.cBoxLock = finder.<CheckBox>castView(view, R.id.pref_checkbox_lock, "field 'cBoxLock'");
    view = finder.findRequiredView(source, R.id.pref_checkbox_general_notification, "field 'cBoxGeneralNotifications'");
    target.cBoxGeneralNotifications = finder.<CheckBox>castView(view, R.id.pref_checkbox_general_notification, "field 'cBoxGeneralNotifications'");
    view = finder.findRequiredView(source, R.id.pref_checkbox_general_ringtone, "field 'cBoxGeneralSounds'");
    target.cBoxGeneralSounds = finder.<CheckBox>castView(view, R.id.pref_checkbox_general_ringtone, "field 'cBoxGeneralSounds'");
    view = finder.findRequiredView(source, R.id.pref_checkbox_message_notifications, "field 'cBoxMessagesNotifications'");
    target.cBoxMessagesNotifications = finder.<CheckBox>castView(view, R.id.pref_checkbox_message_notifications, "field 'cBoxMessagesNotifications'");
    view = finder.findRequiredView(source, R.id.pref_checkbox_message_ringtone, "field 'cBoxMessagesSounds'");
    target.cBoxMessagesSounds = finder.<CheckBox>castView(view, R.id.pref_checkbox_message_ringtone, "field 'cBoxMessagesSounds'");
    view = finder.findRequiredView(source, R.id.pref_checkbox_vibrate, "field 'cBoxVibrate'");
    target.cBoxVibrate = finder.<CheckBox>castView(view, R.id.pref_checkbox_vibrate, "field 'cBoxVibrate'");
    view = finder.findRequiredView(source, R.id.pref_checkbox_quickbar, "field 'cBoxQuickbar'");
    target.cBoxQuickbar = finder.<CheckBox>castView(view, R.id.pref_checkbox_quickbar, "field 'cBoxQuickbar'");
    view = finder.findRequiredView(source, R.id.pref_checkbox_show_fab, "field 'cBoxFab'");
    target.cBoxFab = finder.<CheckBox>castView(view, R.id.pref_checkbox_show_fab, "field 'cBoxFab'");
    view = finder.findRequiredView(source, R.id.pref_general_ringtone, "field 'lnNotificationSounds'");
    target.lnNotificationSounds = finder.<RelativeLayout>castView(view, R.id.pref_general_ringtone, "field 'lnNotificationSounds'");
    view = finder.findRequiredView(source, R.id.pref_message_ringtone, "field 'lnMessagesSounds'");
    target.lnMessagesSounds = finder.<RelativeLayout>castView(view, R.id.pref_message_ringtone, "field 'lnMessagesSounds'");
    view = finder.findRequiredView(source, R.id.pref_vibrate, "field 'lnVibrations'");
    target.lnVibrations = finder.<RelativeLayout>castView(view, R.id.pref_vibrate, "field 'lnVibrations'");
    view = finder.findRequiredView(source, R.id.pref_sync_notifications, "field 'lnSyncNotifications'");
    target.lnSyncNotifications = finder.<RelativeLayout>castView(view, R.id.pref_sync_notifications, "field 'lnSyncNotifications'");
    view = finder.findRequiredView(source, R.id.pref_sry_fonts_size, "field 'tvValueFonts'");
    target.tvValueFonts = finder.<TextView>castView(view, R.id.pref_sry_fonts_size, "field 'tvValueFonts'");
    view = finder.findRequiredView(source, R.id.pref_sry_fonts_style, "field 'tvValueFontsStyle'");
    target.tvValueFontsStyle = finder.<TextView>castView(view, R.id.pref_sry_fonts_style, "field 'tvValueFontsStyle'");
    view = finder.findRequiredView(source, R.id.pref_sry_system_sync_settings, "field 'tvValueSync'");
    target.tvValueSync = finder.<TextView>castView(view, R.id.pref_sry_system_sync_settings, "field 'tvValueSync'");
    return unbinder;
  }

  /**
   * This is a separate protected hook so that a subclass binder can return its own InnerUnbinder
   * subclass, which can clear extra fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends SettingsActivity> implements Unbinder {
    /**
     * Set to null after the first unbind, and that null is how a second call is detected.
     */
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * This method is final so the once-only check cannot be skipped. Subclasses extend the
     * clearing in unbind(T) instead.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
   }

    /**
     * Releases each view reference so the activity no longer holds its layout views. After this
     * the fields read null until bind runs again.
     */
    protected void unbind(T target) {
      target.root = null;
      target.cBoxOpenLinks = null;
      target.cBoxLock = null;
      target.cBoxGeneralNotifications = null;
      target.cBoxGeneralSounds = null;
      target.cBoxMessagesNotifications = null;
      target.cBoxMessagesSounds = null;
      target.cBoxVibrate = null;
      target.cBoxQuickbar = null;
      target.cBoxFab = null;
      target.lnNotificationSounds = null;
      target.lnMessagesSounds = null;
      target.lnVibrations = null;
      target.lnSyncNotifications = null;
      target.tvValueFonts = null;
      target.tvValueFontsStyle = null;
      target.tvValueSync = null;
    }
  }
}
