package com.welrevio.AccountingAndBusiness.Singapore;

public final class R {
    public static final class anim {
        public static final int activity_move_in_from_left=0x7f040000;
        public static final int activity_move_in_from_right=0x7f040001;
        public static final int activity_move_out_to_left=0x7f040002;
        public static final int activity_move_out_to_right=0x7f040003;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int ic_notification=0x7f020001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int sharing_no_target_app=0x7f060002;
        public static final int sharing_send_to=0x7f060001;
    }
    public static final class xml {
        public static final int config=0x7f050000;
    }
}
