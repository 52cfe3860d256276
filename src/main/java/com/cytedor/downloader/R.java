package com.cytedor.downloader;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int download_channel_description = 2131623985;

        public static final int download_channel_name = 2131623986;
        public static final int download_complete_text = 2131623987;
        public static final int download_complete_title = 2131623988;
        public static final int download_notification_progress = 2131623989;
        public static final int download_notification_title = 2131623990;
        public static final int download_progress_format = 2131623991;
    }

    public static final class xml {
        private xml() {
        }

        public static final int backup_rules = 2131820544;
        public static final int data_extraction_rules = 2131820545;
        public static final int network_security_config = 2131820548;
    }
}
