package com.pribevan.mars.resources;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int push_notification_icon = 2131230971;

        private drawable() {}
    }

    public static final class integer {
        public static final int EnableAskUserRule = 2131361792;
        public static final int bitrate = 2131361796;
        public static final int samplerate = 2131361808;
        public static final int timeout = 2131361811;

        private integer() {}
    }

    public static final class string {
        public static final int Company = 2131623964;
        public static final int client_id = 2131624144;
        public static final int facebook_app_id_gameapp = 2131624213;
        public static final int facebook_app_name_gameapp = 2131624214;
        public static final int gameid = 2131624219;
        public static final int google_play_app_id = 2131624224;
        public static final int SIWAWebURL = 2131624056;
        public static final int Mars_WebApi = 2131624014;
        public static final int Mars_Service = 2131624013;
        public static final int Mars_DSS_UploadServer = 2131624012;
        public static final int Mars_DSS_DownloadServer = 2131624011;
        public static final int FB_WebLoginURL = 2131623968;
        public static final int FB_WebLoginReceiveURL = 2131623967;
        public static final int Twitter_Callback_URL = 2131624073;
        public static final int AskUserRuleCheckOption = 2131623949;
        public static final int MarsVersion = 2131624010;
        public static final int UserRuleEN = 2131624086;
        public static final int UserRuleHK = 2131624087;
        public static final int UserRuleJP = 2131624088;
        public static final int UserRuleKO = 2131624089;
        public static final int UserRuleTW = 2131624090;
        public static final int PrivacyPolicyEN = 2131624044;
        public static final int PrivacyPolicyHK = 2131624045;
        public static final int PrivacyPolicyJP = 2131624046;
        public static final int PrivacyPolicyKO = 2131624047;
        public static final int PrivacyPolicyTW = 2131624048;

        private string() {}
    }
}
