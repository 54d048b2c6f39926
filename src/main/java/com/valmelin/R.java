package com.valmelin;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int connected=0x7f020000;
        public static final int disconnected=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int reactivate=0x7f020003;
        public static final int valmelin_logo=0x7f020004;
    }
    public static final class id {
        public static final int checkBox1=0x7f060015;
        public static final int clickToReactivateTxt=0x7f06000e;
        public static final int connectOnBoot=0x7f060013;
        public static final int deactivatedReason=0x7f06000c;
        public static final int editPassword=0x7f060009;
        public static final int editUsername=0x7f060006;
        public static final int passwordRow=0x7f060007;
        public static final int reactivateBtn=0x7f06000d;
        public static final int relativeLayout1=0x7f060000;
        public static final int saveOptions=0x7f060001;
        public static final int setAccount=0x7f060016;
        public static final int showNotification=0x7f060014;
        public static final int showSettings=0x7f060017;
        public static final int statusTxt=0x7f060011;
        public static final int tapTxt=0x7f060012;
        public static final int textExplanation=0x7f060003;
        public static final int textHeader=0x7f060002;
        public static final int textPassword=0x7f060008;
        public static final int textUsername=0x7f060005;
        public static final int textView1=0x7f06000a;
        public static final int textView2=0x7f06000b;
        public static final int thanksTxt=0x7f06000f;
        public static final int toggleConnectBtn=0x7f060010;
        public static final int usernameRow=0x7f060004;
    }
    public static final class layout {
        public static final int credentials=0x7f030000;
        public static final int deactivated=0x7f030001;
        public static final int main=0x7f030002;
        public static final int settings=0x7f030003;
    }
    public static final class menu {
        public static final int menu=0x7f050000;
    }
    public static final class string {
        public static final int account=0x7f040006;
        public static final int accountExplanation=0x7f04000a;
        public static final int accountWelcome=0x7f040007;
        public static final int app_name=0x7f040001;
        public static final int blank=0x7f040009;
        public static final int clickToReactivate=0x7f04001c;
        public static final int connectStatus=0x7f040011;
        public static final int connected=0x7f040013;
        public static final int connectedGuest=0x7f040012;
        public static final int connecting=0x7f040010;
        public static final int deactivated=0x7f04001b;
        public static final int disconnected=0x7f040015;
        public static final int disconnectedLoginFailed=0x7f040016;
        public static final int disconnecting=0x7f040014;
        public static final int enterAccount=0x7f040018;
        public static final int loginInvalid=0x7f040017;
        public static final int mainHelp=0x7f040019;
        public static final int password=0x7f040004;
        public static final int save=0x7f040005;
        public static final int settings=0x7f040008;
        public static final int showNotification=0x7f04000d;
        public static final int valmelinApp=0x7f040000;
        public static final int startOnStartup=0x7f04000c;
        public static final int tapConnect=0x7f04000b;
        public static final int tapConnectNow=0x7f04000f;
        public static final int tapDisconnect=0x7f04000e;
        public static final int thanks=0x7f04001a;
        public static final int username=0x7f040003;
        public static final int wait=0x7f040002;
    }
}
