package com.obvovel.AdSystem;

public final class R
{
  public static final class drawable
  {
    public static final int buy = 2130837504;
    public static final int free = 2130837505;
    public static final int ic_launcher = 2130837506;
    public static final int shape = 2130837509;
  }

  public static final class id
  {
    public static final int FeaturedAppProgressBar = 2131099680;
    public static final int FeaturedAppWebView = 2131099679;
    public static final int LinearLayout01 = 2131099677;
    public static final int OfferProgressBar = 2131099682;
    public static final int RelativeLayout01 = 2131099678;
    public static final int bottomtext = 2131099666;
    public static final int cancelButton = 2131099663;
    public static final int icon = 2131099664;
    public static final int linearLayout1 = 2131099653;
    public static final int linearLayout2 = 2131099658;
    public static final int linearLayout3 = 2131099660;
    public static final int offerID = 2131099668;
    public static final int offersWebView = 2131099681;
    public static final int progressBar1 = 2131099656;
    public static final int redeem = 2131099659;
    public static final int redeemButton = 2131099662;
    public static final int redeemText = 2131099661;
    public static final int reward = 2131099667;
    public static final int scrollView1 = 2131099657;
    public static final int textView1 = 2131099654;
    public static final int textView2 = 2131099655;
    public static final int toptext = 2131099665;
  }

  public static final class layout
  {
    public static final int offerwall = 2130903041;
    public static final int redeem = 2130903042;
    public static final int row = 2130903043;
    public static final int tapjoy_featured_app_web_view = 2130903045;
    public static final int tapjoy_offers_web_view = 2130903046;
  }

  public static final class style
  {
    public static final int AppTheme = 2131034117;
  }
}
