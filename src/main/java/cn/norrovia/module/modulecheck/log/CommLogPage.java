/*
 * Presents NorroViaManager's communication logs with first, previous, jump, next and last controls
 * plus a total-page label. createView builds the screen once and caches it in rootView. LogAdapter
 * reads the live log list on every count and bind, and its pageIndex and pageSize select the slice
 * shown. Each row's expanded or collapsed state is stored in expandedItems under its absolute log
 * index, so it survives paging and row recycling. refreshList lets other code redraw the current
 * page from any thread once the view exists.
 */
package cn.norrovia.module.modulecheck.log;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.module.modulecheck.ViewUtils;
import cn.norrovia.utils.ResourceUtils;
import cn.norrovia.utils.SettingsUtils;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Pages through NorroViaManager's communication logs ten rows at a time; tapping a row expands or
 * collapses its data.
 */
public class CommLogPage extends BasePage {
    private View rootView; // 根视图
    private ListView listView; // 列表视图
    private Button firstButton; // 首页按钮
    private Button prevButton; // 上一页按钮
    private EditText pageInput; // 页码输入框
    private Button jumpButton; // 跳转按钮
    private Button nextButton; // 下一页按钮
    private Button lastButton; // 尾页按钮
    private TextView pageCountView; // 页码显示
    private LogAdapter adapter; // 列表适配器
    /**
     * Keys are absolute log indexes (pageIndex * pageSize + position), not list positions, so one
     * map serves every page.
     */
    private Map<Integer, Boolean> expandedItems = new HashMap<>(); // 记录哪些项被展开

    @Override
    public View createView(final Activity activity) {
        // Returning the cached root keeps the current page, typed page number and expansion state
        // across repeated opens.
        if (rootView != null) { // 如果根视图已存在，直接返回
            return rootView;
        }

        LinearLayout mainLayout = ViewUtils.createVerticalLayout(activity); // 创建主布局
        Button closeButton = ViewUtils.createSizedButton(activity, "关闭", ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0); // 创建关闭按钮
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePage(rootView); // 点击关闭按钮隐藏当前页面
            }
        });
        mainLayout.addView(closeButton); // 添加关闭按钮到主布局

        listView = new ListView(activity);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        adapter = new LogAdapter(activity);
        listView.setAdapter(adapter);
        // Toggles the tapped row between one line and effectively unlimited lines, using the
        // ViewHolder that getView stored as the row's tag. The absolute index is recorded so
        // getView can restore the state after scrolling or paging. For example, position 3 on the
        // second page (index 1) is stored under 1 * 10 + 3 = 13.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Object tag = view.getTag();
                if (tag == null) {
                    return;
                }

                LogAdapter.ViewHolder viewHolder = (LogAdapter.ViewHolder) tag; // 获取视图持有者
                // A max-lines value of exactly 1 means collapsed; any other value is treated as
                // expanded.
                int currentLines = viewHolder.dataView.getMaxLines(); // 当前行数
                if (currentLines == 1) { // 展开
                    viewHolder.dataView.setMaxLines(9999); // 设置最大行数为9999
                    expandedItems.put(adapter.getPageIndex() * adapter.getPageSize() + position, true); // 记录展开状态
                } else { // 收起
                    viewHolder.dataView.setMaxLines(1); // 设置最大行数为1
                    expandedItems.put(adapter.getPageIndex() * adapter.getPageSize() + position, false); // 记录收起状态
                }
            }
        });

        LinearLayout pageLayout = ViewUtils.createHorizontalLayout(activity); // 创建页码布局
        firstButton = ViewUtils.createButton(activity, "首页"); // 创建首页按钮
        prevButton = ViewUtils.createButton(activity, "上页"); // 创建上页按钮
        pageInput = ViewUtils.createEditText(activity, "分页", 1.0f, true); // 创建页码输入框
        jumpButton = ViewUtils.createButton(activity, "跳转"); // 创建跳转按钮
        nextButton = ViewUtils.createButton(activity, "下页"); // 创建下页按钮
        lastButton = ViewUtils.createButton(activity, "尾页"); // 创建末页按钮
        int total = NorroViaManager.getCommunicationLogs().size(); // 获取总记录数
        // Ceiling division: 23 logs give 23 / 10 + 1 = 3 pages, 20 logs give exactly 2, and 0 logs
        // give 0. The label is rewritten later each time getView binds a row.
        int totalPage = total % adapter.getPageSize() == 0 ?
                total / adapter.getPageSize() :
                total / adapter.getPageSize() + 1; // 计算总页数
        pageCountView = ViewUtils.createTextView(activity, String.format("共%s页", totalPage)); // 创建总页数显示视图
        pageCountView.setTextColor(Color.GREEN); // 设置总页数显示颜色

        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    // setPageIndex ignores an unchanged index, so pressing first while already on
                    // the first page only rewrites the input.
                    adapter.setPageIndex(0); // 跳转到第一页
                    // The input shows a 1-based page number while the adapter keeps a 0-based
                    // index.
                    pageInput.setText(String.format("%s", adapter.getPageIndex() + 1)); // 更新页码输入框
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    // Index 0 is the lower bound, so from the first page this shows a toast and
                    // leaves the page unchanged.
                    int pageIndex = adapter.getPageIndex() - 1; // 计算上一页索引
                    if (pageIndex < 0) { // 如果已经是第一页
                        SettingsUtils.showToast(activity, "已经是第一页"); // 提示已经是第一页
                        return;
                    }
                    adapter.setPageIndex(pageIndex); // 跳转到上一页
                    pageInput.setText(String.format("%s", adapter.getPageIndex() + 1)); // 更新页码输入框
                }
            }
        });

        // Seeds the input with the 1-based page number, which is 1 on a fresh adapter.
        pageInput.setText(String.valueOf(adapter.getPageIndex() + 1)); // 设置当前页码
        pageInput.setTextColor(Color.GREEN); // 设置页码字体颜色
        jumpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pageStr = pageInput.getText().toString(); // 获取输入的页码字符串
                // Non-numeric or empty input is dropped silently after the stack trace. Valid
                // input must lie in 1..page, computed from the log count at the moment of the tap.
                // With no logs page is 0, so every number is rejected.
                int index = 0;
                try {
                    index = Integer.parseInt(pageStr); // 转换为整数
                } catch (Exception e) {
                    e.printStackTrace(); // 打印异常
                    return;
                }
                int size = NorroViaManager.getCommunicationLogs().size(); // 获取总记录数
                int page = size % adapter.getPageSize() == 0 ?
                        size / adapter.getPageSize() :
                        size / adapter.getPageSize() + 1; // 计算总页数
                if (index < 1 || index > page) { // 检查输入页码是否有效
                    SettingsUtils.showToast(activity, "请输入正确的页码"); // 提示输入正确的页码
                    return;
                }
                // The input is not rewritten here because it already holds the number just typed.
                adapter.setPageIndex(index - 1); // 跳转到指定页
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    int pageIndex = adapter.getPageIndex(); // 当前页索引
                    int size = NorroViaManager.getCommunicationLogs().size(); // 获取总记录数
                    int totalPage = size % adapter.getPageSize() == 0 ?
                            size / adapter.getPageSize() :
                            size / adapter.getPageSize() + 1; // 计算总页数
                    pageIndex += 1; // 计算下一页索引
                    // With 23 logs totalPage is 3. From index 2 the candidate 3 exceeds 2, so the
                    // toast appears. With no logs totalPage is 0 and every press is refused.
                    if (pageIndex > totalPage - 1) { // 如果已经是最后一页
                        SettingsUtils.showToast(activity, "已经是最后一页"); // 提示已经是最后一页
                        return;
                    }
                    adapter.setPageIndex(pageIndex); // 跳转到下一页
                    pageInput.setText(String.format("%s", adapter.getPageIndex() + 1)); // 更新页码输入框
                }
            }
        });

        lastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    int size = NorroViaManager.getCommunicationLogs().size(); // 获取总记录数
                    int totalPage = size % adapter.getPageSize() == 0 ?
                            size / adapter.getPageSize() :
                            size / adapter.getPageSize() + 1; // 计算总页数
                    int pageIndex = totalPage - 1; // 跳转到最后一页
                    // With no logs totalPage is 0, which would give index -1; returning here keeps
                    // the adapter off a negative page.
                    if (pageIndex < 0) { // 没有记录时不跳转
                        return;
                    }
                    adapter.setPageIndex(pageIndex); // 跳转到最后一页
                    pageInput.setText(String.format("%s", adapter.getPageIndex() + 1)); // 更新页码输入框
                }
            }
        });

        pageLayout.addView(firstButton); // 添加首页按钮
        pageLayout.addView(prevButton); // 添加上页按钮
        pageLayout.addView(pageInput); // 添加页码输入框
        pageLayout.addView(jumpButton); // 添加跳转按钮
        pageLayout.addView(nextButton); // 添加下页按钮
        pageLayout.addView(lastButton); // 添加末页按钮
        pageLayout.addView(pageCountView); // 添加总页数显示
        mainLayout.addView(pageLayout); // 添加页码布局
        mainLayout.addView(listView, listParams); // 添加列表视图
        rootView = mainLayout; // 设置根视图
        return mainLayout; // 返回主布局
    }

    /**
     * Posting to the main looper lets callers on any thread trigger the refresh. Before createView
     * has run, listView and adapter are null, so the call does nothing.
     */
    public void refreshList() {
        if (listView != null && adapter != null) {
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged(); // 刷新列表
                        }
                    });
        }
    }

    /**
     * Holds only the page position and never copies the logs. Every count and bind reads
     * NorroViaManager.getCommunicationLogs() directly, so newly added logs appear on the next
     * notifyDataSetChanged.
     */
    private class LogAdapter extends BaseAdapter {
        private int pageIndex = 0; // 当前页索引
        private int pageSize = 10; // 每页大小
        private Activity context; // 上下文对象

        public LogAdapter(Activity context) {
            this.context = context;
        }

        public int getPageSize() {
            return pageSize; // 返回页大小
        }

        public int getPageIndex() {
            return pageIndex; // 返回当前页索引
        }

        /**
         * No range check is done here; the button handlers validate the index before calling. Any
         * change triggers a redraw of the list.
         */
        public void setPageIndex(int index) {
            if (pageIndex == index) { // 如果页索引不变
                return;
            }

            pageIndex = index; // 设置新的页索引
            notifyDataSetChanged(); // 刷新列表
        }

        @Override
        public int getCount() {
            int size = NorroViaManager.getCommunicationLogs().size(); // 获取总记录数
            // Rows on the current page are whatever remains after skipping earlier pages, capped
            // at pageSize. With 23 logs, index 0 gives 10 rows and index 2 gives 23 - 20 = 3. With
            // no logs, index 0 gives 0.
            return size - (pageIndex * pageSize) >= pageSize ?
                    pageSize :
                    (size - (pageIndex * pageSize)); // 返回每页大小或最后一页剩余数量
        }

        /**
         * Rows are built from the log list by index in getView, so no item object is exposed.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // The row layout is inflated only for new views. Its three text views are cached in a
            // ViewHolder stored as the view's tag, which the item-click handler casts back.
            // Recycled views reuse the holder.
            if (convertView == null) {
                convertView = LayoutInflater
                        .from(this.context)
                        .inflate(ResourceUtils.getLayoutId(this.context, "ul_comunication_log_item"), null); // 加载列表项布局
                viewHolder = new ViewHolder();
                viewHolder.timeView = convertView.findViewById(ResourceUtils.getId(this.context, "ul_comunication_time")); // 时间视图
                viewHolder.cmdView = convertView.findViewById(ResourceUtils.getId(this.context, "ul_comunication_cmd")); // 命令视图
                viewHolder.dataView = convertView.findViewById(ResourceUtils.getId(this.context, "ul_comunication_data")); // 数据视图
                convertView.setTag(viewHolder); // 设置视图持有者
            } else {
                viewHolder = (ViewHolder) convertView.getTag(); // 获取视图持有者
            }

            // Recomputed on every bind so the total-page label follows log growth while rows are
            // being drawn. The outer adapter field refers to this same instance.
            int size = NorroViaManager.getCommunicationLogs().size(); // 获取总记录数
            int totalPage = size % adapter.getPageSize() == 0 ?
                    size / adapter.getPageSize() :
                    size / adapter.getPageSize() + 1; // 计算总页数
            pageCountView.setText(String.format("共%s页", totalPage)); // 更新总页数显示

            // The page offset converts the list position into an absolute log index, e.g. position
            // 4 on index 2 reads log 24.
            JsonObject jsonObject = NorroViaManager.getCommunicationLogs().get(getPageIndex() * getPageSize() + position).asObject(); // 获取当前项数据
            // A missing time shows as 0 and a missing cmd as an empty string.
            String time = SettingsUtils.getString(jsonObject, "time", "0"); // 获取时间
            JsonObject logJsonObject = SettingsUtils.getJsonObject(jsonObject, "log", null); // 获取日志数据
            String cmd = SettingsUtils.getString(logJsonObject, "cmd", ""); // 获取命令
            String data = ""; // 初始化数据字符串
            // Only object or array values are rendered; any other kind of data leaves the text
            // empty, so the row shows just the data label.
            JsonValue jsonValue = logJsonObject.get("data"); // 获取数据
            if (jsonValue instanceof JsonObject) {
                data = jsonValue.asObject().toString(); // 转换为字符串
            } else if (jsonValue instanceof JsonArray) {
                data = jsonValue.asArray().toString(); // 转换为字符串
            }
            viewHolder.cmdView.setText(String.format("cmd:%s", cmd)); // 设置命令视图文本
            viewHolder.cmdView.setTextColor(Color.RED); // 设置命令视图颜色
            viewHolder.timeView.setText(String.format("time:%s", time)); // 设置时间视图文本
            viewHolder.dataView.setMaxLines(1); // 设置数据视图最大行数

            // 检查此项是否应该展开
            Boolean isExpanded = expandedItems.get(getPageIndex() * getPageSize() + position);
            if (isExpanded != null && isExpanded) {
                viewHolder.dataView.setMaxLines(9999); // 展开
            } else {
                viewHolder.dataView.setMaxLines(1); // 折叠
            }

            // Breaking after every comma puts one JSON member per line when expanded; this also
            // splits commas inside string values. Collapsed rows show only the first of those
            // lines.
            viewHolder.dataView.setText(String.format("data:%s", data.replaceAll(",", ",\n"))); // 设置数据视图文本
            return convertView; // 返回列表项视图
        }

        /**
         * Caches the row's three text views so rebinding and the click handler avoid repeated
         * findViewById lookups.
         */
        class ViewHolder {
            TextView timeView; // 时间视图
            TextView cmdView; // 命令视图
            TextView dataView; // 数据视图
        }
    }
}
