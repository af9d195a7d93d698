/*
 * Builds a debug screen entirely in code that stores a token and API base URL through
 * PlanDataManager and shows that stored state. It also fetches plans for the "today" key,
 * broadcasts cached or mock plans as JSON to WidgetConfigReceiver, and asks the placed
 * VoiceWidgetProvider instances to update. Every action writes its outcome into one shared status
 * TextView, and most outcomes append a fresh getConfigInfo snapshot. onCreate must create the
 * views before loadCurrentConfig runs or any button can fire, because all handlers read the
 * lateinit fields.
 */
package cn.rentavia.sania.debug

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import cn.rentavia.sania.VoiceWidgetProvider
import cn.rentavia.sania.data.PlanDataManager
import cn.rentavia.sania.widget.WidgetConfigReceiver
import com.google.gson.Gson

/**
 * 本地测试 Activity - 用于测试 Widget 功能
 * 
 * 新架构说明：
 * Widget 不再直接请求 API，而是由 App 通过 Broadcast 推送数据。
 * 
 * 使用方法：
 * 1. 输入真实的 token 和 API Base URL
 * 2. 点击「测试 API 获取计划」直接调用 API
 * 3. 点击「推送数据到 Widget」模拟 App 推送数据
 * 4. 点击「刷新 Widget」查看效果
 */
class TestActivity : Activity() {

    /**
     * Filled from stored config by loadCurrentConfig, read by syncConfig and emptied by
     * clearConfig.
     */
    private lateinit var tokenInput: EditText
    /**
     * Starts with a preset URL, so it is only empty if the user deletes the text.
     */
    private lateinit var baseUrlInput: EditText
    /**
     * Single status area; each handler replaces its whole text instead of appending to it.
     */
    private lateinit var infoText: TextView

    /**
     * The view tree is built here without a layout resource. The order of the addView calls is the
     * on-screen order from top to bottom.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 创建简单的 UI
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 40, 40, 40)
        }

        // 标题
        val title = TextView(this).apply {
            text = "Widget 本地调试工具"
            textSize = 24f
            setPadding(0, 0, 0, 40)
        }
        layout.addView(title)

        // 当前状态显示
        infoText = TextView(this).apply {
            // Shows what PlanDataManager already holds when the screen opens, before any button is
            // pressed.
            text = getConfigInfo()
            textSize = 14f
            setPadding(20, 20, 20, 20)
            setBackgroundColor(0xFFF5F5F5.toInt())
        }
        layout.addView(infoText)

        // Token 输入
        val spacer1 = TextView(this).apply { text = ""; setPadding(0, 30, 0, 30) }
        layout.addView(spacer1)

        val tokenLabel = TextView(this).apply {
            text = "Token:"
            textSize = 16f
        }
        layout.addView(tokenLabel)

        tokenInput = EditText(this).apply {
            hint = "输入测试 token"
            isSingleLine = true
            setPadding(20, 20, 20, 20)
        }
        layout.addView(tokenInput)

        // API Base URL 输入
        val spacer2 = TextView(this).apply { text = ""; setPadding(0, 20, 0, 0) }
        layout.addView(spacer2)

        val urlLabel = TextView(this).apply {
            text = "API Base URL:"
            textSize = 16f
        }
        layout.addView(urlLabel)

        baseUrlInput = EditText(this).apply {
            hint = "https://backend.example"
            isSingleLine = true
            setPadding(20, 20, 20, 20)
            // Because of this preset, syncConfig's empty-URL check only fails after the user
            // clears the field.
            setText("https://backend.example")
        }
        layout.addView(baseUrlInput)

        // 按钮
        val spacer3 = TextView(this).apply { text = ""; setPadding(0, 30, 0, 0) }
        layout.addView(spacer3)

        val btnSync = Button(this).apply {
            text = "1. 同步配置到 Widget"
            textSize = 16f
            setOnClickListener { syncConfig() }
        }
        layout.addView(btnSync)

        val spacer4 = TextView(this).apply { text = ""; setPadding(0, 20, 0, 0) }
        layout.addView(spacer4)

        val btnRefresh = Button(this).apply {
            text = "2. 刷新 Widget"
            textSize = 16f
            setOnClickListener { refreshWidget() }
        }
        layout.addView(btnRefresh)

        val spacer5 = TextView(this).apply { text = ""; setPadding(0, 20, 0, 0) }
        layout.addView(spacer5)

        val btnTestApi = Button(this).apply {
            text = "3. 测试 API 获取计划"
            textSize = 16f
            setOnClickListener { testFetchPlans() }
        }
        layout.addView(btnTestApi)

        val spacer6 = TextView(this).apply { text = ""; setPadding(0, 20, 0, 0) }
        layout.addView(spacer6)

        val btnPushData = Button(this).apply {
            text = "4. 推送数据到 Widget（模拟 App）"
            textSize = 16f
            setOnClickListener { pushDataToWidget() }
        }
        layout.addView(btnPushData)

        val spacer7 = TextView(this).apply { text = ""; setPadding(0, 20, 0, 0) }
        layout.addView(spacer7)

        val btnMock = Button(this).apply {
            text = "5. 推送模拟数据（测试用）"
            textSize = 16f
            setOnClickListener { pushMockDataToWidget() }
        }
        layout.addView(btnMock)

        val spacer8 = TextView(this).apply { text = ""; setPadding(0, 20, 0, 0) }
        layout.addView(spacer8)

        val btnClear = Button(this).apply {
            text = "6. 清空配置"
            textSize = 16f
            setOnClickListener { clearConfig() }
        }
        layout.addView(btnClear)

        // 说明文字
        val spacer9 = TextView(this).apply { text = ""; setPadding(0, 30, 0, 0) }
        layout.addView(spacer9)

        val usage = TextView(this).apply {
            text = """
使用说明（新架构）：
1. 输入真实的 token 和 API Base URL（可选）
2. 点击「测试 API 获取计划」获取数据（可选）
3. 点击「推送数据到 Widget」模拟 App 推送数据
4. 或点击「推送模拟数据」快速测试 Widget 显示
5. 返回桌面添加 Widget
6. 点击「刷新 Widget」查看效果

注意：新架构下 Widget 不直接请求 API，
数据由 App 通过 Broadcast 推送。
            """.trimIndent()
            textSize = 12f
            setTextColor(0xFF666666.toInt())
            setPadding(0, 20, 0, 20)
        }
        layout.addView(usage)

        // ScrollView accepts a single child, so the whole column goes in as one view.
        // loadCurrentConfig is called next because it writes into the input fields created above.
        setContentView(ScrollView(this).apply { addView(layout) })

        // 加载当前配置
        loadCurrentConfig()
    }

    /**
     * Values are not trimmed, so a token made only of spaces passes the checks. If either field is
     * empty it returns before saving anything, so a half-valid form never updates the stored
     * config.
     */
    private fun syncConfig() {
        val token = tokenInput.text.toString()
        val baseUrl = baseUrlInput.text.toString()

        if (token.isEmpty()) {
            infoText.text = "❌ 请输入 Token"
            return
        }

        if (baseUrl.isEmpty()) {
            infoText.text = "❌ 请输入 API Base URL"
            return
        }

        // 保存到 PlanDataManager（新架构）
        PlanDataManager.saveToken(this, token)
        PlanDataManager.saveApiBaseUrl(this, baseUrl)

        infoText.text = "✅ 配置已同步\n\n${getConfigInfo()}"
    }

    /**
     * Does nothing visible to the widget when none is placed. Any exception is reported in the
     * status text instead of being thrown.
     */
    private fun refreshWidget() {
        try {
            // 发送 Widget 更新广播
            val appWidgetManager = AppWidgetManager.getInstance(this)
            val componentName = ComponentName(this, VoiceWidgetProvider::class.java)
            // Holds one id per widget instance of this provider on the home screen. An empty array
            // means no instance is placed, so no broadcast is sent.
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

            if (appWidgetIds.isEmpty()) {
                infoText.text = "⚠️ 未检测到 Widget，请先在桌面添加"
                return
            }

            // Explicit intent aimed straight at the provider; the standard update action plus the
            // id array routes it to the provider's per-widget update handling.
            val intent = Intent(this, VoiceWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
            }
            sendBroadcast(intent)

            infoText.text = "✅ Widget 已刷新（共 ${appWidgetIds.size} 个）"
        } catch (e: Exception) {
            infoText.text = "❌ 刷新失败: ${e.message}"
        }
    }

    /**
     * Runs the request off the main thread so the sleep and the network work do not block the UI.
     */
    private fun testFetchPlans() {
        infoText.text = "⏳ 正在获取计划列表..."
        
        val ctx = this

        // 直接调用 PlanDataManager.fetchPlans（新架构）
        Thread {
            // Only exceptions thrown synchronously by fetchPlans, sleep or getPlans reach the
            // catch below.
            try {
                // fetchPlans 为异步请求，结果写入缓存
                PlanDataManager.fetchPlans(ctx, "today")
                
                // 等待一小段时间让异步请求完成
                Thread.sleep(1500)
                
                // 从缓存读取结果
                val plans = PlanDataManager.getPlans(ctx, "today")
                
                // Views may only be changed on the main thread, so both outcomes are posted back
                // with runOnUiThread. An empty list covers a failed request, one not finished
                // within the 1500 ms wait, and a day with no plans alike.
                runOnUiThread {
                    if (plans.isEmpty()) {
                        infoText.text = "⚠️ 未获取到计划（可能 token 无效或网络错误）\n\n${getConfigInfo()}"
                    } else {
                        // One bullet per plan; two plans give "• A (10:00)\n• B (14:00)" when the
                        // titles are A and B.
                        val plansInfo = plans.joinToString("\n") { 
                            "• ${it.title} (${it.timeText})" 
                        }
                        infoText.text = "✅ 获取到 ${plans.size} 条计划：\n\n$plansInfo\n\n${getConfigInfo()}"
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    infoText.text = "❌ 获取失败: ${e.message}\n\n${getConfigInfo()}"
                }
            }
        }.start()
    }

    /**
     * 推送数据到 Widget（模拟 App 推送）
     */
    private fun pushDataToWidget() {
        // 获取缓存的数据
        val plans = PlanDataManager.getPlans(this, "today")
        
        // Reads only the local cache and makes no network call, so plans must have been fetched
        // before.
        if (plans.isEmpty()) {
            infoText.text = "⚠️ 缓存中没有数据，请先点击「测试 API 获取计划」\n\n${getConfigInfo()}"
            return
        }

        try {
            val gson = Gson()
            // The list travels as a single JSON string extra, so the receiver must parse the same
            // Plan shape.
            val plansJson = gson.toJson(plans)

            // 发送广播推送数据到 Widget
            val intent = Intent(WidgetConfigReceiver.ACTION_UPDATE_DATA).apply {
                // Limits delivery to receivers inside this app's own package.
                setPackage(packageName)
                putExtra(WidgetConfigReceiver.EXTRA_PLANS_JSON, plansJson)
                // "today" matches the key passed to fetchPlans and getPlans above.
                putExtra(WidgetConfigReceiver.EXTRA_TYPE, "today")
            }
            sendBroadcast(intent)

            infoText.text = "✅ 已推送 ${plans.size} 条数据到 Widget\n\n${getConfigInfo()}"
        } catch (e: Exception) {
            infoText.text = "❌ 推送失败: ${e.message}\n\n${getConfigInfo()}"
        }
    }

    /**
     * Needs neither a token nor a cache, so it can exercise widget rendering with no network. The
     * three plans are stamped now, one hour later and two hours later, and none is marked
     * completed or overdue.
     */
    private fun pushMockDataToWidget() {
        try {
            // 生成模拟数据
            val mockPlans = listOf(
                PlanDataManager.Plan(
                    id = "mock_1",
                    title = "测试待办事项 1",
                    timeText = "今天 10:00",
                    isCompleted = false,
                    isOverdue = false,
                    timestamp = System.currentTimeMillis()
                ),
                PlanDataManager.Plan(
                    id = "mock_2",
                    title = "测试待办事项 2",
                    timeText = "今天 14:00",
                    isCompleted = false,
                    isOverdue = false,
                    timestamp = System.currentTimeMillis() + 3600000
                ),
                PlanDataManager.Plan(
                    id = "mock_3",
                    title = "测试待办事项 3",
                    timeText = "今天 18:00",
                    isCompleted = false,
                    isOverdue = false,
                    timestamp = System.currentTimeMillis() + 7200000
                )
            )

            val gson = Gson()
            val plansJson = gson.toJson(mockPlans)

            // 发送广播
            val intent = Intent(WidgetConfigReceiver.ACTION_UPDATE_DATA).apply {
                setPackage(packageName)
                putExtra(WidgetConfigReceiver.EXTRA_PLANS_JSON, plansJson)
                putExtra(WidgetConfigReceiver.EXTRA_TYPE, "today")
            }
            sendBroadcast(intent)

            infoText.text = "✅ 已推送 ${mockPlans.size} 条模拟数据到 Widget\n\n${getConfigInfo()}"
        } catch (e: Exception) {
            infoText.text = "❌ 推送失败: ${e.message}\n\n${getConfigInfo()}"
        }
    }

    /**
     * Stores empty strings instead of removing the keys. getConfigInfo then reports the token as
     * unset and shows a blank API line. Cached plans are left in place, so their count does not
     * change.
     */
    private fun clearConfig() {
        PlanDataManager.saveToken(this, "")
        PlanDataManager.saveApiBaseUrl(this, "")
        tokenInput.setText("")
        // Only the field is reset. The stored URL stays empty until syncConfig runs again.
        baseUrlInput.setText("https://backend.example")
        infoText.text = "✅ 配置已清空\n\n${getConfigInfo()}"
    }

    /**
     * An empty stored value leaves the field unchanged, so after clearConfig the URL field keeps
     * its preset.
     */
    private fun loadCurrentConfig() {
        val token = PlanDataManager.getToken(this)
        val baseUrl = PlanDataManager.getApiBaseUrl(this)

        if (!token.isNullOrEmpty()) {
            tokenInput.setText(token)
        }

        if (baseUrl.isNotEmpty()) {
            baseUrlInput.setText(baseUrl)
        }
    }

    /**
     * Reads storage fresh on every call, so the snapshot reflects the latest save. A set token
     * shows only its first 10 characters followed by "..."; for example "abcdefghijkl" is shown as
     * "abcdefghij...". trimIndent strips the shared indentation of the raw string.
     */
    private fun getConfigInfo(): String {
        val token = PlanDataManager.getToken(this)
        val baseUrl = PlanDataManager.getApiBaseUrl(this)
        val plans = PlanDataManager.getPlans(this, "today")

        return """
            当前配置：
            Token: ${if (!token.isNullOrEmpty()) "${token.take(10)}..." else "未设置"}
            API: $baseUrl
            缓存计划: ${plans.size} 条
        """.trimIndent()
    }
}
