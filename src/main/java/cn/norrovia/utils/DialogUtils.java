/*
 * Shows a two-button modal dialog from any thread by posting it to the activity's UI thread. Each
 * button calls its action with the clicked button's view.
 */
package cn.norrovia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * 在UI线程上显示不可取消的两按钮对话框
 */
public class DialogUtils {
    private static final DialogUtils instance = new DialogUtils();

    public interface DialogAction {
        void onAction(View view);
    }

    public static DialogUtils getInstance() {
        return instance;
    }

    public void showDialog(final Activity activity, final String message, final String text1, final String text2,
                           final DialogAction action1, final DialogAction action2) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Not cancelable, so back presses and outside taps do not close it. The user must
                // pick a button, and either button dismisses the dialog after its action runs.
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(text1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Here which is the positive-button id, so getButton returns that
                                // button's view; the action runs on the UI thread.
                                action1.onAction(((AlertDialog) dialog).getButton(which));
                            }
                        })
                        .setNegativeButton(text2, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                action2.onAction(((AlertDialog) dialog).getButton(which));
                            }
                        })
                        .show();
            }
        });
    }
}
