/*
 * Shows a home-screen widget that lists plans for either a today tab or an all tab, keeping the
 * chosen tab under current_tab in the voice_widget SharedPreferences. System update broadcasts
 * reach onUpdate. It asks PlanDataManager to fetch both tabs, schedules a repeating 15-minute
 * update alarm and redraws each instance through updateWidget, which uses the list layout fed by
 * PlanListRemoteViewsService. Taps come back as broadcasts to this same provider. onReceive routes
 * them to the tab-switch, complete and item-click handlers, and these redraw every instance
 * through refreshWidget. An older five-slot layout path reads plans directly and binds one
 * PendingIntent per slot. onDisabled cancels the alarm.
 */
package cn.rentavia.sania

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import cn.rentavia.sania.data.PlanDataManager
import cn.rentavia.sania.widget.PlanListRemoteViewsService
import cn.rentavia.sania.widget.R

/**
 * The provider keeps no instance fields. Everything that must survive between broadcasts lives in
 * SharedPreferences or in PlanDataManager.
 */
class VoiceWidgetProvider : AppWidgetProvider() {

    /**
     * The constants below are shared by the Intents this class builds and the checks in onReceive,
     * so a sender and its handler must use the same string exactly.
     */
    companion object {
        private const val TAG = "VoiceWidgetProvider"

        /**
         * Each action is set on an explicit broadcast aimed at this class. onReceive compares the
         * strings for equality, so a typo in a sender falls through to the else branch.
         */
        const val ACTION_REFRESH = "cn.rentavia.sania.ACTION_REFRESH"
        const val ACTION_SWITCH_TAB = "cn.rentavia.sania.ACTION_SWITCH_TAB"
        const val ACTION_COMPLETE_PLAN = "cn.rentavia.sania.ACTION_COMPLETE_PLAN"
        const val ACTION_ITEM_CLICK = "cn.rentavia.sania.ACTION_ITEM_CLICK"

        /**
         * These strings are both the value stored in current_tab and the tab argument passed to
         * PlanDataManager. Only an exact match with TAB_TODAY selects today. Any other stored
         * string, for example an empty one, shows the all label, and its toggle goes back to
         * today.
         */
        const val TAB_TODAY = "today"
        const val TAB_ALL = "all"

        /**
         * EXTRA_PLAN_ID has the same key as the plan_id extra that handleItemClick puts on the
         * Intent that opens the app.
         */
        const val EXTRA_TAB_TYPE = "tab_type"
        const val EXTRA_PLAN_ID = "plan_id"
    }

    /**
     * super.onReceive calls this for ACTION_APPWIDGET_UPDATE, including the alarm scheduled below.
     * appWidgetIds can be a subset of all placed instances.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d(TAG, "Widget onUpdate 被调用")

        // 触发数据预加载
        PlanDataManager.fetchPlans(context, TAB_TODAY)
        // Both tabs are requested before drawing. These calls pass no callback, so nothing in this
        // method redraws when they finish; the views drawn below use whatever PlanDataManager
        // already holds.
        PlanDataManager.fetchPlans(context, TAB_ALL)

        // 设置定时更新（每15分钟）
        try {
            // Scheduling sits in its own try block, so a failure here is only logged and the
            // drawing loop below still runs. ELAPSED_REALTIME alarms do not wake the device; a due
            // alarm fires at the next wake-up.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The ID array is taken at scheduling time. Because FLAG_UPDATE_CURRENT replaces the
            // extras, a later onUpdate refreshes the list so that newly added instances are
            // included.
            val intent = Intent(context, VoiceWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                // 所有 widget 实例，而不只是本次更新的那些
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    appWidgetManager.getAppWidgetIds(ComponentName(context, VoiceWidgetProvider::class.java)))
            }
            // The request code is 0 and the Intent carries a fixed action and component, so every
            // call yields the same PendingIntent. setRepeating on an existing PendingIntent
            // replaces its earlier alarm. Each onUpdate therefore leaves exactly one alarm, first
            // due 15 × 60 × 1000 = 900000 ms after the latest call, and onDisabled can rebuild
            // this same PendingIntent to cancel it.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // 设置每15分钟更新一次（900000 毫秒）
            alarmManager.setRepeating(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 15 * 60 * 1000,  // 15分钟后开始
                15 * 60 * 1000L,  // 每15分钟
                pendingIntent
            )
            Log.d(TAG, "✅ 定时刷新已设置（每15分钟）")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 设置定时刷新失败", e)
        }

        // 遍历每个 widget 实例
        for (appWidgetId in appWidgetIds) {
            // Each ID is drawn on its own; the cached tab and data are the same for all instances.
            updateWidget(context, appWidgetManager, appWidgetId)
        }

        Log.d(TAG, "Widget 更新完成")
    }

    /**
     * The first instance has been placed. refreshWidget looks up all IDs itself, so this draws
     * from existing data without starting any fetch.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)

        // 立即更新 Widget
        refreshWidget(context)

        Log.d(TAG, "Widget 已启用，等待 App 推送数据")
    }

    override fun onDisabled(context: Context) {
        // The Intent below carries no extras yet still matches the alarm's PendingIntent.
        // PendingIntent matching compares action, component and request code but ignores extras.
        super.onDisabled(context)

        // 最后一个 Widget 被移除：取消定时刷新（与 onUpdate 中的 PendingIntent 匹配）
        val intent = Intent(context, VoiceWidgetProvider::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    }

    /**
     * super.onReceive runs first, so standard widget broadcasts (update, enabled, disabled) reach
     * their callbacks. They then also pass through the when below and land in else.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        when (intent.action) {
            ACTION_REFRESH -> {
                // 刷新 Widget（只显示缓存数据，不立即请求）
                refreshWidget(context)
                Log.d(TAG, "Widget 刷新完成（显示缓存数据）")
            }
            ACTION_SWITCH_TAB -> {
                // A switch broadcast without a tab extra falls back to today.
                val tabType = intent.getStringExtra(EXTRA_TAB_TYPE) ?: TAB_TODAY
                handleSwitchTab(context, tabType)
            }
            ACTION_COMPLETE_PLAN -> {
                // Without a plan id the broadcast is dropped and nothing is redrawn.
                val planId = intent.getStringExtra(EXTRA_PLAN_ID) ?: return
                handleCompletePlan(context, planId)
            }
            ACTION_ITEM_CLICK -> {
                val planId = intent.getStringExtra(EXTRA_PLAN_ID) ?: return
                handleItemClick(context, planId)
            }
            else -> {
                // 其他 Intent：按 action_type 处理
                val planId = intent.getStringExtra(EXTRA_PLAN_ID)
                // The else branch also receives the alarm's update broadcast, which carries only
                // EXTRA_APPWIDGET_IDS. planId is null, so nothing happens. Broadcasts made from
                // the list's action-less click template in updateWidgetWithListView also arrive
                // here.
                val actionType = intent.getStringExtra("action_type")

                // Both extras must be present. Only "complete" and "view" act, and any other
                // action_type value is ignored without a log.
                if (planId != null && actionType != null) {
                    if (actionType == "complete") {
                        handleCompletePlan(context, planId)
                    } else if (actionType == "view") {
                        handleItemClick(context, planId)
                    }
                }
            }
        }
    }

    /**
     * 更新 Widget（使用 ListView 模式）
     */
    private fun updateWidgetWithListView(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // 加载新的布局文件
        val views = RemoteViews(context.packageName, R.layout.widget_voice_scrollable)

        // 获取当前标签页状态
        val prefs = context.getSharedPreferences("voice_widget", Context.MODE_PRIVATE)
        // current_tab is read again on every draw, so a value written by handleSwitchTab just
        // before refreshWidget is seen here. The elvis only satisfies the nullable return type of
        // getString.
        val currentTab = prefs.getString("current_tab", TAB_TODAY) ?: TAB_TODAY

        // 更新标签文本
        try {
            // setTextViewText only records an action on the RemoteViews, and the try keeps a
            // failure here from stopping the adapter and click setup below.
            val tabText = if (currentTab == TAB_TODAY) "今天" else "全部"
            views.setTextViewText(R.id.tab_text, tabText)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 设置 ListView 适配器
        val intent = Intent(context, PlanListRemoteViewsService::class.java)
        // Rows come from PlanListRemoteViewsService, so this method reads no plans. After
        // updateAppWidget at the end, notifyAppWidgetViewDataChanged makes the list query its data
        // again, so rows follow the newly stored tab.
        views.setRemoteAdapter(R.id.plan_list_view, intent)
        // The host shows empty_state_container in place of the list whenever the adapter reports
        // zero items.
        views.setEmptyView(R.id.plan_list_view, R.id.empty_state_container)

        // 设置列表项点击跳转模板
        val clickTemplateIntent = Intent(context, VoiceWidgetProvider::class.java)
        // The template has no action and must be FLAG_MUTABLE so row fill-in Intents can merge
        // their extras into it. It also uses request code 0 as a broadcast, but its missing action
        // keeps it apart from the alarm's PendingIntent. Rows then reach onReceive's else branch,
        // unless a fill-in supplies an action.
        val clickPendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            clickTemplateIntent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Without a template, row fill-in Intents have nothing to merge into and row taps send
        // nothing.
        views.setPendingIntentTemplate(R.id.plan_list_view, clickPendingIntent)

        // 设置标签切换点击事件
        try {
            // 切换标签的广播
            val switchIntent = Intent(context, VoiceWidgetProvider::class.java).apply {
                // The label and the arrow get the same Intent under request codes 1 and 2.
                // FLAG_UPDATE_CURRENT rewrites the target tab on every draw, so the toggle always
                // points at the tab not shown.
                action = ACTION_SWITCH_TAB
                // Example: current_tab is today, so the extra is all; after the switch and redraw,
                // current_tab is all and the extra becomes today.
                putExtra(EXTRA_TAB_TYPE, if (currentTab == TAB_TODAY) TAB_ALL else TAB_TODAY)
            }

            // 点击文字切换
            views.setOnClickPendingIntent(
                R.id.tab_text,
                PendingIntent.getBroadcast(
                    context, 1, switchIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            // 点击箭头切换
            views.setOnClickPendingIntent(
                R.id.icon_arrow_switch,
                PendingIntent.getBroadcast(
                    context, 2, switchIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            // 设置语音助手按钮点击事件
            val voiceIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            // getLaunchIntentForPackage returns null when the package has no launcher entry;
            // btn_voice then gets no handler.
            if (voiceIntent != null) {
                voiceIntent.apply {
                    // The launcher component is kept while the action becomes ACTION_VIEW and the
                    // voice_page marker is added. NEW_TASK is needed because the Intent is started
                    // from outside an Activity.
                    action = Intent.ACTION_VIEW
                    putExtra("action", "voice_page")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                
                // Request code 3 and the ACTION_VIEW action keep this PendingIntent apart from the
                // plain launch Intents that use codes 0 and 4.
                val voicePendingIntent = PendingIntent.getActivity(
                    context, 3, voiceIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.btn_voice, voicePendingIntent)
            }
        } catch (e: Exception) {
            // An exception anywhere in the block skips the remaining bindings, but the views are
            // still pushed below.
            e.printStackTrace()
        }

        // 更新 Widget
        appWidgetManager.updateAppWidget(appWidgetId, views)

        // 通知列表视图数据已更改
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.plan_list_view)

        Log.d(TAG, "Widget 已更新（ListView 模式）")
    }

    /**
     * 更新 Widget
     */
    private fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // 使用 ListView 模式
        updateWidgetWithListView(context, appWidgetManager, appWidgetId)
    }

    /**
     * 更新 Widget（使用 widget_voice_design 布局）
     */
    @Deprecated("使用 updateWidgetWithListView 代替")
    private fun updateWidgetOld(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // This older path fills a fixed layout with up to five slots. It reads plans straight from
        // PlanDataManager, so everything shown is bound into this one RemoteViews.
        val views = RemoteViews(context.packageName, R.layout.widget_voice_design)

        // 获取当前标签页状态
        val prefs = context.getSharedPreferences("voice_widget", Context.MODE_PRIVATE)
        // The tab is read in the same way as in the list path, with TAB_TODAY as the default.
        val currentTab = prefs.getString("current_tab", TAB_TODAY) ?: TAB_TODAY

        // 更新标签文本和显示
        try {
            val tabText = if (currentTab == TAB_TODAY) "今天" else "全部"
            views.setTextViewText(R.id.tab_text, tabText)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 更新计划列表
        val plans = PlanDataManager.getPlans(context, currentTab)
        
        // 调试日志
        Log.d("VoiceWidget", "updateWidget: currentTab=$currentTab, plans.size=${plans.size}")
        // This branch only logs. Example: with current_tab set to all, it reports whether
        // cached_plans_all exists in voice_widget and its length, and drawing is unchanged.
        if (plans.isEmpty()) {
            Log.w("VoiceWidget", "⚠️ 计划列表为空！检查缓存 key: cached_plans_$currentTab")
            val cachedJson = context.getSharedPreferences("voice_widget", Context.MODE_PRIVATE)
                .getString("cached_plans_$currentTab", null)
            Log.d("VoiceWidget", "缓存 JSON 是否存在: ${cachedJson != null}, length: ${cachedJson?.length ?: 0}")
        } else {
            // 打印前几条计划的详细信息
            plans.take(3).forEachIndexed { index, plan ->
                Log.d("VoiceWidget", "  Plan[$index]: ${plan.title} - ${plan.timeText}")
            }
        }
        
        // The slot text and visibility are set before the container visibility below, and both are
        // set on every draw so no state is left over from a previous draw.
        updatePlanList(context, views, plans)

        // 更新空态显示
        if (plans.isEmpty()) {
            Log.d("VoiceWidget", "显示空状态")
            // With no plans, the empty container is shown and the list container hidden; otherwise
            // the reverse.
            views.setViewVisibility(R.id.empty_state_container, View.VISIBLE)
            views.setViewVisibility(R.id.plan_list_container, View.GONE)
        } else {
            Log.d("VoiceWidget", "显示计划列表: ${plans.size} 条")
            views.setViewVisibility(R.id.empty_state_container, View.GONE)
            views.setViewVisibility(R.id.plan_list_container, View.VISIBLE)
        }

        // 设置点击事件（用 try-catch 包裹）
        try {
            // 背景点击 - 跳转到 App
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            if (launchIntent != null) {
                // Assigning flags replaces the launcher Intent's own flags with NEW_TASK and
                // CLEAR_TOP.
                launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                // Activity and broadcast PendingIntents are matched separately, so request code 0
                // here does not collide with the alarm's broadcast code 0.
                val launchPendingIntent = PendingIntent.getActivity(
                    context, 0, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widget_root_layout, launchPendingIntent)
            }

            // 切换标签的广播
            val switchIntent = Intent(context, VoiceWidgetProvider::class.java).apply {
                action = ACTION_SWITCH_TAB
                // This is the same opposite-tab toggle as in the list path, on the same request
                // codes 1 and 2.
                putExtra(EXTRA_TAB_TYPE, if (currentTab == TAB_TODAY) TAB_ALL else TAB_TODAY)
            }
            
            // 点击文字切换
            views.setOnClickPendingIntent(
                R.id.tab_text,
                PendingIntent.getBroadcast(
                    context, 1, switchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            // 点击箭头切换
            views.setOnClickPendingIntent(
                R.id.icon_arrow_switch,
                PendingIntent.getBroadcast(
                    context, 2, switchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            // 设置语音助手按钮点击事件 - 跳转到 App 并触发语音页面
            val voiceIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            if (voiceIntent != null) {
                voiceIntent.apply {
                    // 使用 ACTION_VIEW 并携带标识参数，通知 App 进入语音页面
                    action = Intent.ACTION_VIEW
                    putExtra("action", "voice_page")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                
                val voicePendingIntent = PendingIntent.getActivity(
                    context, 3, voiceIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.btn_voice, voicePendingIntent)
            }

            // 设置添加按钮点击事件 - 跳转到 App
            val addIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            if (addIntent != null) {
                // The add button opens the app with the unchanged launch Intent under its own
                // request code 4.
                val addPendingIntent = PendingIntent.getActivity(
                    context, 4, addIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.btn_add, addPendingIntent)
            }

            // 设置计划项的点击事件
            // Item 1
            if (plans.isNotEmpty()) {
                // Slot i uses request code 10+i for its checkbox and 20+i for its title. These
                // Intents differ only in extras, so with a shared code FLAG_UPDATE_CURRENT would
                // overwrite the plan id and every slot would send the last one. Example: two plans
                // bind codes 10, 11, 20 and 21 only.
                val complete1Intent = Intent(context, VoiceWidgetProvider::class.java).apply {
                    action = ACTION_COMPLETE_PLAN
                    putExtra(EXTRA_PLAN_ID, plans[0].id)
                }
                val complete1PendingIntent = PendingIntent.getBroadcast(
                    context, 10, complete1Intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // A checkbox tap broadcasts ACTION_COMPLETE_PLAN with this slot's plan id.
                views.setOnClickPendingIntent(R.id.plan_checkbox_1, complete1PendingIntent)
                
                val item1Intent = Intent(context, VoiceWidgetProvider::class.java).apply {
                    action = ACTION_ITEM_CLICK
                    putExtra(EXTRA_PLAN_ID, plans[0].id)
                }
                val item1PendingIntent = PendingIntent.getBroadcast(
                    context, 20, item1Intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // A title tap broadcasts ACTION_ITEM_CLICK, which opens the app on that plan.
                views.setOnClickPendingIntent(R.id.plan_title_1, item1PendingIntent)
            }
            
            // Item 2
            if (plans.size > 1) {
                // The second slot needs at least two plans and uses codes 11 and 21.
                val complete2Intent = Intent(context, VoiceWidgetProvider::class.java).apply {
                    action = ACTION_COMPLETE_PLAN
                    putExtra(EXTRA_PLAN_ID, plans[1].id)
                }
                val complete2PendingIntent = PendingIntent.getBroadcast(
                    context, 11, complete2Intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.plan_checkbox_2, complete2PendingIntent)
                
                val item2Intent = Intent(context, VoiceWidgetProvider::class.java).apply {
                    action = ACTION_ITEM_CLICK
                    putExtra(EXTRA_PLAN_ID, plans[1].id)
                }
                val item2PendingIntent = PendingIntent.getBroadcast(
                    context, 21, item2Intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.plan_title_2, item2PendingIntent)
            }
            
            // Item 3
            if (plans.size > 2) {
                // The third slot needs three plans and uses codes 12 and 22.
                val complete3Intent = Intent(context, VoiceWidgetProvider::class.java).apply {
                    action = ACTION_COMPLETE_PLAN
                    putExtra(EXTRA_PLAN_ID, plans[2].id)
                }
                val complete3PendingIntent = PendingIntent.getBroadcast(
                    context, 12, complete3Intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.plan_checkbox_3, complete3PendingIntent)
                
                val item3Intent = Intent(context, VoiceWidgetProvider::class.java).apply {
                    action = ACTION_ITEM_CLICK
                    putExtra(EXTRA_PLAN_ID, plans[2].id)
                }
                val item3PendingIntent = PendingIntent.getBroadcast(
                    context, 22, item3Intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.plan_title_3, item3PendingIntent)
            }
            
            // Item 4
            if (plans.size > 3) {
                // The fourth slot needs four plans and uses codes 13 and 23.
                val complete4Intent = Intent(context, VoiceWidgetProvider::class.java).apply {
                    action = ACTION_COMPLETE_PLAN
                    putExtra(EXTRA_PLAN_ID, plans[3].id)
                }
                val complete4PendingIntent = PendingIntent.getBroadcast(
                    context, 13, complete4Intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.plan_checkbox_4, complete4PendingIntent)
                
                val item4Intent = Intent(context, VoiceWidgetProvider::class.java).apply {
                    action = ACTION_ITEM_CLICK
                    putExtra(EXTRA_PLAN_ID, plans[3].id)
                }
                val item4PendingIntent = PendingIntent.getBroadcast(
                    context, 23, item4Intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.plan_title_4, item4PendingIntent)
            }
            
            // Item 5
            if (plans.size > 4) {
                // The fifth slot needs five plans and uses codes 14 and 24. The layout has no
                // sixth slot, so later plans get no handler.
                val complete5Intent = Intent(context, VoiceWidgetProvider::class.java).apply {
                    action = ACTION_COMPLETE_PLAN
                    putExtra(EXTRA_PLAN_ID, plans[4].id)
                }
                val complete5PendingIntent = PendingIntent.getBroadcast(
                    context, 14, complete5Intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.plan_checkbox_5, complete5PendingIntent)
                
                val item5Intent = Intent(context, VoiceWidgetProvider::class.java).apply {
                    action = ACTION_ITEM_CLICK
                    putExtra(EXTRA_PLAN_ID, plans[4].id)
                }
                val item5PendingIntent = PendingIntent.getBroadcast(
                    context, 24, item5Intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.plan_title_5, item5PendingIntent)
            }
        } catch (e: Exception) {
            // A failure here leaves the bindings made so far, and the views are still pushed.
            e.printStackTrace()
        }

        // updateAppWidget replaces the whole view for this ID, so slots not bound in this pass
        // carry no earlier click handlers.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * 更新标签按钮样式
     */
    private fun updateTabButtons(views: RemoteViews, currentTab: String?) {
        // The ARGB literals exceed Int range, so Kotlin types them as Long and toInt() wraps them
        // to the int setTextColor takes. A null tab equals neither constant, so both tabs get the
        // unselected color.
        views.setTextColor(R.id.tab_today,
            if (currentTab == TAB_TODAY) 0xFF6200EE.toInt() else 0xFF666666.toInt())

        views.setTextColor(R.id.tab_all,
            if (currentTab == TAB_ALL) 0xFF6200EE.toInt() else 0xFF666666.toInt())
    }

    /**
     * 更新计划列表（无数据时显示空状态）
     */
    private fun updatePlanList(
        context: Context,
        views: RemoteViews,
        plans: List<PlanDataManager.Plan>
    ) {
        // With no plans, slot 1 becomes a hint row with an add icon and empty time, and slots 2–5
        // are hidden. The early return skips the fill logic.
        if (plans.isEmpty()) {
            Log.d("VoiceWidget", "updatePlanList: 无数据，显示空状态")
            views.setTextViewText(R.id.plan_title_1, "点击打开应用添加待办")
            views.setTextViewText(R.id.plan_time_1, "")
            views.setImageViewResource(R.id.plan_checkbox_1, R.drawable.ic_add)
            // setInt calls the named view method through RemoteViews, here setVisibility, so
            // visibility can be set by item id.
            views.setInt(R.id.plan_item_1, "setVisibility", View.VISIBLE)
            views.setInt(R.id.plan_item_2, "setVisibility", View.GONE)
            views.setInt(R.id.plan_item_3, "setVisibility", View.GONE)
            views.setInt(R.id.plan_item_4, "setVisibility", View.GONE)
            views.setInt(R.id.plan_item_5, "setVisibility", View.GONE)
            return
        }

        val maxDisplayCount = 5
        // At most five plans are shown. Example: with seven plans only indices 0–4 are drawn; with
        // three, slots 4 and 5 are set GONE.
        val displayPlans = plans.take(maxDisplayCount)

        // Item 1
        if (displayPlans.size > 0) {
            val plan = displayPlans[0]
            Log.d("VoiceWidget", "设置 Item 1: ${plan.title}")
            views.setTextViewText(R.id.plan_title_1, plan.title)
            views.setTextViewText(R.id.plan_time_1, plan.timeText)
            // The time color is picked from two hex strings by isOverdue, and parseColor turns the
            // string into an int.
            views.setTextColor(R.id.plan_time_1, android.graphics.Color.parseColor(
                if (plan.isOverdue) "#DD4425" else "#60646C"
            ))
            // The checkbox icon follows isCompleted, and it is redrawn on every pass.
            views.setImageViewResource(
                R.id.plan_checkbox_1,
                if (plan.isCompleted) R.drawable.ic_checkbox_checked_widget
                else R.drawable.ic_checkbox_unchecked_widget
            )
            views.setInt(R.id.plan_item_1, "setVisibility", View.VISIBLE)
            Log.d("VoiceWidget", "Item 1 设置为 VISIBLE")
        } else {
            views.setInt(R.id.plan_item_1, "setVisibility", View.GONE)
        }

        // Item 2
        if (displayPlans.size > 1) {
            // Slot 2 is filled only when at least two plans remain after the cap.
            val plan = displayPlans[1]
            views.setTextViewText(R.id.plan_title_2, plan.title)
            views.setTextViewText(R.id.plan_time_2, plan.timeText)
            views.setTextColor(R.id.plan_time_2, android.graphics.Color.parseColor(
                if (plan.isOverdue) "#DD4425" else "#60646C"
            ))
            views.setImageViewResource(
                R.id.plan_checkbox_2,
                if (plan.isCompleted) R.drawable.ic_checkbox_checked_widget
                else R.drawable.ic_checkbox_unchecked_widget
            )
            views.setInt(R.id.plan_item_2, "setVisibility", View.VISIBLE)
        } else {
            // Slots without a plan are set GONE rather than cleared, so their old text stays in
            // the view but is hidden.
            views.setInt(R.id.plan_item_2, "setVisibility", View.GONE)
        }

        // Item 3
        if (displayPlans.size > 2) {
            // Slot 3 needs three plans.
            val plan = displayPlans[2]
            views.setTextViewText(R.id.plan_title_3, plan.title)
            views.setTextViewText(R.id.plan_time_3, plan.timeText)
            views.setTextColor(R.id.plan_time_3, android.graphics.Color.parseColor(
                if (plan.isOverdue) "#DD4425" else "#60646C"
            ))
            views.setImageViewResource(
                R.id.plan_checkbox_3,
                if (plan.isCompleted) R.drawable.ic_checkbox_checked_widget
                else R.drawable.ic_checkbox_unchecked_widget
            )
            views.setInt(R.id.plan_item_3, "setVisibility", View.VISIBLE)
        } else {
            views.setInt(R.id.plan_item_3, "setVisibility", View.GONE)
        }

        // Item 4
        if (displayPlans.size > 3) {
            // Slot 4 needs four plans.
            val plan = displayPlans[3]
            views.setTextViewText(R.id.plan_title_4, plan.title)
            views.setTextViewText(R.id.plan_time_4, plan.timeText)
            views.setTextColor(R.id.plan_time_4, android.graphics.Color.parseColor(
                if (plan.isOverdue) "#DD4425" else "#60646C"
            ))
            views.setImageViewResource(
                R.id.plan_checkbox_4,
                if (plan.isCompleted) R.drawable.ic_checkbox_checked_widget
                else R.drawable.ic_checkbox_unchecked_widget
            )
            views.setInt(R.id.plan_item_4, "setVisibility", View.VISIBLE)
        } else {
            views.setInt(R.id.plan_item_4, "setVisibility", View.GONE)
        }

        // Item 5
        if (displayPlans.size > 4) {
            // Slot 5 needs all five of the capped plans.
            val plan = displayPlans[4]
            views.setTextViewText(R.id.plan_title_5, plan.title)
            views.setTextViewText(R.id.plan_time_5, plan.timeText)
            views.setTextColor(R.id.plan_time_5, android.graphics.Color.parseColor(
                if (plan.isOverdue) "#DD4425" else "#60646C"
            ))
            views.setImageViewResource(
                R.id.plan_checkbox_5,
                if (plan.isCompleted) R.drawable.ic_checkbox_checked_widget
                else R.drawable.ic_checkbox_unchecked_widget
            )
            views.setInt(R.id.plan_item_5, "setVisibility", View.VISIBLE)
        } else {
            views.setInt(R.id.plan_item_5, "setVisibility", View.GONE)
        }
    }

    /**
     * 设置点击监听器
     */
    private fun setupClickListeners(
        context: Context,
        views: RemoteViews,
        appWidgetId: Int
    ) {
        // 背景点击 - 跳转到 App
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.apply {
                // setting flags replaces any flags on the launcher Intent.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

        launchIntent?.let { intent ->
            val pendingIntent = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root_layout, pendingIntent)
        }

        // 标签点击 - 切换到"今天"
        val todayIntent = Intent(context, VoiceWidgetProvider::class.java).apply {
            // Here each tab has its own button with a fixed target, rather than one toggle. This
            // Intent shares action, component and request code 1 with the toggle Intents
            // elsewhere, so binding it rewrites, through FLAG_UPDATE_CURRENT, the extra that any
            // view holding code 1 sends.
            action = ACTION_SWITCH_TAB
            putExtra(EXTRA_TAB_TYPE, TAB_TODAY)
        }
        val todayPendingIntent = PendingIntent.getBroadcast(
            context, 1, todayIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.tab_today, todayPendingIntent)

        // 标签点击 - 切换到"全部"
        val allIntent = Intent(context, VoiceWidgetProvider::class.java).apply {
            // The same sharing applies to request code 2 and the arrow toggle.
            action = ACTION_SWITCH_TAB
            putExtra(EXTRA_TAB_TYPE, TAB_ALL)
        }
        val allPendingIntent = PendingIntent.getBroadcast(
            context, 2, allIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.tab_all, allPendingIntent)

        // 语音按钮 - 打开应用并启动语音助手
        val voiceIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            // This voice Intent keeps the launcher action, and setFlags replaces its flags; the
            // different action keeps it apart from the ACTION_VIEW voice Intents on code 3.
            putExtra("action", "voice_page")
            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        voiceIntent?.let { intent ->
            val pendingIntent = PendingIntent.getActivity(
                context, 3, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.btn_voice, pendingIntent)
        }

        // 添加按钮 - 打开应用
        val addIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)

        addIntent?.let { intent ->
            val pendingIntent = PendingIntent.getActivity(
                context, 4, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.btn_add, pendingIntent)
        }

        // 为前 3 个计划项设置点击事件（读取缓存数据）
        val currentTab = context.getSharedPreferences("voice_widget", Context.MODE_PRIVATE)
            .getString("current_tab", TAB_TODAY) ?: TAB_TODAY
        // Plans are read again here, and only the first three get checkbox and title handlers, on
        // codes 10–12 and 20–22 as in the five-slot path.
        val plans = PlanDataManager.getPlans(context, currentTab)

        // Code 10 and code 20 match the five-slot path's Intents exactly, so both paths share
        // these PendingIntents and the last binding decides which plan id they carry.
        if (plans.isNotEmpty()) {
            val complete1Intent = Intent(context, VoiceWidgetProvider::class.java).apply {
                action = ACTION_COMPLETE_PLAN
                putExtra(EXTRA_PLAN_ID, plans[0].id)
            }
            views.setOnClickPendingIntent(
                R.id.plan_checkbox_1,
                PendingIntent.getBroadcast(
                    context, 10, complete1Intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            val item1Intent = Intent(context, VoiceWidgetProvider::class.java).apply {
                action = ACTION_ITEM_CLICK
                putExtra(EXTRA_PLAN_ID, plans[0].id)
            }
            views.setOnClickPendingIntent(
                R.id.plan_title_1,
                PendingIntent.getBroadcast(
                    context, 20, item1Intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }

        // The second item gets codes 11 and 21.
        if (plans.size > 1) {
            val complete2Intent = Intent(context, VoiceWidgetProvider::class.java).apply {
                action = ACTION_COMPLETE_PLAN
                putExtra(EXTRA_PLAN_ID, plans[1].id)
            }
            views.setOnClickPendingIntent(
                R.id.plan_checkbox_2,
                PendingIntent.getBroadcast(
                    context, 11, complete2Intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            val item2Intent = Intent(context, VoiceWidgetProvider::class.java).apply {
                action = ACTION_ITEM_CLICK
                putExtra(EXTRA_PLAN_ID, plans[1].id)
            }
            views.setOnClickPendingIntent(
                R.id.plan_title_2,
                PendingIntent.getBroadcast(
                    context, 21, item2Intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }

        // The third item gets codes 12 and 22; later items get no handler from this method.
        if (plans.size > 2) {
            val complete3Intent = Intent(context, VoiceWidgetProvider::class.java).apply {
                action = ACTION_COMPLETE_PLAN
                putExtra(EXTRA_PLAN_ID, plans[2].id)
            }
            views.setOnClickPendingIntent(
                R.id.plan_checkbox_3,
                PendingIntent.getBroadcast(
                    context, 12, complete3Intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            val item3Intent = Intent(context, VoiceWidgetProvider::class.java).apply {
                action = ACTION_ITEM_CLICK
                putExtra(EXTRA_PLAN_ID, plans[2].id)
            }
            views.setOnClickPendingIntent(
                R.id.plan_title_3,
                PendingIntent.getBroadcast(
                    context, 22, item3Intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }
    }

    /**
     * 处理完成待办
     */
    private fun handleCompletePlan(context: Context, planId: String) {
        // The plan id comes unchecked from the broadcast extra.
        Log.d(TAG, "开始完成待办: planId=$planId")

        // The widget is redrawn only when PlanDataManager invokes this lambda; nothing here
        // redraws if it never does.
        PlanDataManager.completePlan(context, planId) {
            // 完成成功后，刷新 Widget 显示
            Log.d(TAG, "✅ 待办完成成功，刷新 Widget")
            refreshWidget(context)
        }
    }

    /**
     * 处理标签切换 - 先显示缓存，再后台获取最新数据
     */
    private fun handleSwitchTab(context: Context, tabType: String) {
        // The tab string is stored as given, with no check against TAB_TODAY or TAB_ALL.
        Log.d(TAG, "切换标签到: $tabType")

        // 1. 先更新标签状态
        val prefs = context.getSharedPreferences("voice_widget", Context.MODE_PRIVATE)
        // apply() updates the in-memory preferences at once, so the refreshWidget call right after
        // already reads the new tab while the disk write finishes later.
        prefs.edit().putString("current_tab", tabType).apply()

        // 2. 立即刷新 Widget（显示缓存数据）
        refreshWidget(context)
        // At this point the widget shows the new tab from whatever data is already held.
        Log.d(TAG, "✅ 标签已切换到: $tabType（显示缓存数据）")

        // 3. 后台异步获取最新数据
        PlanDataManager.fetchPlans(context, tabType) {
            // 获取到新数据后再次刷新
            Log.d(TAG, "✅ 标签 $tabType 最新数据获取成功，刷新 Widget")
            // The second redraw runs only through the callback, so the widget shows the fresh data
            // only once PlanDataManager invokes it.
            refreshWidget(context)
        }

        Log.d(TAG, "正在后台获取 $tabType 最新数据...")
    }

    /**
     * 处理计划项点击
     */
    private fun handleItemClick(context: Context, planId: String) {
        // 点击计划项，跳转到对应的待办详情
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            // The app receives view_plan_detail and the plan id as plain extras.
            putExtra("action", "view_plan_detail")
            putExtra("plan_id", planId)
            // Starting an activity from a receiver Context needs NEW_TASK; CLEAR_TOP is added as
            // well, and the assignment replaces the launcher flags.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // With no launch Intent the click does nothing.
        intent?.let { context.startActivity(it) }
    }

    /**
     * 刷新所有 Widget（使用 ListView 模式）
     */
    fun refreshWidget(context: Context) {
        // refreshWidget queries all placed IDs itself, so callers need no ID list; zero instances
        // means no work.
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, VoiceWidgetProvider::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

        for (appWidgetId in appWidgetIds) {
            // updateWidget already asks the list to reload its data; the call below repeats that
            // for the same list id.
            updateWidget(context, appWidgetManager, appWidgetId)
            // 通知列表视图刷新
            try {
                // Any failure here is swallowed so the loop still reaches the remaining IDs.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.plan_list_view)
            } catch (e: Exception) {
                // 忽略通知失败
            }
        }
    }
}
