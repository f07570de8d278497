package se.telrovex.hamiltonthdexp;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class string {
        public static final int app_name=0x7f030000;
        public static final int base64_public_key=0x7f030003;
        public static final int base_app=0x7f030004;
        public static final int base_obb=0x7f030005;
        public static final int connect_to_wifi=0x7f03000a;
        public static final int could_not_download=0x7f03000b;
        public static final int could_not_verify=0x7f03000c;
        public static final int data_corrupt=0x7f03000d;
        public static final int dev_version=0x7f030002;
        public static final int downloading_assets=0x7f030008;
        public static final int licence_error=0x7f030007;
        public static final int mount_error=0x7f030006;
        public static final int need_base_app=0x7f03000e;
        public static final int obb_source=0x7f030001;
        public static final int verifying_assets=0x7f030009;
    }
}
