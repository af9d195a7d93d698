/*
 * Error type handed to fail callbacks, with errCode fixed as a Number.
 */
package uts.sdk.modules.sanerutsRangersApp

import io.dcloud.uniapp.IUniError

/// 我的插件失败错误
interface MyApiFail : IUniError {
    override var errCode: Number
}
