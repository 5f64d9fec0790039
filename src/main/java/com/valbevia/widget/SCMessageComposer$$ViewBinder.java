/*
 * Binds the composer's four button and text fields to their views by id, and later clears them
 * through an unbinder. bind looks up each view as required through the Finder, casts it to the
 * field's type and stores it on the target. It returns an InnerUnbinder that holds the target
 * until unbind is called. createUnbinder and the protected unbind(T) are the points a subclass can
 * override to bind or clear more fields.
 */
package com.valbevia.widget;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.valbevia.R;

/**
 * ButterKnife view binder for the composer's views.
 */
public class SCMessageComposer$$ViewBinder<T extends SCMessageComposer> implements ViewBinder<T> {

    @Override public Unbinder bind(final Finder finder, final T target, Object source) {
        InnerUnbinder<T> unbinder = createUnbinder(target);
        target.attachButton = finder.castView(finder.findRequiredView(source, R.id.btnAttach,
                "field 'attachButton'"), R.id.btnAttach, "field 'attachButton'");

        target.emojiButton = finder.castView(finder.findRequiredView(source, R.id.btnEmoticon,
                "field 'emojiButton'"), R.id.btnEmoticon, "field 'emojiButton'");

        target.btnSend = finder.castView(finder.findRequiredView(source, R.id.btnSend,
                "field 'btnSend'"), R.id.btnSend, "field 'btnSend'");

        target.fieldMessages = finder.castView(finder.findRequiredView(source, R.id.messages,
                "field 'fieldMessages'"), R.id.messages, "field 'fieldMessages'");

        return unbinder;
    }

    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<>(target);
    }

    /**
     * Holds the target only until the first unbind, which nulls every bound field and then drops
     * the target, so a second unbind finds null and throws.
     */
    protected static class InnerUnbinder<T extends SCMessageComposer> implements Unbinder {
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
            target.attachButton = null;
            target.emojiButton = null;
            target.btnSend = null;
            target.fieldMessages = null;
        }
    }
}
