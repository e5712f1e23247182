package com.cytevel.pocket;

public final class R {
    private R() {}
    
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }
    
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_fg = 2130968583;
        public static int ic_launcher_bg = 2130968582;
    }
    
    public static final class style {
        private style() {}
        public static int Theme_ChromaPocket = 2131361797;
    }
}
