// Stand-in for the uni-app x runtime: the base error class.
package io.dcloud.uniapp

open class UniError : Exception(), IUniError {
    override var errSubject: String = ""
    override var errCode: Number = 0
    override var errMsg: String = ""
    override val message: String get() = errMsg
}
