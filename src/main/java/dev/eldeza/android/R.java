package dev.eldeza.android;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int container = 2131099689;
        public static int date = 2131099690;
        public static int time = 2131099727;
        public static int seat = 2131099710;
        public static int dest = 2131099691;
        public static int status_right = 2131099711;
        public static int extra_row = 2131099695;
        public static int extra_left = 2131099694;
        public static int version = 2131099729;
    }

    public static final class layout {
        private layout() {}
        public static int widget_next_train = 2131230729;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_eldeza = 2131034118;
        public static int ic_widget = 2131034119;
    }

    public static final class color {
        private color() {}
        public static int widget_text_black = 2130903046;
        public static int widget_text_white = 2130903047;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131296256;
    }

    public static final class string {
        private string() {}
        public static int shortcut_notify_long = 2131361800;
        public static int shortcut_notify_short = 2131361801;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131558400;
        public static int next_train_widget_info = 2131558401;
        public static int shortcuts = 2131558402;
    }
}
