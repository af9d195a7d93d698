/*
 * Error built from a code alone: the subject is fixed to uts-api, and the message comes from the
 * MyAPIErrors table.
 */
package uts.sdk.modules.sanerutsRangersApp

import io.dcloud.uniapp.UniError

/// 我的插件失败错误实现类
/// 有错误码和错误描述，错误描述按错误码从 MyAPIErrors 中查找，找不到时为空字符串
open class MyApiFailImpl(errCode: Number) : UniError(), MyApiFail {
    init {
        this.errSubject = UniErrorSubject;
        this.errCode = errCode;
        this.errMsg = MyAPIErrors[errCode] ?: "";
    }
}
