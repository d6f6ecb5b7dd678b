/*
 * Factory helpers that build the plain widgets used by the check pages, with fixed colors and
 * padding so the pages look alike. Vertical layouts are white and horizontal layouts are unstyled.
 * Text is black, and log text sits on light gray, capped at ten lines.
 */
package cn.norrovia.module.modulecheck;

import android.app.Activity;
import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 模块检测页面用到的视图
 */
public class ViewUtils {

    public static LinearLayout createVerticalLayout(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        return layout;
    }

    public static LinearLayout createHorizontalLayout(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    public static LinearLayout createRootLayout(Activity activity) {
        LinearLayout layout = createVerticalLayout(activity);
        // Padding is given in pixels, not dp, so its visual size varies with screen density.
        layout.setPadding(10, 10, 10, 10);
        return layout;
    }

    public static TextView createTextView(Activity activity, String text) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(Color.BLACK);
        return textView;
    }

    public static TextView createLogTextView(Activity activity) {
        return createTextView(activity, "这里显示广告或者支付的回调信息(单击显示当前信息，长按显示历史信息)");
    }

    public static void setLogTextStyle(TextView textView) {
        textView.setBackgroundColor(Color.LTGRAY);
        textView.setPadding(10, 10, 10, 10);
        // Text beyond ten lines is not shown.
        textView.setMaxLines(10);
    }

    public static EditText createEditText(Activity activity, String hint, float weight, boolean singleLine) {
        EditText editText = new EditText(activity);
        editText.setHint(hint);
        editText.setSingleLine(singleLine);
        // A width of 0 with a weight makes the field share the row's leftover width. For example,
        // weights 1 and 2 split it one third and two thirds. This only takes effect inside a
        // horizontal LinearLayout.
        editText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight));
        return editText;
    }

    public static Button createSizedButton(Activity activity, String text, int width, int height, float weight) {
        Button button = new Button(activity);
        button.setText(text);
        button.setLayoutParams(new LinearLayout.LayoutParams(width, height, weight));
        return button;
    }

    public static Button createButton(Activity activity, String text) {
        // Wrap-content size with weight 0, so the button keeps its natural width in a row.
        return createSizedButton(activity, text, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
    }
}
