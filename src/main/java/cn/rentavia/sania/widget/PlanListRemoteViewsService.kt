/*
 * Supplies the rows of a home-screen widget's plan list. The service gives each bound adapter its
 * own factory. Whenever the host calls onDataSetChanged, the factory reloads its plan list for the
 * tab saved in the widget's shared preferences, and getViewAt turns each plan into one row. Rows
 * carry only fill-in intents. The platform merges these into the collection's pending-intent
 * template, so the extras just name the plan and the action.
 */
package cn.rentavia.sania.widget

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import cn.rentavia.sania.VoiceWidgetProvider
import cn.rentavia.sania.data.PlanDataManager

/**
 * Widget ListView 的数据源：按当前标签读取缓存计划（不请求网络），每条计划一行。
 * 点击勾选框填入 action_type=complete，点击整行填入 action_type=view，由 VoiceWidgetProvider 处理。
 */
class PlanListRemoteViewsService : RemoteViewsService() {

    /**
     * The application context lets the factory outlive this service instance without holding a
     * reference to it.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = PlanListFactory(applicationContext)

    private class PlanListFactory(private val context: Context) : RemoteViewsFactory {

        // Replaced as a whole on each reload, so getCount, getViewAt and getItemId all read the
        // same snapshot.
        private var plans: List<PlanDataManager.Plan> = emptyList()

        override fun onCreate() {}

        override fun onDataSetChanged() {
            // getString is typed nullable in Kotlin even when given a default, so the elvis
            // repeats TAB_TODAY.
            val currentTab = context.getSharedPreferences("voice_widget", Context.MODE_PRIVATE)
                .getString("current_tab", VoiceWidgetProvider.TAB_TODAY) ?: VoiceWidgetProvider.TAB_TODAY
            plans = PlanDataManager.getPlans(context, currentTab)
        }

        override fun onDestroy() {
            // Drops the snapshot so a destroyed factory holds no plan data.
            plans = emptyList()
        }

        override fun getCount(): Int = plans.size

        override fun getViewAt(position: Int): RemoteViews {
            val plan = plans[position]
            val views = RemoteViews(context.packageName, R.layout.widget_plan_list_item)
            views.setTextViewText(R.id.row_title, plan.title)
            views.setTextViewText(R.id.row_time, plan.timeText)
            // Overdue plans get one fixed time colour, all others a second one.
            views.setTextColor(R.id.row_time, Color.parseColor(if (plan.isOverdue) "#DD4425" else "#60646C"))
            views.setImageViewResource(
                R.id.row_checkbox,
                if (plan.isCompleted) R.drawable.ic_checkbox_checked_widget else R.drawable.ic_checkbox_unchecked_widget
            )
            // The checkbox has its own fill-in, so tapping it sends complete rather than the row's
            // view.
            views.setOnClickFillInIntent(R.id.row_checkbox, fillIn(plan.id, "complete"))
            views.setOnClickFillInIntent(R.id.row_root, fillIn(plan.id, "view"))
            return views
        }

        private fun fillIn(planId: String, actionType: String): Intent =
            Intent().putExtra(VoiceWidgetProvider.EXTRA_PLAN_ID, planId).putExtra("action_type", actionType)

        // Returning null makes the platform show its default loading row.
        override fun getLoadingView(): RemoteViews? = null

        override fun getViewTypeCount(): Int = 1

        // The plan id's hash gives the same plan the same item id across reloads, which
        // hasStableIds promises.
        override fun getItemId(position: Int): Long = plans[position].id.hashCode().toLong()

        override fun hasStableIds(): Boolean = true
    }
}
