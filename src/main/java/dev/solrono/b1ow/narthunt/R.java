package dev.solrono.b1ow.narthunt;

public final class R {
    private R() {}
    public static final class drawable { private drawable() {} public static int unity_static_splash = 2130903040; }
    public static final class mipmap { private mipmap() {} public static int app_icon = 2131034112; public static int app_icon_round = 2131034113; public static int ic_launcher_background = 2131034114; public static int ic_launcher_foreground = 2131034115; }
    public static final class string { private string() {} public static int app_name = 2131099653; }
}
