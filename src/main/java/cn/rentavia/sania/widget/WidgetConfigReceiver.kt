/*
 * Handles broadcasts that either store widget connection settings and start plan fetches, or
 * deliver a ready JSON list of plans to cache. Both paths end by asking VoiceWidgetProvider to
 * redraw. The config path saves the token and base URL through PlanDataManager, then fetches
 * "today" plans with a callback that refreshes the widgets, and "all" plans without one. The data
 * path parses the JSON with Gson, writes it to the "voice_widget" preferences under a key built
 * from the type, reads it back through PlanDataManager.getPlans as a check, then refreshes. Any
 * other action is only logged.
 */
package cn.rentavia.sania.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import cn.rentavia.sania.VoiceWidgetProvider
import cn.rentavia.sania.data.PlanDataManager

/**
 * Widget 配置和数据更新接收器
 */
class WidgetConfigReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "WidgetDataReceiver"
        const val ACTION_UPDATE_CONFIG = "cn.rentavia.sania.UPDATE_WIDGET_CONFIG"
        const val ACTION_UPDATE_DATA = "cn.rentavia.sania.UPDATE_WIDGET_DATA"
        /**
         * These extra keys are read only by the data action; the config action reads the literal
         * keys "token" and "apiBaseUrl".
         */
        const val EXTRA_TYPE = "type"
        const val EXTRA_PLANS_JSON = "plansJson"
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "onReceive 被调用，action: ${intent.action}")
        when (intent.action) {
            ACTION_UPDATE_CONFIG -> {
                // 更新 Token 和 API 地址
                val token = intent.getStringExtra("token") ?: ""
                val apiBaseUrl = intent.getStringExtra("apiBaseUrl") ?: ""
                
                Log.d(TAG, "收到配置更新请求:")
                // The token value is masked in the log, and only whether it is empty is shown.
                Log.d(TAG, "  token: ${if (token.isEmpty()) "空" else "***"}")
                Log.d(TAG, "  apiBaseUrl: $apiBaseUrl")
                
                // Both values must be non-empty; otherwise nothing is saved or fetched, and only a
                // warning is logged.
                if (token.isNotEmpty() && apiBaseUrl.isNotEmpty()) {
                    try {
                        // 保存配置
                        PlanDataManager.saveToken(context, token)
                        PlanDataManager.saveApiBaseUrl(context, apiBaseUrl)
                        // Only the "today" fetch is given a callback, so the widget refresh is
                        // tied to that request; the "all" fetch has no completion step here.
                        Log.d(TAG, "✅ 配置已保存，开始获取数据")
                        
                        // 获取今日数据，成功后刷新 Widget
                        PlanDataManager.fetchPlans(context, "today") {
                            Log.d(TAG, "✅ 今日待办获取成功，刷新 Widget")
                            refreshWidget(context)
                        }
                        
                        // 获取全部待办
                        PlanDataManager.fetchPlans(context, "all")
                        
                    } catch (e: Exception) {
                        // Exceptions thrown while saving or starting the fetches end here and are
                        // only logged.
                        Log.e(TAG, "❌ 配置保存失败", e)
                    }
                } else {
                    Log.w(TAG, "⚠️ token 或 apiBaseUrl 为空")
                }
            }
            ACTION_UPDATE_DATA -> {
                // 接收数据并缓存
                val plansJson = intent.getStringExtra(EXTRA_PLANS_JSON) ?: ""
                // A missing type falls back to "today", so the cache key becomes
                // "cached_plans_today".
                val type = intent.getStringExtra(EXTRA_TYPE) ?: "today"
                
                Log.d(TAG, "收到数据更新请求:")
                Log.d(TAG, "  type: $type")
                Log.d(TAG, "  plansJson length: ${plansJson.length}")
                Log.d(TAG, "  plansJson preview: ${plansJson.take(200)}")
                
                // An empty or absent payload causes no cache write and no refresh.
                if (plansJson.isNotEmpty()) {
                    try {
                        val gson = com.google.gson.Gson()
                        // The anonymous TypeToken subclass keeps the generic List<Plan> type at
                        // runtime, so Gson builds Plan objects rather than maps.
                        val listType = object : com.google.gson.reflect.TypeToken<List<PlanDataManager.Plan>>() {}.type
                        val plans: List<PlanDataManager.Plan> = gson.fromJson(plansJson, listType)
                        
                        Log.d(TAG, "✅ JSON 解析成功: ${plans.size} 条数据")
                        plans.take(3).forEachIndexed { index, plan ->
                            Log.d(TAG, "  Plan[$index]: id=${plan.id}, title=${plan.title}, timeText=${plan.timeText}")
                        }
                        
                        // 缓存到本地
                        savePlansToCache(context, type, plans)
                        
                        // 验证保存
                        val verifyPlans = PlanDataManager.getPlans(context, type)
                        // The read-back count is only logged, and a mismatch does not stop the
                        // refresh.
                        Log.d(TAG, "✅ 数据已保存并验证: 保存了 ${plans.size} 条，读取了 ${verifyPlans.size} 条")
                        
                        // 刷新 Widget
                        refreshWidget(context)
                    } catch (e: Exception) {
                        // A parse failure skips both caching and refresh, so the previously cached
                        // list stays in place.
                        Log.e(TAG, "❌ 解析数据失败: ${e.message}", e)
                        e.printStackTrace()
                    }
                } else {
                    Log.w(TAG, "⚠️ 数据为空")
                }
            }
            else -> {
                Log.d(TAG, "收到其他 action: ${intent.action}")
            }
        }
    }

    /**
     * 保存 Plans 到缓存
     */
    private fun savePlansToCache(context: Context, type: String, plans: List<PlanDataManager.Plan>) {
        // Each type gets its own key, for example type "all" is stored under "cached_plans_all".
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        val prefs = context.getSharedPreferences("voice_widget", Context.MODE_PRIVATE)
        val gson = com.google.gson.Gson()
        val json = gson.toJson(plans)
        val key = "cached_plans_$type"
        Log.d(TAG, "保存数据到缓存: key=$key, plans.size=${plans.size}")
        prefs.edit().putString(key, json).apply()
        Log.d(TAG, "✅ 缓存保存完成，key=$key")
    }

    /**
     * 刷新 Widget
     */
    private fun refreshWidget(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // This collects the ids of every placed instance of the provider and sends an explicit
        // ACTION_APPWIDGET_UPDATE carrying them. If no widget is placed, the array is empty.
        val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, VoiceWidgetProvider::class.java))
        
        val intent = Intent(context, VoiceWidgetProvider::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
        }
        context.sendBroadcast(intent)
        Log.d(TAG, "✅ Widget 刷新请求已发送")
    }
}
