package com.android.backport.seekbarwidget;

public final class R {
    public static final class style {
        public static final int AppTheme=0x7f0e0003;
        public static final int SeekBarAppTheme=0x7f0e004d;
    }
    public static final class drawable {
        public static final int scrubber_control_disabled_holo=0x7f02010d;
        public static final int scrubber_control_focused_holo=0x7f02010e;
        public static final int scrubber_control_normal_holo=0x7f02010f;
        public static final int scrubber_control_pressed_holo=0x7f020110;
        public static final int scrubber_control_selector_holo_light=0x7f020111;
        public static final int scrubber_primary_holo=0x7f020112;
        public static final int scrubber_progress_horizontal_holo_light=0x7f020113;
        public static final int scrubber_secondary_holo=0x7f020114;
        public static final int scrubber_track_holo_light=0x7f020115;
    }
}
