package cn.zenvirex.dailyschedule.schedulelib;

/**
 * scheduleLib 模块资源类
 *
 * <p>存放通知相关的图标、控件 ID、布局等资源。</p>
 */
public final class R {
  private R() {
    // 工具类，禁止实例化
  }

  /** 绘图资源 */
  public static final class drawable {
    private drawable() {
    }

    /** 通话接听背景 */
    public static int bg_phone_call_answer = 2131165266;
    /** 通话拒接背景 */
    public static int bg_phone_call_decline = 2131165267;
    /** 通知关闭图标 */
    public static int ic_notification_close = 2131165414;
    /** 通话接听图标 */
    public static int ic_phone_call_answer = 2131165415;
    /** 通话拒接图标 */
    public static int ic_phone_call_decline = 2131165416;
    /** 提醒通知图标 */
    public static int ic_reminder_notification = 2131165417;
    /** Sania 通知图标 */
    public static int ic_sania_notification = 2131165418;
    /** 通知标签芯片背景（默认） */
    public static int notification_tag_chip_bg = 2131165439;
    /** 标签芯片背景（e1effa） */
    public static int notification_tag_chip_e1effa = 2131165440;
    /** 标签芯片背景（e6f1de） */
    public static int notification_tag_chip_e6f1de = 2131165441;
    /** 标签芯片背景（edebe6） */
    public static int notification_tag_chip_edebe6 = 2131165442;
    /** 标签芯片背景（f9e6e3） */
    public static int notification_tag_chip_f9e6e3 = 2131165443;
    /** 标签芯片背景（faead3） */
    public static int notification_tag_chip_faead3 = 2131165444;
    /** 标签芯片背景（faedbf） */
    public static int notification_tag_chip_faedbf = 2131165445;
  }

  /** 资源 ID */
  public static final class id {
    private id() {
    }

    /** 通知关闭按钮 ID */
    public static int btn_notification_close = 2131230811;
    /** 通话接听按钮 ID */
    public static int btn_phone_call_answer = 2131230812;
    /** 通话拒接按钮 ID */
    public static int btn_phone_call_decline = 2131230813;
    /** 通话正文 ID */
    public static int phone_call_body = 2131231010;
    /** 通话标题 ID */
    public static int phone_call_title = 2131231011;
    /** 日程通知正文 ID */
    public static int schedule_notification_body = 2131231061;
    /** 日程通知位置 ID */
    public static int schedule_notification_location = 2131231062;
    /** 日程通知备注 ID */
    public static int schedule_notification_remark = 2131231063;
    /** 日程通知后缀 ID */
    public static int schedule_notification_suffix = 2131231064;
    /** 日程通知标签区 ID */
    public static int schedule_notification_tag = 2131231065;
    /** 日程通知标签芯片 0 ID */
    public static int schedule_notification_tag_chip_0 = 2131231066;
    /** 日程通知标签芯片 1 ID */
    public static int schedule_notification_tag_chip_1 = 2131231067;
    /** 日程通知标签芯片 2 ID */
    public static int schedule_notification_tag_chip_2 = 2131231068;
    /** 日程通知标签芯片 3 ID */
    public static int schedule_notification_tag_chip_3 = 2131231069;
    /** 日程通知标签芯片 4 ID */
    public static int schedule_notification_tag_chip_4 = 2131231070;
    /** 日程通知标签芯片 5 ID */
    public static int schedule_notification_tag_chip_5 = 2131231071;
    /** 日程通知标签芯片“更多” ID */
    public static int schedule_notification_tag_chip_more = 2131231072;
    /** 日程通知标签行 ID */
    public static int schedule_notification_tag_row = 2131231073;
    /** 日程通知标题 ID */
    public static int schedule_notification_title = 2131231074;
    /** 文本通知正文 ID */
    public static int text_notification_body = 2131231151;
    /** 文本通知标题 ID */
    public static int text_notification_title = 2131231152;
  }

  /** 布局资源 */
  public static final class layout {
    private layout() {
    }

    /** 通话通知布局 */
    public static int notification_phone_call = 2131427419;
    /** 铃声通知布局 */
    public static int notification_ringtone = 2131427420;
    /** 日程通知普通布局 */
    public static int notification_schedule_content = 2131427421;
    /** 日程通知展开布局 */
    public static int notification_schedule_content_big = 2131427422;
  }
}
