/*
 * Builds a test panel for 233Union payment: a result text view above a row holding a title, a
 * billing-point input and a pay button. initView must run first. It takes the activity from
 * MCULManager when none is set, registers the pay-callback listener, builds the views, and only
 * then wires the button through initListener, because that needs payButton to exist. Pressing pay
 * checks the typed point against the pay-info config and dispatches a pay event. The string
 * carried by the callback event becomes lastResult and is appended to history. removeView drops
 * the callback listener and empties both layouts.
 */
package cn.norrovia.module.modulecheck;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ModuleLog;
import cn.norrovia.event.Event;
import cn.norrovia.event.EventManager;
import cn.norrovia.utils.SettingsUtils;

import com.eclipsesource.json.JsonObject;

/**
 * 233Union支付模块
 */
public class MCUL233Union extends BaseModuleCheck {

    private static final String LOG_TAG = "MCUL233Union";
    /**
     * Filled lazily in initView from MCULManager; every toast and UI-thread post in this class
     * goes through it, so it must be set before any listener fires.
     */
    private Activity activity;

    // 主视图
    private LinearLayout mainLayout;
    // 结果显示组件
    private TextView resultView;

    private final String title = "233支付";
    // 标题视图
    private TextView titleView;
    // 输入区域布局
    private LinearLayout inputLayout;
    // 支付按钮
    private Button payButton;
    // 计费点id
    private String pointId;
    // 历史记录
    private StringBuilder history = new StringBuilder();

    /**
     * Starts empty, so a tap on the result view shows the placeholder text until the first
     * callback arrives.
     */
    private String lastResult = "";

    @Override
    public View getView() {
        return mainLayout;
    }

    public MCUL233Union() {
    }

    /**
     * 注册支付回调监听器
     */
    private void registerPayCallback() {
        // 监听支付回调事件
        EventManager.getInstance().addListener("eventOpen233UnionPayCallBack", -1,
                new Event.EventListener() {
                    @Override
                    public void onEvent(final Event event) {
                        event.consume();
                        // Posting to the UI thread keeps resultView updates on the thread Android
                        // requires, whatever thread dispatches the event. It also orders writes to
                        // lastResult and history with the tap handlers that read them.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 更新最后结果
                                lastResult = (String) event.data;
                                resultView.setText(lastResult);
                                // 添加到历史记录
                                history.append(lastResult);
                                history.append("\n");
                            }
                        });
                    }
                });
    }

    /**
     * 移除支付回调监听器
     */
    private void unregisterPayCallback() {
        // Uses the same event name string as registerPayCallback; the two must be changed together
        // or the callback listener stays registered.
        EventManager.getInstance().listeners.remove("eventOpen233UnionPayCallBack");
    }

    @Override
    public void initListener() {
        // 设置支付按钮点击事件
        payButton.setOnClickListener(new View.OnClickListener() {
            // Each press first resets the result text to the placeholder. It then needs a
            // non-empty pointId and a matching entry in the o_sdk_common_base_pay_info config
            // before dispatching eventOpen233UnionPay with parameters built from that id. The
            // payment outcome arrives later through the callback event, not from this call.
            @Override
            public void onClick(View v) {
                // 清空显示
                resultView.setText("这里显示广告或者支付的回调信息(单击显示当前信息，长按显示历史信息)");
                // 检查计费点ID是否有效
                if (pointId == null || pointId.equals("")) {
                    Toast.makeText(activity, "请先输入计费点id", Toast.LENGTH_SHORT).show();
                } else {
                    // 读取支付信息
                    JsonObject payInfo = SettingsUtils.getJsonObject(ULConfig.getConfig(), "o_sdk_common_base_pay_info", null);
                    if (hasPayId(pointId, payInfo)) {
                        // 启动支付流程
                        EventManager.getInstance().dispatchEvent("eventOpen233UnionPay", buildPayParams(pointId));
                    } else {
                        // 计费点不存在
                        Toast.makeText(activity, "该计费点不存在", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {
    }

    @Override
    public void removeView() {
        // 移除视图
        ModuleLog.log(LOG_TAG, "removeView:");
        // Undoes the registration made in initView, so callbacks stop updating views that are
        // about to be emptied.
        unregisterPayCallback();
        // The null checks let removeView run even when initView never built the layouts.
        if (inputLayout != null) {
            inputLayout.removeAllViews();
            inputLayout.removeAllViewsInLayout();
        }
        if (mainLayout != null) {
            mainLayout.removeAllViews();
            mainLayout.removeAllViewsInLayout();
        }
    }

    @Override
    public void initView() {
        // 初始化视图
        if (activity == null) {
            // An activity already set is kept; otherwise the shared one from MCULManager is used
            // for all views created below.
            activity = MCULManager.activity;
        }
        // 注册支付回调
        registerPayCallback();

        mainLayout = ViewUtils.createRootLayout(activity);

        // 结果显示
        resultView = ViewUtils.createLogTextView(activity);
        resultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A single tap restores the latest callback text, falling back to the placeholder
                // before any callback has arrived.
                if (lastResult != null && !lastResult.isEmpty()) {
                    resultView.setText(lastResult);
                } else {
                    resultView.setText("这里显示广告或者支付的回调信息(单击显示当前信息，长按显示历史信息)");
                }
            }
        });

        // A long press shows every callback received so far, one per line, in arrival order.
        resultView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                String logs = history.toString();
                if (!logs.isEmpty()) {
                    resultView.setText(logs);
                } else {
                    resultView.setText("这里显示广告或者支付的回调信息(单击显示当前信息，长按显示历史信息)");
                }
                // Returning true consumes the long press, so the tap handler does not also fire
                // and overwrite the history text.
                return true;
            }
        });

        ViewUtils.setLogTextStyle(resultView);

        // 输入布局
        inputLayout = ViewUtils.createHorizontalLayout(activity);
        // 标题
        titleView = ViewUtils.createTextView(activity, title);

        // 输入框
        EditText editText = ViewUtils.createEditText(activity, "请输入计费点", 1.0f, true);
        // Together these keep pointId equal to the whole current input text. beforeTextChanged
        // clears it and onTextChanged sets it from the full sequence, so clearing the field leaves
        // it empty and the pay button shows the enter-id toast.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                pointId = "";
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                pointId = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        payButton = ViewUtils.createButton(activity, "点击支付");

        inputLayout.addView(titleView);
        inputLayout.addView(editText);
        inputLayout.addView(payButton);

        mainLayout.addView(resultView);
        mainLayout.addView(inputLayout);

        // Must come after payButton is created above, since initListener attaches its click
        // handler to that field.
        initListener();
    }

}
