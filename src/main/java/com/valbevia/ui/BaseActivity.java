package com.valbevia.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Base activity that tracks one alert or progress dialog, one list dialog and one generic visible
 * dialog.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {



    MaterialDialog materialDialog;
    protected MaterialDialog currentListDialog ;
    public BaseActivity() {

    }






    /**
     * The reference is kept, so a later showAlertDialog re-shows the same instance.
     */
    protected void dismissAlertDialog(){
        if(materialDialog!=null){
            materialDialog.dismiss();
        }
    }





    protected void dismissListDialog() {
        if(currentListDialog!=null && currentListDialog.isShowing()){
            currentListDialog.dismiss();
        }
    }





    public Dialog getVisibleDialog() {
        return visibleDialog;
    }

    void hideKeyboard(){
        View v = this.getCurrentFocus();
        if(v == null){
            // With no focused view there is no window token to hide from.
            return;
        }
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
    }




    protected boolean isListDialogVisible() {
        return currentListDialog!=null && currentListDialog.isShowing();
    }




    @Override
    public void onClick(View v) {

    }

    protected void onDialogDismiss(Dialog visibleDialog) {

    }

    public void setVisibleDialog(Dialog visibleDialog) {
        this.visibleDialog = visibleDialog;
    }

    protected void showAlertDialog(String message){
            // The dialog is built once; later calls re-show it with their own message.
            if(materialDialog==null) {
                materialDialog = new MaterialDialog.Builder(this)
                        .content(message)
                        .progress(true, 0)
                        .show();
            } else {
                materialDialog.setContent(message);
            }

            if(!materialDialog.isShowing()) {
                materialDialog.show();
            }
    }




    protected Dialog visibleDialog = null;

    public Dialog showDialog(Dialog newDialog) {
        return showDialog(newDialog, false, null);
    }

    public Dialog showDialog(Dialog newDialog, DialogInterface.OnDismissListener dismissListener) {
        return showDialog(newDialog, false, dismissListener);
    }

    /**
     * Shows the new dialog. A tracked dialog still showing is dismissed and replaced when
     * replacing is requested; otherwise it stays and the new one is not shown.
     *
     * @param newDialog           the new dialog to show
     * @param dismissListener     an optional dismiss listener to notify with.
     * @param replaceVisibleDialog boolean to dismiss the current dialog and replace it
     * @return the dialog being shown, or null if none was shown.
     */
    public Dialog showDialog(Dialog newDialog, boolean replaceVisibleDialog, final DialogInterface.OnDismissListener dismissListener) {

        Dialog returned = null;

        // A non-null dialog is shown when no tracked dialog is left or we've been told to replace it.
        if (newDialog != null && (replaceVisibleDialog || visibleDialog == null)) {
            // A failing dismiss is ignored so the new dialog is still shown.
            try {
						/* If we currently have a dialog, dismiss it. */
                if (visibleDialog != null) {
                    visibleDialog.dismiss();
                    visibleDialog = null;
                }
            } catch (Exception e) {
            }

            try {
						/* Set the new dialog as the current one. */
                visibleDialog = newDialog;

            /*
             * Let the dialog be cancelled by touching outside and bind our dismiss
             * listener to the dialog
             */
                visibleDialog.setCanceledOnTouchOutside(true);
                // On dismiss the caller's listener runs first, then onDialogDismiss, and only then
                // is the tracked dialog cleared, if it is still this one.
                visibleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
							/*
							 * Notify any waiting listeners that we've dismissed
							 */
                        if (dismissListener != null) {
                            dismissListener.onDismiss(dialog);
                        }

							/*
							 *  Cleanup after the dialog is closed.
							 */
                        onDialogDismiss((Dialog) dialog);
                        if (visibleDialog == dialog) {
                            visibleDialog = null;
                        }
                    }
                });
                visibleDialog.show();
                returned = visibleDialog;
            } catch (Exception e) {
            }
        }

        return returned;
    }




    void showKeyboard(View v){
        if(v!=null){
            ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
    }




    protected void showListDialog(int title, int items, final String threadId, final OnItemClickListDialog listener){
        try {
            // The previous list dialog is closed first so only one is tracked at a time.
            if (currentListDialog != null) {
                currentListDialog.dismiss();
                currentListDialog = null;
            }
        } catch (Exception e) {
        }
            currentListDialog = new MaterialDialog.Builder(this)
                    .title(title)
                    .items(items)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int item, CharSequence text) {
                            if (listener != null) {
                                listener.onItemClick(item, threadId);
                            }
                        }
                    })
                    .show();

            // The builder's show() has already displayed it; this only re-shows it if it is not
            // showing.
            if(!currentListDialog.isShowing()) {
                currentListDialog.show();
            }

    }




    interface OnItemClickListDialog{
        void onItemClick(int index , String threadId);
    }





    /**
     * Builds a new dialog on every call and stores it where dismissAlertDialog finds it.
     */
    void startProgressDialog(final String msg){
        // Starting progress dialog
        dismissAlertDialog();
        materialDialog  = new MaterialDialog.Builder(this)
                .content(msg)
                .progress(true, 0)
                .show();

    }


}
