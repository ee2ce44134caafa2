package com.syvalin.android.SisWidget;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int app_icon = 2130837504;
        public static final int d1 = 2130837505;
        public static final int d2 = 2130837506;
        public static final int d3 = 2130837507;
        public static final int dialog_bg = 2130837508;
        public static final int dialogbutton = 2130837509;
        public static final int imgbutton_l1 = 2130837510;
        public static final int imgbutton_m1 = 2130837511;
        public static final int imgbutton_r1 = 2130837512;
        public static final int l1 = 2130837513;
        public static final int l2 = 2130837514;
        public static final int l3 = 2130837515;
        public static final int m1 = 2130837516;
        public static final int m2 = 2130837517;
        public static final int m3 = 2130837518;
        public static final int msg_decode_err = 2130837519;
        public static final int msg_no_sis = 2130837520;
        public static final int msg_sis_del = 2130837521;
        public static final int msg_sis_file = 2130837522;
        public static final int msg_sis_size = 2130837523;
        public static final int r1 = 2130837524;
        public static final int r2 = 2130837525;
        public static final int r3 = 2130837526;
        public static final int sis_bg = 2130837527;
        public static final int translucent_background = 2130837528;
        public static final int widget_bg = 2130837529;
    }

    public static final class id {
        public static final int btnOk = 2131165186;
        public static final int dialogView = 2131165184;
        public static final int icon = 2131165188;
        public static final int imageView = 2131165185;
        public static final int l_button = 2131165189;
        public static final int m_button = 2131165190;
        public static final int r_button = 2131165191;
        public static final int widget = 2131165187;
    }

    public static final class layout {
        public static final int view_detail = 2130903040;
        public static final int widget_word = 2130903041;
    }

    public static final class string {
        public static final int app_name = 2131034112;
        public static final int widget_loading = 2131034114;
        public static final int widget_name = 2131034113;
    }

    public static final class style {
        public static final int BulletPoint = 2131099651;
        public static final int DialogBackground = 2131099649;
        public static final int Text = 2131099652;
        public static final int Text_Definition = 2131099656;
        public static final int Text_Loading = 2131099653;
        public static final int Text_WordTitle = 2131099654;
        public static final int Text_WordType = 2131099655;
        public static final int Theme_Translucent = 2131099648;
        public static final int WidgetBackground = 2131099650;
    }

    public static final class xml {
        public static final int widget_sis = 2130968576;
    }
}
