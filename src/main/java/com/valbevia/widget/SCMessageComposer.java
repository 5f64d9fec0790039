/*
 * A chat input bar that sends typed text, or the "like" sticker when the text is empty, through
 * SendMessagesHelper for the thread of the attached ChatActivity. As the text changes, the send
 * icon swaps and the video button shrinks away or grows back, and the listener gets change and
 * throttled typing callbacks. The emoji button switches an EmojiView panel against the soft
 * keyboard. The host must call setParentActivity, setSizeNotifierLayout and setParentPanel before
 * the panel is used, because the panel is added to the size layout and parentPanel gets padded.
 * The SizeCoordinatorLayout delegate onSizeChanged records keyboard heights and visibility, which
 * size the panel and set emojiPadding, the space reserved below the bar.
 */
package com.valbevia.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valbevia.ValbeViaApp;
import com.valbevia.R;
import com.valbevia.messenger.SendMessagesHelper;
import com.valbevia.model.Emoji;
import com.valbevia.ui.ChatActivity;
import com.valbevia.utils.AndroidUtils;
import com.valbevia.utils.AppDevices;
import com.valbevia.utils.LocaleController;
import com.valbevia.views.actionbar.Theme;
import com.valbevia.views.components.EmojiView;
import com.valbevia.views.components.SizeCoordinatorLayout;

public class SCMessageComposer extends FrameLayout implements View.OnClickListener, SizeCoordinatorLayout.SizeCoordinatorLayoutDelegate {
    private static String TAG = SCMessageComposer.class.getSimpleName();

    /**
     * Callbacks to the host; needSendTyping is throttled to at most once per 5 seconds, and
     * onTextChanged carries a flag for edits larger than ordinary typing.
     */
    public interface MessageComposerListener {
        void onMessageSend(CharSequence message);

        void needSendTyping();

        void onTextChanged(CharSequence text, boolean bigChange);

        void onWindowSizeChanged(int size);

        void didPressedAttachButton();

        void didPressedAttachVideo();
    }

    //    Message Text
    @BindView(R.id.btnAttach)
    ImageButton attachButton;
    @BindView(R.id.btnEmoticon)
    ImageButton emojiButton;
    @BindView(R.id.btnSend)
    ImageButton btnSend;
    /**
     * Not bound by ButterKnife; init looks it up and calls methods on it directly, so the inflated
     * layout must contain btnVideo.
     */
    ImageButton videoButton;
    @BindView(R.id.messages)
    EditText fieldMessages;

//    END Message Text


    private EmojiView emojiView;
    private boolean showKeyboardOnResume;
    LinearLayout parentPanel;
    /**
     * Pixels reserved below the bar for the emoji panel; 0 when none, and it is subtracted from
     * the height reported while the keyboard is hidden.
     */
    private int emojiPadding;
    /**
     * Landscape and portrait keyboard heights in pixels, learned from onSizeChanged and stored in
     * the "emoji" preferences; showPopup reloads them when they are not positive.
     */
    private int keyboardHeightLand;
    private int keyboardHeight;
    private boolean keyboardVisible;
    MessageComposerListener listener;
    ChatActivity activity;
    /**
     * -1 while no panel shows; otherwise the content type last passed to showPopup, where only 0
     * builds a panel (the emoji view).
     */
    private int currentPopupContentType = -1;

    /**
     * Starts true, so openKeyboardInternal before the first onResume defers the keyboard through
     * showKeyboardOnResume.
     */
    private boolean isPaused = true;
    private boolean waitingForKeyboardOpen;
    private boolean allowStickers = false;  //TODO: allow emojiview to sticker
    private boolean allowGifs = false;  //TODO: allow emojiview to gif
    /**
     * 0 for normal edits; 2 while onEmojiSelected inserts text, which keeps processChange from
     * being set and stops afterTextChanged from re-rendering; 1 makes onTextChanged return at
     * once.
     */
    private int innerTextChange;
    /**
     * Time in milliseconds of the last needSendTyping call; sendMessage resets it to 0 so the next
     * typed text reports typing at once.
     */
    private long lastTypingTimeSend;
    AnimatorSet videoButtonAnimation;

    private FrameLayout sizeNotifierLayout;
    LayoutInflater inflater;
    LinearLayout composerLayout;

    public SCMessageComposer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(R.layout.sc_message_composer);
        applyAttributes(attrs);
    }

    /**
     * ButterKnife.bind must run before the listeners are set, since the bound fields are null
     * until then.
     */
    protected void init(@LayoutRes int layout) {
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layout, this, true);
        composerLayout = findViewById(R.id.ln_composer_message);
        ButterKnife.bind(this,view);
        videoButton = findViewById(R.id.btnVideo);
        attachButton.setOnClickListener(this);
        emojiButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        btnSend.setSelected(true);
        attachButton.setColorFilter(new PorterDuffColorFilter(Theme.getColor("chat_messagePanelIcons"), PorterDuff.Mode.MULTIPLY));
        emojiButton.setColorFilter(new PorterDuffColorFilter(Theme.getColor("chat_messagePanelIcons"), PorterDuff.Mode.MULTIPLY));
        videoButton.setColorFilter(new PorterDuffColorFilter(Theme.getColor("chat_messagePanelIcons"), PorterDuff.Mode.MULTIPLY));

        fieldMessages.addTextChangedListener(new TextWatcher() {

            // Marks that an edit added two or more characters at once, such as a paste, so
            // afterTextChanged re-renders emoji spans over the whole text.
            boolean processChange = false;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (innerTextChange == 1) {
                    return;
                }
                final String message = charSequence.toString().trim();
                checkSendButton(message);
                if (listener != null && !ignoreTextChange) {
                    if (count > 2 || charSequence == null || charSequence.length() == 0) {
                        Log.e("Simple", "messageWebPageSearch");
                    }
                    // bigChange is true when more than one character was removed or more than two
                    // were added: before 0 and count 3 gives 3 > 2, true; before 5 and count 3
                    // gives 5 > 4, true; typing one character gives false.
                    listener.onTextChanged(charSequence, before > count + 1 || count - before > 2);
                }
                if (innerTextChange != 2) {
                    // Net growth above one character, e.g. pasting "ab" into an empty field gives
                    // 2 - 0 = 2, sets processChange.
                    if (before != count && count - before > 1) {
                        processChange = true;
                    }
                }
                // Uses the trimmed text, so spaces alone never report typing; with
                // lastTypingTimeSend at 0 the first non-empty text fires, then at most once per
                // 5000 ms.
                if (message.length() != 0 && lastTypingTimeSend < System.currentTimeMillis() - 5000 && !ignoreTextChange) {
                    lastTypingTimeSend = System.currentTimeMillis();
                    if (listener != null) {
                        listener.needSendTyping();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs only for user edits; removes every ImageSpan and rebuilds emoji images at
                // 20dp so pasted emoji show as images.
                if (innerTextChange == 0 && processChange) {
                    ImageSpan[] spans = editable.getSpans(0, editable.length(), ImageSpan.class);
                    for (int a = 0; a < spans.length; a++) {
                        editable.removeSpan(spans[a]);
                    }
                    Emoji.replaceEmoji(editable, fieldMessages.getPaint().getFontMetricsInt(), AppDevices.dp(20), false);
                    processChange = false;
                }
            }
        });

        fieldMessages.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A touch while the panel shows switches to the keyboard: mode 2 hides the panel
                // but keeps emojiPadding so the space stays reserved while the soft keyboard
                // opens, and mode 0 clears it for hardware input.
                if (isPopupShowing() && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    showPopup(AndroidUtils.usingHardwareInput ? 0 : 2, 0);
                    openKeyboardInternal();
                }
                try {
                    // The composer's own onTouchEvent result decides whether the touch is consumed
                    // before the field handles it; if it throws, false lets the field handle the
                    // touch.
                    return SCMessageComposer.super.onTouchEvent(motionEvent);
                } catch (Exception e) {
                }
                return false;
            }
        });

        fieldMessages.setOnKeyListener(new OnKeyListener() {
            // Remembers Ctrl across key events so Ctrl+Enter sends; the state changes on each Ctrl
            // down and up.
            boolean ctrlPressed = false;

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Back with the panel open and no keyboard is consumed on both down and up, and
                // only the up closes the panel, so the host sees neither event.
                if (keyCode == KeyEvent.KEYCODE_BACK && !keyboardVisible && isPopupShowing()) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        showPopup(0, 0);
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_ENTER && ctrlPressed && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    sendMessage();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT) {
                    ctrlPressed = keyEvent.getAction() == KeyEvent.ACTION_DOWN;
                    return true;
                }
                return false;
            }
        });

        fieldMessages.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            boolean ctrlPressed = false;

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's send action sends just as the send button does.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    return true;
                } else if (keyEvent != null && ((actionId == EditorInfo.IME_NULL && keyEvent.getAction() == KeyEvent.ACTION_DOWN))) {
                    if (ctrlPressed) {
                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                            sendMessage();
                        }
                        return true;
                    } else if (actionId == KeyEvent.KEYCODE_CTRL_LEFT || actionId == KeyEvent.KEYCODE_CTRL_RIGHT) {
                        ctrlPressed = keyEvent.getAction() == KeyEvent.ACTION_DOWN;
                        return true;
                    }
                }
                return false;
            }
        });

    }

    /**
     * Non-empty text shows the send icon and fades and shrinks the video button over 100 ms before
     * setting it GONE; empty text shows the like icon and makes the button visible while growing
     * it back.
     */
    void checkSendButton(final String text){
        if (!TextUtils.isEmpty(text)) {
            btnSend.setImageResource(R.drawable.sc_ic_send_white);
            // During the 100 ms fade the button is still VISIBLE, so each keystroke then starts a
            // new hide animation that replaces the stored one.
            if (videoButton!=null && videoButton.getVisibility()==VISIBLE) {
                videoButtonAnimation = new AnimatorSet();
                videoButtonAnimation.playTogether(
                        ObjectAnimator.ofFloat(videoButton, "alpha", 0.0f),
                        ObjectAnimator.ofFloat(videoButton, "scaleX", 0.0f)
                );
                videoButtonAnimation.setDuration(100);
                videoButtonAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // Clearing the field on cancel keeps a cancelled hide animation from
                        // matching the end check below.
                        if (videoButtonAnimation != null && videoButtonAnimation.equals(animation)) {
                            videoButtonAnimation = null;
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Only the animation still stored in videoButtonAnimation may set GONE, so a
                        // later show animation is not undone by this one ending.
                        if (videoButtonAnimation != null && videoButtonAnimation.equals(animation)) {
                            videoButton.setVisibility(GONE);
                        }
                    }
                });
                videoButtonAnimation.start();
            }
        } else {
            // The like icon matches processSendingText, which sends the like sticker for empty
            // text.
            btnSend.setImageResource(R.drawable.sc_composer_like_button);
            if (videoButton!=null) {
                videoButton.setVisibility(VISIBLE);
                videoButtonAnimation = new AnimatorSet();
                videoButtonAnimation.playTogether(
                        ObjectAnimator.ofFloat(videoButton, "alpha", 1.0f),
                        ObjectAnimator.ofFloat(videoButton, "scaleX", 1.0f)
                );
                videoButtonAnimation.setDuration(100);
                videoButtonAnimation.start();
            }

        }
    }

    private boolean ignoreTextChange;

    /**
     * Counts untrimmed text, so whitespace alone gives true although sendMessage trims it to
     * empty.
     */
    public boolean hasText() {
        return fieldMessages != null && fieldMessages.length() > 0;
    }

    protected void applyAttributes(AttributeSet attrs) {
        TypedArray typedArray = null;
        if (typedArray != null) {
            typedArray.recycle();
        }
    }

    public void setFieldFocused() {
        if (fieldMessages != null) {
            try {
                fieldMessages.requestFocus();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Focusing waits 600 ms and skips a field that already has focus; unfocusing is done only
     * while the keyboard is hidden.
     */
    public void setFieldFocused(boolean focus) {
        if (fieldMessages == null) {
            return;
        }
        if (focus) {
            if (!fieldMessages.isFocused()) {
                fieldMessages.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (fieldMessages != null) {
                            try {
                                fieldMessages.requestFocus();
                            } catch (Exception e) {
                            }
                        }
                    }
                }, 600);
            }
        } else {
            if (fieldMessages.isFocused() && !keyboardVisible) {
                fieldMessages.clearFocus();
            }
        }
    }

    /**
     * Does nothing if the panel exists; otherwise it needs activity and sizeNotifierLayout set, as
     * it builds the view with the activity and adds it to that layout, hidden.
     */
    private void createEmojiView() {
        if (emojiView != null) {
            return;
        }

        emojiView = new EmojiView(allowStickers, allowGifs, activity);
        emojiView.setVisibility(GONE);
        emojiView.setListener(new EmojiView.Listener() {
            public boolean onBackspace() {
                // With an empty field it returns false and sends no key; otherwise it dispatches a
                // DEL key down so the field deletes as if from the keyboard.
                if (fieldMessages.length() == 0) {
                    return false;
                }
                fieldMessages.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                return true;
            }

            public void onEmojiSelected(String symbol) {
                int position = fieldMessages.getSelectionEnd();
                // getSelectionEnd gives -1 when the field has no selection, so the emoji then goes
                // at the start.
                if (position < 0) {
                    position = 0;
                }
                try {
                    // Set before setText so the text watcher neither marks processChange nor
                    // re-renders; finally puts it back to 0 even when an exception returns early.
                    innerTextChange = 2;
                    CharSequence emojiText = Emoji.replaceEmoji(symbol, fieldMessages.getPaint().getFontMetricsInt(), AppDevices.dp(20), false);
                    fieldMessages.setText(fieldMessages.getText().insert(position, emojiText));
                    // The caret moves past the inserted text: position 4 and emoji text of length
                    // 2 give a caret at 6.
                    int newPosition = position + emojiText.length();
                    fieldMessages.setSelection(newPosition, newPosition);
                } catch (Exception e) {
                    return;
                } finally {
                    innerTextChange = 0;
                }
            }

            public void onClearEmojiRecent() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(LocaleController.getString("AppName", R.string.app_name));
                builder.setMessage(LocaleController.getString("ClearRecentEmoji", R.string.ClearRecentEmoji));
                builder.setPositiveButton(LocaleController.getString("ClearButton", R.string.ClearButton).toUpperCase(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        emojiView.clearRecentEmoji();
                    }
                });
                builder.setNegativeButton(LocaleController.getString("Cancel", R.string.button_cancel), null);
                activity.showDialog(builder.create());
            }
        });
        emojiView.setVisibility(GONE);
        sizeNotifierLayout.addView(emojiView);
    }

    /**
     * Only non-empty trimmed text clears the field, resets the typing timer and tells the
     * listener; empty text sends the like sticker and leaves the field and listener alone.
     */
    void sendMessage() {
        final String message = fieldMessages.getText().toString().trim();
        boolean processed = processSendingText(message);

        if (processed) {
            // Clearing the field runs the text watcher, which restores the like icon and the video
            // button.
            fieldMessages.setText("");
            lastTypingTimeSend = 0;
            if (listener != null) {
                listener.onMessageSend(message);
            }
        }
    }

    boolean processSendingText(final String text) {
        if (!TextUtils.isEmpty(text)) {
            // A thread type of -1 becomes the boolean first argument; text goes to the thread's id
            // and its fbid.
            SendMessagesHelper.getInstance().sendMessage(activity.getThreadType() == -1, activity.getThread_id(), activity.getThread_fbid(), text);
            return true;
        } else {
            // Empty text sends the "like" sticker
            SendMessagesHelper.getInstance().sendMessageStickerAttachments(activity.getThreadType() == -1, activity.getThread_fbid(), "369239263222822");
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnEmoticon:
                // Toggles: with the emoji panel open it switches back to the keyboard; otherwise
                // it opens the panel, and onOpen gets true only for non-empty text not starting
                // with "@gif".
                if (isPopupShowing() && currentPopupContentType == 0) {
                    openKeyboardInternal();
                } else {
                    showPopup(1, 0);
                    emojiView.onOpen(fieldMessages.length() > 0 && !fieldMessages.getText().toString().startsWith("@gif"));
                }
                break;
            case R.id.btnAttach:
                if (listener != null) {
                    listener.didPressedAttachButton();
                }
                break;
            case R.id.btnVideo:
                if (listener != null) {
                    listener.didPressedAttachVideo();
                }
                break;

            case R.id.btnSend:
                sendMessage();
                break;
        }

    }


    /**
     * Hiding with mode 0 leaves parentPanel padded by the old emojiPadding, and only a back-button
     * hide removes that padding.
     */
    public void hidePopup(boolean byBackButton) {
        if (isPopupShowing()) {
            showPopup(0, 0);
            if (byBackButton) {
                parentPanel.setPadding(0, 0, 0, 0);
            }
        }
    }

    public boolean isPopupShowing() {
        return emojiView != null && emojiView.getVisibility() == VISIBLE;
    }

    public boolean isPopupView(View view) {
        return view == emojiView;
    }

    public void closeKeyboard() {
        AndroidUtils.hideKeyboard(fieldMessages);
    }

    public void onPause() {
        isPaused = true;
        closeKeyboard();
    }

    public void onResume() {
        isPaused = false;
        // Finishes a keyboard request made while paused, retrying every 100 ms until onSizeChanged
        // reports the keyboard, unless input is hardware or multi-window.
        if (showKeyboardOnResume) {
            showKeyboardOnResume = false;
            fieldMessages.requestFocus();
            AndroidUtils.showKeyboard(fieldMessages);
            if (!AndroidUtils.usingHardwareInput && !keyboardVisible && !AndroidUtils.isInMultiwindow) {
                waitingForKeyboardOpen = true;
                AndroidUtils.cancelRunOnUIThread(openKeyboardRunnable);
                AndroidUtils.runOnUIThread(openKeyboardRunnable, 100);
            }
        }
    }

    public int getEmojiPadding() {
        return emojiPadding;
    }

    private void onWindowSizeChanged() {
        // When the keyboard is hidden the panel's space is subtracted: height 1200 with
        // emojiPadding 600 reports 600.
        int size = sizeNotifierLayout.getHeight();
        if (!keyboardVisible) {
            size -= emojiPadding;
        }
        if (listener != null) {
            listener.onWindowSizeChanged(size);
        }
    }

    @Override
    public void onSizeChanged(int keyboardHeight, boolean isWidthGreater) {
        // Keyboard heights above 50dp are saved while the keyboard shows outside multi-window,
        // landscape under "kbd_height_land3" and portrait under "kbd_height"; commit writes them
        // before returning.
        if (keyboardHeight > AppDevices.dp(50) && keyboardVisible && !AndroidUtils.isInMultiwindow) {
            if (isWidthGreater) {
                keyboardHeightLand = keyboardHeight;
                ValbeViaApp.getContext().getSharedPreferences("emoji", Context.MODE_PRIVATE).edit().putInt("kbd_height_land3", keyboardHeightLand).commit();
            } else {
                SCMessageComposer.this.keyboardHeight = keyboardHeight;
                ValbeViaApp.getContext().getSharedPreferences("emoji", Context.MODE_PRIVATE).edit().putInt("kbd_height", SCMessageComposer.this.keyboardHeight).commit();
            }
        }

        if (isPopupShowing()) {
            final int newHeight = isWidthGreater ? keyboardHeightLand : SCMessageComposer.this.keyboardHeight;

            // Only content type 0 has a panel, so this relies on the emoji view being the one
            // showing.
            final View currentPannel = currentPopupContentType == 0 ? emojiView : null;
            parentPanel.setPadding(0, 0, 0, 0);
            final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) currentPannel.getLayoutParams();

            // Resizes the panel only when its size differs from the display width and the current
            // keyboard height, and then reserves the new height as emojiPadding.
            if (layoutParams.width != AndroidUtils.displaySize.x || layoutParams.height != newHeight) {
                layoutParams.width = AndroidUtils.displaySize.x;
                layoutParams.height = newHeight;
                currentPannel.setLayoutParams(layoutParams);

                if (sizeNotifierLayout != null) {
                    emojiPadding = layoutParams.height;
                    sizeNotifierLayout.requestLayout();
                    onWindowSizeChanged();
                }
            }
        }
        // A report equal to the last one only re-sends the window size and skips the visibility
        // checks below.
        if ((lastKeyboardHeight == keyboardHeight && lastIsWidthGreater == isWidthGreater)) {
            onWindowSizeChanged();
            return;
        }
        lastKeyboardHeight = keyboardHeight;
        lastIsWidthGreater = isWidthGreater;
        boolean oldValue = keyboardVisible;
        keyboardVisible = keyboardHeight > 0;

        // When the keyboard has just closed with no panel showing, the reserved space is released.
        if (emojiPadding != 0 && !keyboardVisible && keyboardVisible != oldValue && !isPopupShowing()) {
            emojiPadding = 0;
            sizeNotifierLayout.requestLayout();
        }

        // The keyboard appeared, so the retry loop started by openKeyboardInternal or onResume
        // stops.
        if (keyboardVisible && waitingForKeyboardOpen) {
            waitingForKeyboardOpen = false;
            AndroidUtils.cancelRunOnUIThread(openKeyboardRunnable);
        }

        onWindowSizeChanged();
    }

    private boolean lastIsWidthGreater;
    private int lastKeyboardHeight;

    // Keeps requesting the keyboard until it is reported visible
    private Runnable openKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 100 ms while waitingForKeyboardOpen holds; onSizeChanged
            // ends the loop by clearing that flag once the keyboard reports a height.
            if (fieldMessages != null && waitingForKeyboardOpen && !keyboardVisible && !AndroidUtils.usingHardwareInput && !AndroidUtils.isInMultiwindow) {
                fieldMessages.requestFocus();
                AndroidUtils.showKeyboard(fieldMessages);
                AndroidUtils.cancelRunOnUIThread(openKeyboardRunnable);
                AndroidUtils.runOnUIThread(openKeyboardRunnable, 100);
            }
        }
    };

    public void setMessageComposerListener(final MessageComposerListener listener) {
        this.listener = listener;
    }

    public void setParentPanel(LinearLayout parentPanel) {
        this.parentPanel = parentPanel;
    }

    public ImageButton getAttachButton() {
        return attachButton;
    }

    public CharSequence getFieldText() {

        if (fieldMessages != null && fieldMessages.length() > 0) {
            return fieldMessages.getText().toString().trim();
        }
        return null;
    }

    /**
     * Registers this view as the size layout's delegate, so keyboard changes reach onSizeChanged.
     */
    public void setSizeNotifierLayout(FrameLayout layout, SizeCoordinatorLayout sizeLayout) {
        sizeNotifierLayout = layout;
        sizeLayout.setDelegate(this);
    }

    public void setParentActivity(ChatActivity activity) {
        this.activity = activity;
    }

    /**
     * show 1 displays the panel for contentType; 0 hides it and clears emojiPadding; 2 hides it
     * but keeps emojiPadding for a keyboard about to open. Only contentType 0 builds a panel, so
     * other types with show 1 leave currentPannel null.
     */
    private void showPopup(int show, int contentType) {
        if (show == 1) {
            if (contentType == 0 && emojiView == null) {
                createEmojiView();
            }
            View currentPannel = null;
            if (contentType == 0) {
                emojiView.setVisibility(VISIBLE);
                currentPannel = emojiView;
            }

            currentPopupContentType = contentType;

            // Unknown heights fall back to the saved values, or 250dp when nothing was saved.
            if (keyboardHeight <= 0) {
                keyboardHeight = ValbeViaApp.getContext().getSharedPreferences("emoji", Context.MODE_PRIVATE).getInt("kbd_height", AppDevices.dp(250));
            }
            if (keyboardHeightLand <= 0) {
                keyboardHeightLand = ValbeViaApp.getContext().getSharedPreferences("emoji", Context.MODE_PRIVATE).getInt("kbd_height_land3", AppDevices.dp(250));
            }
            // Landscape means the display is wider than tall, and then the landscape height
            // applies.
            int currentHeight = AndroidUtils.displaySize.x > AndroidUtils.displaySize.y ? keyboardHeightLand : keyboardHeight;


            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) currentPannel.getLayoutParams();
            layoutParams.height = currentHeight;
            currentPannel.setLayoutParams(layoutParams);

            if (!AndroidUtils.isInMultiwindow) {
                AndroidUtils.hideKeyboard(fieldMessages);
            }


            if (sizeNotifierLayout != null) {
                parentPanel.setPadding(0, 0, 0, 0);
                emojiPadding = currentHeight;
                sizeNotifierLayout.requestLayout();

                if (contentType == 0) {
                    emojiButton.setImageResource(R.drawable.ic_msg_panel_kb);
                } else if (contentType == 1) {
                    setEmojiButtonImage();
                }
                onWindowSizeChanged();
            }
        } else {
            Log.e("Simple", "Hide Emoji " + emojiPadding);
            if (emojiButton != null) {
                setEmojiButtonImage();
            }
            currentPopupContentType = -1;

            if (emojiView != null) {
                // Pads parentPanel by the current emojiPadding before hiding the panel, so the bar
                // does not drop while space is still reserved.
                parentPanel.setPadding(0, 0, 0, emojiPadding);
                emojiView.setVisibility(GONE);
            }
            if (sizeNotifierLayout != null) {
                if (show == 0) {
                    emojiPadding = 0;
                }
                sizeNotifierLayout.requestLayout();
                onWindowSizeChanged();
            }
        }
    }

    /**
     * Takes the page from the panel, or from the saved "selected_page" when no panel exists; while
     * stickers and gifs are both off it always shows the smiles icon.
     */
    private void setEmojiButtonImage() {
        int currentPage;
        if (emojiView == null) {
            currentPage = getContext().getSharedPreferences("emoji", Context.MODE_PRIVATE).getInt("selected_page", 0);
        } else {
            currentPage = emojiView.getCurrentPage();
        }
        if (currentPage == 0 || !allowStickers && !allowGifs) {
            emojiButton.setImageResource(R.drawable.ic_msg_panel_smiles);
        } else if (currentPage == 1) {
            emojiButton.setImageResource(R.drawable.ic_msg_panel_stickers);
        } else if (currentPage == 2) {
            emojiButton.setImageResource(R.drawable.ic_msg_panel_gif);
        }
    }

    private void openKeyboardInternal() {
        // Hides the panel with mode 2, keeping its space for the opening keyboard, or with mode 0
        // when input is hardware or the view is paused.
        showPopup(AndroidUtils.usingHardwareInput || isPaused ? 0 : 2, 0);
        fieldMessages.requestFocus();
        AndroidUtils.showKeyboard(fieldMessages);
        if (isPaused) {
            showKeyboardOnResume = true;
        } else if (!AndroidUtils.usingHardwareInput && !keyboardVisible && !AndroidUtils.isInMultiwindow) {
            waitingForKeyboardOpen = true;
            AndroidUtils.cancelRunOnUIThread(openKeyboardRunnable);
            AndroidUtils.runOnUIThread(openKeyboardRunnable, 100);
        }
    }

    /**
     * Only asks for the keyboard, with no panel change, no focus request and no retries.
     */
    public void openKeyboard() {
        AndroidUtils.showKeyboard(fieldMessages);
    }
}
