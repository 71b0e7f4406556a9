package com.renrirel.knownuggetssdk;

/**
 * Holds Android resource ids as plain ints, all in one contiguous range, read by name from other
 * classes. The fields are static and not final, so they are not compile-time constants and cannot
 * serve as switch case labels. They must match the ids in the built resource table. A value that
 * no longer exists there makes lookups fail at run time with a resource-not-found error.
 */
public abstract class ResourceIds2 {
    // Read by name in IssueActivity; the layout is res/layout/activity_issue.xml.
    public static int activity_issue = com.renrirel.knownuggetssdk.R.layout.activity_issue;
    // Read by name in IssueReportView; the layouts are res/layout/issue_report_view.xml and issue_severity_row.xml.
    public static int issueReportView = com.renrirel.knownuggetssdk.R.layout.issue_report_view;
    public static int issueSeverityRow = com.renrirel.knownuggetssdk.R.layout.issue_severity_row;
    // Read by name in the engagement part (P12); the resources are in res/ (*_lms.xml).
    public static int offline_studio = com.renrirel.knownuggetssdk.R.string.offline_studio;
    public static int content_not_available = com.renrirel.knownuggetssdk.R.string.content_not_available;
    public static int course_not_found = com.renrirel.knownuggetssdk.R.string.course_not_found;

    // Read by name in the attendance part (P5/P6); the resources are in res/ (*_attendance.xml, layouts).
    public static int homeShiftItem = com.renrirel.knownuggetssdk.R.layout.home_shift_item;
    public static int homeShiftLeaveItem = com.renrirel.knownuggetssdk.R.layout.home_shift_leave_item;
    public static int homeShiftLayout = com.renrirel.knownuggetssdk.R.layout.home_shift_layout;
    public static int view_home_time = com.renrirel.knownuggetssdk.R.layout.view_home_time;
    public static int beaconUserListView = com.renrirel.knownuggetssdk.R.layout.beacon_user_list_view;
    public static int view_received_leave_applications = com.renrirel.knownuggetssdk.R.layout.view_received_leave_applications;
    public static int item_labor_type = com.renrirel.knownuggetssdk.R.layout.item_labor_type;
    public static int item_leave_request = com.renrirel.knownuggetssdk.R.layout.item_leave_request;
    public static int beaconUserItem = com.renrirel.knownuggetssdk.R.layout.beacon_user_item;
    public static int view_my_leave_balance = com.renrirel.knownuggetssdk.R.layout.view_my_leave_balance;
    public static int item_leave_balance = com.renrirel.knownuggetssdk.R.layout.item_leave_balance;

    // Read by name in the nugget detail screens (video, YouTube, text-image; s3 nuggetdetail).
    public static int carousel_view_pager = com.renrirel.knownuggetssdk.R.layout.carousel_view_pager;
    public static int lms_carousel_view_pager = com.renrirel.knownuggetssdk.R.layout.lms_carousel_view_pager;
    public static int carouselLayout = com.renrirel.knownuggetssdk.R.layout.carousel_effect_layout;
    public static int lmsCarouselLayout = com.renrirel.knownuggetssdk.R.layout.lms_carousel_effect_layout;
    public static int carouselItemLayout = com.renrirel.knownuggetssdk.R.layout.carousel_effect_item;

    // Read by name in the nugget detail part (P10); the resources are in res/ (layouts, *_detail.xml).
    public static int activity_error = com.renrirel.knownuggetssdk.R.layout.activity_error;
    public static int activity_media_grid_list = com.renrirel.knownuggetssdk.R.layout.activity_media_grid_list;
    public static int activity_media_list = com.renrirel.knownuggetssdk.R.layout.activity_media_list;
    public static int videoPlayerLayout = com.renrirel.knownuggetssdk.R.layout.video_player_view;
    public static int activityQuizNugget = com.renrirel.knownuggetssdk.R.layout.activity_quiz_nugget;
    public static int activitySurveyNugget = com.renrirel.knownuggetssdk.R.layout.activity_survey_nugget;
    public static int activityTaskNugget = com.renrirel.knownuggetssdk.R.layout.activity_task_nugget;
    public static int filterViewLayout = com.renrirel.knownuggetssdk.R.layout.filter_view_layout;
    public static int activity_carousel = com.renrirel.knownuggetssdk.R.layout.activity_carousel;
    public static int textImageNuggetActivity = com.renrirel.knownuggetssdk.R.layout.activity_text_image_nugget;
    public static int commentDialog = com.renrirel.knownuggetssdk.R.layout.detail_comment_dialog;
    public static int notesDialog = com.renrirel.knownuggetssdk.R.layout.detail_notes_dialog;
    public static int activityPdfNugget = com.renrirel.knownuggetssdk.R.layout.activity_pdf_nugget;
    public static int attachmentsSheet = com.renrirel.knownuggetssdk.R.layout.detail_attachments_sheet;
    public static int commentsDialog = com.renrirel.knownuggetssdk.R.layout.detail_pdf_comments;

    // Read by name in the common part (P3): app/sheets and app/viewholders; the resources are in res/ (*_common.xml, layouts, drawables).
    public static int actionSheet = com.renrirel.knownuggetssdk.R.layout.action_sheet;
    public static int actionSheetItem = com.renrirel.knownuggetssdk.R.layout.action_sheet_item;
    public static int mediaPickerSheet = com.renrirel.knownuggetssdk.R.layout.media_picker_sheet;
    public static int statusToast = com.renrirel.knownuggetssdk.R.layout.status_toast;

    /**
     * Within each letter the suffixed fields rise in value in the order blank, 0, 1 and on up. For
     * example A=2131558455 < A0=2131558513 < A1=2131558629. Gaps between neighbours mean ids from
     * the same range that this class does not list.
     */
    public static int A = 2131558455;
    public static int A0 = 2131558513;
    public static int A1 = 2131558629;
    public static int A2 = 2131558693;
    public static int A3 = 2131558750;
    public static int A4 = 2131558886;
    public static int A5 = 2131558962;
    public static int A6 = 2131559023;
    public static int B = 2131558456;
    public static int B0 = 2131558514;
    public static int B1 = 2131558630;
    public static int B2 = 2131558694;
    public static int B3 = 2131558751;
    public static int B4 = 2131558889;
    public static int B5 = 2131558963;
    public static int B6 = 2131559024;
    public static int C = 2131558457;
    public static int C0 = 2131558516;
    public static int C1 = 2131558631;
    public static int C2 = 2131558695;
    public static int C3 = 2131558752;
    public static int C4 = 2131558891;
    public static int C5 = 2131558964;
    public static int C6 = 2131559025;
    public static int D = 2131558458;
    public static int D0 = 2131558522;
    public static int D1 = 2131558633;
    public static int D2 = 2131558696;
    public static int D3 = 2131558754;
    public static int D4 = 2131558892;
    public static int D5 = 2131558965;
    public static int D6 = 2131559026;
    public static int E = 2131558459;
    public static int E0 = 2131558523;
    public static int E1 = 2131558634;
    public static int E2 = 2131558697;
    public static int E3 = 2131558774;
    public static int E4 = 2131558893;
    public static int E5 = 2131558966;
    public static int E6 = 2131559029;
    public static int F = 2131558460;
    public static int F0 = 2131558528;
    public static int F1 = 2131558635;
    public static int F2 = 2131558698;
    public static int F3 = 2131558775;
    public static int F4 = 2131558894;
    public static int F5 = 2131558967;
    public static int F6 = 2131559030;
    public static int G = 2131558464;
    public static int G0 = 2131558529;
    public static int G1 = 2131558636;
    public static int G2 = 2131558700;
    public static int G3 = 2131558776;
    public static int G4 = 2131558895;
    public static int G5 = 2131558968;
    public static int G6 = 2131559031;
    public static int H = 2131558465;
    public static int H0 = 2131558534;
    public static int H1 = 2131558637;
    public static int H2 = 2131558701;
    public static int H3 = 2131558777;
    public static int H4 = 2131558896;
    public static int H5 = 2131558969;
    public static int H6 = 2131559032;
    public static int I = 2131558466;
    public static int I0 = 2131558535;
    public static int I1 = 2131558638;
    public static int I2 = 2131558702;
    public static int I3 = 2131558778;
    public static int I4 = 2131558898;
    public static int I5 = 2131558970;
    public static int I6 = 2131559033;
    public static int J = 2131558468;
    public static int J0 = 2131558536;
    public static int J1 = 2131558642;
    public static int J2 = 2131558703;
    public static int J3 = 2131558779;
    public static int J4 = 2131558900;
    public static int J5 = 2131558971;
    public static int J6 = 2131559034;
    public static int K = 2131558469;
    public static int K0 = 2131558537;
    public static int K1 = 2131558643;
    public static int K2 = 2131558704;
    public static int K3 = 2131558780;
    public static int K4 = 2131558901;
    public static int K5 = 2131558972;
    public static int K6 = 2131559035;
    public static int L = 2131558470;
    public static int L0 = 2131558538;
    public static int L1 = 2131558644;
    public static int L2 = 2131558705;
    public static int L3 = 2131558781;
    public static int L4 = 2131558913;
    public static int L5 = 2131558973;
    public static int L6 = 2131559036;
    public static int M = 2131558471;
    public static int M0 = 2131558540;
    public static int M1 = 2131558645;
    public static int M2 = 2131558706;
    public static int M3 = 2131558812;
    public static int M4 = 2131558914;
    public static int M5 = 2131558974;
    public static int M6 = 2131559038;
    public static int N = 2131558472;
    public static int N0 = 2131558541;
    public static int N1 = 2131558646;
    public static int N2 = 2131558708;
    public static int N3 = 2131558813;
    public static int N4 = 2131558921;
    public static int N5 = 2131558975;
    public static int N6 = 2131559039;
    public static int O = 2131558473;
    public static int O0 = 2131558542;
    public static int O1 = 2131558647;
    public static int O2 = 2131558709;
    public static int O3 = 2131558814;
    public static int O4 = 2131558922;
    public static int O5 = 2131558976;
    public static int O6 = 2131559041;
    public static int P = 2131558474;
    public static int P0 = 2131558543;
    public static int P1 = 2131558648;
    public static int P2 = 2131558710;
    public static int P3 = 2131558815;
    public static int P4 = 2131558924;
    public static int P5 = 2131558977;
    public static int P6 = 2131559042;
    public static int Q = 2131558475;
    public static int Q0 = 2131558544;
    public static int Q1 = 2131558649;
    public static int Q2 = 2131558711;
    public static int Q3 = 2131558816;
    public static int Q4 = 2131558925;
    public static int Q5 = 2131558978;
    public static int Q6 = 2131559043;
    public static int R = 2131558476;
    public static int R0 = 2131558546;
    public static int R1 = 2131558650;
    public static int R2 = 2131558712;
    public static int R3 = 2131558818;
    public static int R4 = 2131558926;
    public static int R5 = 2131558979;
    public static int R6 = 2131559044;
    public static int S = 2131558477;
    public static int S0 = 2131558547;
    public static int S1 = 2131558651;
    public static int S2 = 2131558713;
    public static int S3 = 2131558835;
    public static int S4 = 2131558927;
    public static int S5 = 2131558981;
    public static int S6 = 2131559045;
    public static int T = 2131558478;
    public static int T0 = 2131558554;
    public static int T1 = 2131558654;
    public static int T2 = 2131558714;
    public static int T3 = 2131558836;
    public static int T4 = 2131558929;
    public static int T5 = 2131558982;
    public static int T6 = 2131559046;
    public static int U = 2131558479;
    public static int U0 = 2131558555;
    public static int U1 = 2131558655;
    public static int U2 = 2131558715;
    public static int U3 = 2131558837;
    public static int U4 = 2131558930;
    public static int U5 = 2131558983;
    public static int U6 = 2131559047;
    public static int V = 2131558480;
    public static int V0 = 2131558556;
    public static int V1 = 2131558657;
    public static int V2 = 2131558716;
    public static int V3 = 2131558839;
    public static int V4 = 2131558931;
    public static int V5 = 2131558984;
    public static int V6 = 2131559048;
    public static int W = 2131558481;
    public static int W0 = 2131558557;
    public static int W1 = 2131558658;
    public static int W2 = 2131558717;
    public static int W3 = 2131558840;
    public static int W4 = 2131558932;
    public static int W5 = 2131558985;
    public static int W6 = 2131559049;
    public static int X = 2131558482;
    public static int X0 = 2131558559;
    public static int X1 = 2131558661;
    public static int X2 = 2131558718;
    public static int X3 = 2131558842;
    public static int X4 = 2131558933;
    public static int X5 = 2131558986;
    public static int X6 = 2131559050;
    public static int Y = 2131558483;
    public static int Y0 = 2131558577;
    public static int Y1 = 2131558662;
    public static int Y2 = 2131558719;
    public static int Y3 = 2131558847;
    public static int Y4 = 2131558934;
    public static int Y5 = 2131558987;
    public static int Y6 = 2131559051;
    public static int Z = 2131558484;
    public static int Z0 = 2131558578;
    public static int Z1 = 2131558663;
    public static int Z2 = 2131558721;
    public static int Z3 = 2131558849;
    public static int Z4 = 2131558935;
    public static int Z5 = 2131558988;
    public static int Z6 = 2131559053;
    /**
     * Lower-case fields run from 2131558428 upward. They are separate fields from the upper-case
     * ones with the same letter, because Java names are case-sensitive.
     */
    public static int a = 2131558428;
    public static int a0 = 2131558485;
    public static int a1 = 2131558579;
    public static int a2 = 2131558664;
    public static int a3 = 2131558722;
    public static int a4 = 2131558851;
    public static int a5 = 2131558936;
    public static int a6 = 2131558989;
    /**
     * Only the letters a to n carry a suffix 7, and o to z stop at 6. Code that walks these names
     * must not assume every letter has the same set of suffixes.
     */
    public static int a7 = 2131559054;
    public static int b = 2131558429;
    public static int b0 = 2131558486;
    public static int b1 = 2131558582;
    public static int b2 = 2131558666;

    // Read by name in the shift detail / shift list part (P6) and AttendanceRecorder; resources in res/ (*_shift_detail.xml, layouts).
    public static int neew__item_shift_user = com.renrirel.knownuggetssdk.R.layout.neew__item_shift_user;
    public static int neew_item_shift_time_view = com.renrirel.knownuggetssdk.R.layout.neew_item_shift_time_view;

    public static int b3 = 2131558723;
    public static int b4 = 2131558852;
    public static int b5 = 2131558937;
    public static int b6 = 2131558990;
    public static int b7 = 2131559055;
    public static int c = 2131558430;
    public static int c0 = 2131558487;
    public static int c1 = 2131558583;
    public static int c2 = 2131558667;
    public static int c3 = 2131558724;
    public static int c4 = 2131558853;
    public static int c5 = 2131558938;
    public static int c6 = 2131558991;
    public static int c7 = 2131559056;
    public static int d = 2131558431;
    public static int d0 = 2131558488;
    public static int d1 = 2131558584;
    public static int d2 = 2131558668;
    public static int d3 = 2131558725;
    public static int d4 = 2131558854;
    public static int d5 = 2131558939;
    public static int d6 = 2131558993;
    public static int d7 = 2131559058;
    public static int e = 2131558433;
    public static int e0 = 2131558489;
    public static int e1 = 2131558585;
    public static int e2 = 2131558669;
    public static int e3 = 2131558726;
    public static int e4 = 2131558855;
    public static int e5 = 2131558940;
    public static int e6 = 2131558994;
    public static int e7 = 2131559059;
    public static int f = 2131558434;
    public static int f0 = 2131558490;
    public static int f1 = 2131558586;
    public static int f2 = 2131558670;
    public static int f3 = 2131558727;
    public static int f4 = 2131558859;
    public static int f5 = 2131558941;
    public static int f6 = 2131558995;
    public static int f7 = 2131559060;
    public static int g = 2131558435;
    public static int g0 = 2131558491;
    public static int g1 = 2131558587;
    public static int g2 = 2131558671;
    public static int g3 = 2131558728;
    public static int g4 = 2131558860;
    public static int g5 = 2131558942;
    public static int g6 = 2131558996;
    public static int g7 = 2131559061;
    public static int h = 2131558436;
    public static int h0 = 2131558492;
    public static int h1 = 2131558588;
    public static int h2 = 2131558672;
    public static int h3 = 2131558729;
    public static int h4 = 2131558861;
    public static int h5 = 2131558943;
    public static int h6 = 2131558998;
    public static int h7 = 2131559062;
    public static int i = 2131558437;
    public static int i0 = 2131558493;
    public static int i1 = 2131558591;
    public static int i2 = 2131558673;
    public static int i3 = 2131558730;
    public static int i4 = 2131558863;
    public static int i5 = 2131558944;
    public static int i6 = 2131558999;
    public static int i7 = 2131559063;
    public static int j = 2131558438;
    public static int j0 = 2131558494;
    public static int j1 = 2131558603;
    public static int j2 = 2131558674;
    public static int j3 = 2131558731;
    public static int j4 = 2131558864;
    public static int j5 = 2131558945;
    public static int j6 = 2131559003;
    public static int j7 = 2131559065;
    public static int k = 2131558439;
    public static int k0 = 2131558495;
    public static int k1 = 2131558605;
    public static int k2 = 2131558676;
    public static int k3 = 2131558734;
    public static int k4 = 2131558865;
    public static int k5 = 2131558946;
    public static int k6 = 2131559004;
    public static int k7 = 2131559066;
    public static int l = 2131558440;
    public static int l0 = 2131558496;
    public static int l1 = 2131558606;
    public static int l2 = 2131558677;
    public static int l3 = 2131558735;
    public static int l4 = 2131558866;
    public static int l5 = 2131558947;
    public static int l6 = 2131559005;
    public static int l7 = 2131559067;
    public static int m = 2131558441;
    public static int m0 = 2131558497;
    public static int m1 = 2131558607;
    public static int m2 = 2131558678;
    public static int m3 = 2131558736;
    public static int m4 = 2131558867;
    public static int m5 = 2131558948;
    public static int m6 = 2131559006;
    public static int m7 = 2131559068;
    public static int n = 2131558442;
    public static int n0 = 2131558498;
    public static int n1 = 2131558608;
    public static int n2 = 2131558679;
    public static int n3 = 2131558737;
    public static int n4 = 2131558868;
    public static int n5 = 2131558949;
    public static int n6 = 2131559007;
    public static int n7 = 2131559069;
    public static int o = 2131558443;
    public static int o0 = 2131558499;
    public static int o1 = 2131558609;
    public static int o2 = 2131558680;
    public static int o3 = 2131558738;
    public static int o4 = 2131558869;
    public static int o5 = 2131558950;
    public static int o6 = 2131559008;
    public static int p = 2131558444;
    public static int p0 = 2131558500;
    public static int p1 = 2131558611;
    public static int p2 = 2131558681;
    public static int p3 = 2131558739;
    public static int p4 = 2131558871;
    public static int p5 = 2131558951;
    public static int p6 = 2131559009;
    public static int q = 2131558445;
    public static int q0 = 2131558501;
    public static int q1 = 2131558613;
    public static int q2 = 2131558682;
    public static int q3 = 2131558740;
    public static int q4 = 2131558872;
    public static int q5 = 2131558952;
    public static int q6 = 2131559010;
    public static int r = 2131558446;
    public static int r0 = 2131558502;
    public static int r1 = 2131558614;
    public static int r2 = 2131558683;
    public static int r3 = 2131558741;
    public static int r4 = 2131558873;
    public static int r5 = 2131558953;
    public static int r6 = 2131559011;
    public static int s = 2131558447;
    public static int s0 = 2131558503;
    public static int s1 = 2131558615;
    public static int s2 = 2131558684;
    public static int s3 = 2131558742;
    public static int s4 = 2131558874;
    public static int s5 = 2131558954;
    public static int s6 = 2131559012;
    public static int t = 2131558448;
    public static int t0 = 2131558504;
    public static int t1 = 2131558617;
    public static int t2 = 2131558685;
    public static int t3 = 2131558743;
    public static int t4 = 2131558875;
    public static int t5 = 2131558955;
    public static int t6 = 2131559014;
    public static int u = 2131558449;
    public static int u0 = 2131558505;
    public static int u1 = 2131558619;
    public static int u2 = 2131558687;
    public static int u3 = 2131558744;
    public static int u4 = 2131558879;
    public static int u5 = 2131558956;
    public static int u6 = 2131559015;
    public static int v = 2131558450;
    public static int v0 = 2131558507;
    public static int v1 = 2131558622;
    public static int v2 = 2131558688;
    public static int v3 = 2131558745;
    public static int v4 = 2131558880;
    public static int v5 = 2131558957;
    public static int v6 = 2131559018;
    public static int w = 2131558451;
    public static int w0 = 2131558508;
    public static int w1 = 2131558624;
    public static int w2 = 2131558689;
    public static int w3 = 2131558746;
    public static int w4 = 2131558881;
    public static int w5 = 2131558958;
    public static int w6 = 2131559019;
    public static int x = 2131558452;
    public static int x0 = 2131558509;
    public static int x1 = 2131558625;
    public static int x2 = 2131558690;
    public static int x3 = 2131558747;
    public static int x4 = 2131558883;
    public static int x5 = 2131558959;
    public static int x6 = 2131559020;
    public static int y = 2131558453;
    public static int y0 = 2131558510;
    public static int y1 = 2131558626;
    public static int y2 = 2131558691;
    public static int y3 = 2131558748;
    public static int y4 = 2131558884;
    public static int y5 = 2131558960;
    public static int y6 = 2131559021;
    public static int z = 2131558454;
    public static int z0 = 2131558512;
    public static int z1 = 2131558627;
    public static int z2 = 2131558692;
    public static int z3 = 2131558749;
    public static int z4 = 2131558885;
    public static int z5 = 2131558961;
    public static int z6 = 2131559022;

    // Read by name in the feed part (P9); the resources are in res/ (*_feed.xml, layouts, drawables).
    public static int attendanceEventItem = com.renrirel.knownuggetssdk.R.layout.attendance_event_item;
    public static int audioItemLayout = com.renrirel.knownuggetssdk.R.layout.audio_item_layout;
    public static int badgeItem = com.renrirel.knownuggetssdk.R.layout.badge_item;
    public static int bookmarkView = com.renrirel.knownuggetssdk.R.layout.bookmark_view;
    public static int bookmarksView = com.renrirel.knownuggetssdk.R.layout.bookmarks_view;
    public static int cardItemLayout = com.renrirel.knownuggetssdk.R.layout.card_item_layout;
    public static int checklistItemRow = com.renrirel.knownuggetssdk.R.layout.checklist_item_row;
    public static int checklistRow = com.renrirel.knownuggetssdk.R.layout.checklist_row;
    public static int feedCardLayout = com.renrirel.knownuggetssdk.R.layout.feed_card_layout;
    public static int feedListItem = com.renrirel.knownuggetssdk.R.layout.feed_list_item;
    public static int feedPulseLayout = com.renrirel.knownuggetssdk.R.layout.feed_pulse_layout;
    public static int feed_options_bottom_sheet = com.renrirel.knownuggetssdk.R.layout.feed_options_bottom_sheet;
    public static int filterResultsLayout = com.renrirel.knownuggetssdk.R.layout.filter_results_layout;
    public static int itemMenuSheet = com.renrirel.knownuggetssdk.R.layout.item_menu_sheet;
    public static int item_comment = com.renrirel.knownuggetssdk.R.layout.item_comment;
    public static int item_group_select = com.renrirel.knownuggetssdk.R.layout.item_group_select;
    public static int item_leaderboard = com.renrirel.knownuggetssdk.R.layout.item_leaderboard;
    public static int view_leaderboard_v2 = com.renrirel.knownuggetssdk.R.layout.view_leaderboard_v2;
    public static int item_notification = com.renrirel.knownuggetssdk.R.layout.item_notification;
    public static int item_text_option = com.renrirel.knownuggetssdk.R.layout.item_text_option;
    public static int item_user = com.renrirel.knownuggetssdk.R.layout.item_user;
    public static int newPinnedFeedCard = com.renrirel.knownuggetssdk.R.layout.new_pinned_feed_card;
    public static int newSearchItemLayout = com.renrirel.knownuggetssdk.R.layout.new_search_item_layout;
    public static int nugget_layout = com.renrirel.knownuggetssdk.R.layout.nugget_layout;
    public static int paginatedFeedLayout = com.renrirel.knownuggetssdk.R.layout.paginated_feed_layout;
    public static int pinnedFeedCard = com.renrirel.knownuggetssdk.R.layout.pinned_feed_card;
    public static int pinnedItemLayout = com.renrirel.knownuggetssdk.R.layout.pinned_item_layout;
    public static int recycler_view_feed_layout = com.renrirel.knownuggetssdk.R.layout.recycler_view_feed_layout;
    public static int superHomeLayout = com.renrirel.knownuggetssdk.R.layout.super_home_layout;
    public static int taskItemLayout = com.renrirel.knownuggetssdk.R.layout.task_item_layout;
    public static int viewSavedOffline = com.renrirel.knownuggetssdk.R.layout.view_saved_offline;
    public static int constraint_recycler = com.renrirel.knownuggetssdk.R.layout.roles_list_view;
    public static int item_drag_n_match = com.renrirel.knownuggetssdk.R.layout.lms_quiz_drag_n_drop_item_view;
    public static int radio_option = com.renrirel.knownuggetssdk.R.layout.radio_item_row_view;
    public static int recycler_list = com.renrirel.knownuggetssdk.R.layout.kn_categoties_view;
    public static int story_item_view = com.renrirel.knownuggetssdk.R.layout.view_story_item_view;
    public static int rating_dialog = com.renrirel.knownuggetssdk.R.layout.survey_nps;
    public static int story_pager = com.renrirel.knownuggetssdk.R.layout.fragment_stories;
    public static int nugget_attributes_layout_new = com.renrirel.knownuggetssdk.R.layout.nugget_attributes_layout_new;
    public static int nugget_detail = com.renrirel.knownuggetssdk.R.layout.fragment_text_announcement;
    public static int nugget_attributes_layout = com.renrirel.knownuggetssdk.R.layout.nugget_attributes_layout;

    // Read by name in the tasks and chat parts (P7, P8); the resources are in res/ (*_tasks.xml, layouts).
    public static int mediaCenterDocItem = com.renrirel.knownuggetssdk.R.layout.media_center_doc_item;
    public static int mediaCenterDocLayout = com.renrirel.knownuggetssdk.R.layout.media_center_doc_view;
    public static int mediaCenterImageLayout = com.renrirel.knownuggetssdk.R.layout.media_center_image_view;
    public static int mediaCenterImageItem = com.renrirel.knownuggetssdk.R.layout.media_center_image_item;
    public static int mediaCenterVideoLayout = com.renrirel.knownuggetssdk.R.layout.media_center_video_view;
    public static int mediaCenterVideoItem = com.renrirel.knownuggetssdk.R.layout.media_center_video_item;
    public static int task_status_item = com.renrirel.knownuggetssdk.R.layout.task_status_item;
    public static int task_remarks_list_view = com.renrirel.knownuggetssdk.R.layout.task_remarks_list_view;
    public static int task_status_list_view = com.renrirel.knownuggetssdk.R.layout.task_status_list_view;
    // Read by name in the forms part (P4): DraftFormViewHolder and EditedFormsAdapter.
    public static int draftFormItem = com.renrirel.knownuggetssdk.R.layout.form_response_item;
    public static int editedFormItem = com.renrirel.knownuggetssdk.R.layout.form_response_item;
    public static int layoutFormSearchResponseDetails = com.renrirel.knownuggetssdk.R.layout.form_search_response_details;
    public static int formItem = com.renrirel.knownuggetssdk.R.layout.user_form_item;
    public static int compactFormItem = com.renrirel.knownuggetssdk.R.layout.user_form_item;
    public static int userFormItem = com.renrirel.knownuggetssdk.R.layout.user_form_item;
    public static int formGroupHeader = com.renrirel.knownuggetssdk.R.layout.form_group_header;
    public static int formFolderItem = com.renrirel.knownuggetssdk.R.layout.form_folder_item;
    public static int emptyItem = com.renrirel.knownuggetssdk.R.layout.form_empty_item;
    public static int editedFormsLayout = com.renrirel.knownuggetssdk.R.layout.edited_forms_layout;
    public static int formsListLayout = com.renrirel.knownuggetssdk.R.layout.forms_list_layout;
    // Read by name in CourseCardBinding (LMS match quiz, P11).
    public static int course_card = com.renrirel.knownuggetssdk.R.layout.lms_quiz_drag_n_match_view;
    // Read by name in AudioCardView (LMS cards, P11).
    public static int audio_card_view = com.renrirel.knownuggetssdk.R.layout.audio_card_view;

    // Read by name in the quiz, survey and course detail views (views/quiz, views/survey, views/course).
    public static int quiz_instruction_detail = com.renrirel.knownuggetssdk.R.layout.quiz_instruction_detail;
    public static int surveyLayout = com.renrirel.knownuggetssdk.R.layout.survey_view_layout;
    public static int course_detail_layout = com.renrirel.knownuggetssdk.R.layout.course_detail_layout;
    public static int courseDetailNuggetItem = com.renrirel.knownuggetssdk.R.layout.course_detail_nugget_item;
    public static int language_selection_layout = com.renrirel.knownuggetssdk.R.layout.language_selection_layout;

    // Read by name in ShiftAttendanceView (P5): the shift attendance screen and its dialogs; the resources
    // are in res/ (strings_shift_attendance.xml, ids_shift_attendance.xml, layouts).
    public static int confirmDialogLayout = com.renrirel.knownuggetssdk.R.layout.confirm_dialog_layout;
    public static int dialog_bluetooth = com.renrirel.knownuggetssdk.R.layout.dialog_bluetooth;
    public static int dialog_confirmation = com.renrirel.knownuggetssdk.R.layout.dialog_confirmation;
    public static int dialog_message = com.renrirel.knownuggetssdk.R.layout.dialog_message;
    public static int dialog_shift_success = com.renrirel.knownuggetssdk.R.layout.dialog_shift_success;
    public static int locationDialog = com.renrirel.knownuggetssdk.R.layout.shift_location_dialog;
    public static int shiftAttendanceLayout = com.renrirel.knownuggetssdk.R.layout.shift_attendance_view;
    // Read by name in the share screen (ShareView, UsersListAdapter); the layouts are in res/layout.
    public static int share_view = com.renrirel.knownuggetssdk.R.layout.share_view;
    public static int userItem = com.renrirel.knownuggetssdk.R.layout.share_user_item;
    // Read by name in the share screen's pages (UsersListView, AllGroupsListView).
    public static int usersListView = com.renrirel.knownuggetssdk.R.layout.users_list_view;
    public static int viewAllGroupsList = com.renrirel.knownuggetssdk.R.layout.view_all_groups_list;
    // Read by name in FormToFillView (forms, F2).
    public static int formToFillView = com.renrirel.knownuggetssdk.R.layout.form_to_fill_view;
    // Read by name in DraftFormsView (forms, F3).
    public static int draftFormsView = com.renrirel.knownuggetssdk.R.layout.draft_forms_view;
    public static int draftOptionsBottomSheet = com.renrirel.knownuggetssdk.R.layout.draft_options_bottom_sheet;
    // Read by name in ResponsesFormsListActivity (forms, F4).
    public static int activity_responses_forms_list = com.renrirel.knownuggetssdk.R.layout.activity_responses_forms_list;
    public static int task_remark_view = com.renrirel.knownuggetssdk.R.layout.task_remark_view;
    public static int task_labor_add_view = com.renrirel.knownuggetssdk.R.layout.task_labor_add_view;
    // Read by name in GroupListView, GroupMemberListView and grouplist/GroupAdapter.
    public static int groupListLayout = com.renrirel.knownuggetssdk.R.layout.group_list_view;
    public static int groupMemberListLayout = com.renrirel.knownuggetssdk.R.layout.group_member_list_view;
    public static int groupListItem = com.renrirel.knownuggetssdk.R.layout.group_list_item;

    // Read by name in MyCoursesView (views/course/mycourses); the layout is res/layout/my_courses_view.xml.
    public static int myCoursesLayout = com.renrirel.knownuggetssdk.R.layout.my_courses_view;

    // Read by name in the comments screen (activities/CommentsActivity); the layout is res/layout/activity_comments.xml.
    public static int activity_comments = com.renrirel.knownuggetssdk.R.layout.activity_comments;
    // Read by name in LeaveRequestWebViewActivity.
    public static int activity_leave_request_web_view = com.renrirel.knownuggetssdk.R.layout.activity_leave_request_web_view;
    // Read by name in CreditView (L4).
    public static int creditViewLayout = com.renrirel.knownuggetssdk.R.layout.view_credit;
    // Read by name in TaskListPaginationAdapter (tasks, G3): its rows are DeadlineFeedViewHolder
    // cards, which FeedAdapter inflates from the card layout.
    public static int taskListItem = com.renrirel.knownuggetssdk.R.layout.card_item_layout;
    // Read by name in NewTaskView (G1).
    public static int newTaskView = com.renrirel.knownuggetssdk.R.layout.new_task_view;
    // Read by name in MyIncidentsView (G7).
    public static int myIncidentsView = com.renrirel.knownuggetssdk.R.layout.my_incidents_view;
    public static int nuggetOptionsSheet = com.renrirel.knownuggetssdk.R.layout.nugget_options_sheet;
    // Read by name in AllShiftDetailView (I6).
    public static int all_shift_detail_view = com.renrirel.knownuggetssdk.R.layout.all_shift_detail_view;
    public static int shift_item_options_sheet = com.renrirel.knownuggetssdk.R.layout.shift_item_options_sheet;
    // Read by name in the chat message adapters (chat/adapter/*, H1/H2).
    public static int sent_message = com.renrirel.knownuggetssdk.R.layout.sent_message;
    public static int received_message = com.renrirel.knownuggetssdk.R.layout.received_message;
    public static int sent_chat_message = com.renrirel.knownuggetssdk.R.layout.sent_chat_message;
    public static int received_chat_message = com.renrirel.knownuggetssdk.R.layout.received_chat_message;
    public static int loading_row = com.renrirel.knownuggetssdk.R.layout.loading_row;
}
