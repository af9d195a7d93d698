package uts.sdk.modules.sanerutsRangersApp

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/// 我的插件选项定义
open class MyApiOptions(
    /// 执行 A
    @JsonNotNull
    open var paramA: Boolean = false,
    /// 成功回调
    open var success: ((MyApiResult) -> Unit)? = null,
    open var fail: ((MyApiFail) -> Unit)? = null,
    open var complete: ((Any) -> Unit)? = null
) : UTSObject()
