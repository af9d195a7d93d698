/*
 * The constant names travel as text; the test sends and reads back "LOOP".
 */
package cn.zenvirex.dailyschedule.schedulelib.domain.constant;

/** 长铃声播放方式：循环或只播一次 */
public enum CustomLongPlayStyle {
    LOOP,
    ONCE
}
