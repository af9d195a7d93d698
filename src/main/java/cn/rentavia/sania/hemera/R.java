package cn.rentavia.sania.hemera;

public final class R {

    private R() {
    }

    public static final class string {
        public static int sound_short_qingkuai = 0x7f0f0190;
        public static int sound_short_jicu = 0x7f0f018f;
        public static int sound_short_youyang = 0x7f0f0192;
        public static int sound_short_shuhuan = 0x7f0f0191;
        public static int sound_voice_future = 0x7f0f0194;
        public static int sound_long_classic = 0x7f0f018e;
        public static int sound_long_alarm = 0x7f0f018d;
        public static int sound_system_default = 0x7f0f0193;
        public static int sound_custom_file = 0x7f0f018c;

        private string() {
        }
    }

    public static final class raw {
        public static int remind_short_qingkuai = 0x7f0e0004;
        public static int remind_short_jicu = 0x7f0e0003;
        public static int remind_short_youyang = 0x7f0e0006;
        public static int remind_short_shuhuan = 0x7f0e0005;
        public static int remind_voice_future = 0x7f0e0007;
        public static int remind_long_classic = 0x7f0e0002;
        public static int remind_long_alarm = 0x7f0e0001;

        private raw() {
        }
    }
}
