package com.privonex.ucturbo;

public final class R {
    public static final class string {
        public static final int app_name = 2131230720;
        public static final int pmon_androidx_startup = 2131230721;
    }
    public static final class bool {
        public static final int pmon_workmanager_test_configuration = 2130837504;
    }
    public static final class id {
        public static final int pmon_view_tree_lifecycle_owner = 2131034112;
    }
    public static final class raw {
        public static final int adhosts = 2131165184;
        public static final int cosmetic = 2131165185;
        public static final int desktop_viewport = 2131165186;
        public static final int reader = 2131165187;
    }
    public static final class anim {
        public static final int dlg_in = 2130771968;
        public static final int dlg_out = 2130771969;
        public static final int pg_in = 2130771970;
        public static final int pg_out = 2130771971;
        public static final int sh_in = 2130771972;
        public static final int sh_opaque_in = 2130771973;
        public static final int sh_opaque_out = 2130771974;
        public static final int sh_out = 2130771975;
    }
    public static final class color {
        public static final int rabex_icon_background = 2130903040;
    }
    public static final class style {
        public static final int DlgAnim = 2131296256;
        public static final int PageAnim = 2131296257;
        public static final int RabexPlayerDialog = 2131296258;
        public static final int SheetAnim = 2131296259;
        public static final int SheetOpaqueAnim = 2131296260;
        public static final int UcDlgD = 2131296261;
        public static final int UcDlgL = 2131296262;
    }
    public static final class mipmap {
        public static final int ic_launcher = 2131099648;
    }
    public static final class drawable {
        public static final int dlg_bg_d = 2130968576;
        public static final int dlg_bg_l = 2130968577;
        public static final int logo_squirrel = 2130968578;
        public static final int rabex_adaptive_foreground = 2130968579;
        public static final int rabex_clean_mark = 2130968580;
        public static final int rabex_full_lockup = 2130968581;
        public static final int rabex_glass_mark = 2130968582;
        public static final int rabex_launcher_background = 2130968583;
        public static final int rabex_launcher_foreground = 2130968584;
        public static final int rabex_launcher_monochrome = 2130968585;
        public static final int rabex_launcher_original = 2130968586;
        public static final int rabex_wordmark = 2130968587;
        public static final int rabex_wordmark_light = 2130968588;
        public static final int vd_instagram = 2130968589;
        public static final int vd_video_hero = 2130968590;
        public static final int vd_web = 2130968591;
        public static final int vd_youtube = 2130968592;
    }
}
