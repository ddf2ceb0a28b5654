package com.callalin.quest;

public final class R {
    private R() { }

    public static final class drawable {
        public static int atlas_foreground = 2130968577;
        public static int atlas_ground = 2130968578;
        public static int atlas_login_field = 2130968579;
        public static int atlas_login_mark = 2130968580;
        public static int ic_quest = 2130968602;

        private drawable() { }
    }

    public static final class id {
        public static int signin_email = 2131034174;
        public static int signin_error = 2131034175;
        public static int signin_password = 2131034176;
        public static int signin_recover = 2131034177;
        public static int signin_remember = 2131034178;
        public static int signin_reveal = 2131034179;
        public static int signin_saved_password = 2131034180;

        private id() { }
    }

    public static final class layout {
        public static int sign_in = 2131165191;

        private layout() { }
    }

    public static final class mipmap {
        public static int atlas = 2131230720;

        private mipmap() { }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131361811;
        public static int google_api_key = 2131361812;
        public static int google_app_id = 2131361813;
        public static int google_crash_reporting_api_key = 2131361814;
        public static int google_storage_bucket = 2131361815;
        public static int project_id = 2131361816;

        private string() { }
    }

    public static final class style {
        public static int AppTheme = 2131427328;
        public static int AtlasSignInBlue = 2131427329;
        public static int AtlasSignInGold = 2131427330;
        public static int AtlasSignInRose = 2131427331;

        private style() { }
    }
}
