package ar.drarovik.descargas;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_bg = 2131165271;
        public static int ic_fg = 2131165278;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
    }

    public static final class xml {
        private xml() {}

        public static int rutas = 2131820544;
    }
}
