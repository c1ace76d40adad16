package com.gardavio.android.armada.compat;

public final class R {
   private R() {
   }

   public static final class attr {
      public static final int adBackground = 2130968611;
      public static final int adContentPadding = 2130968612;
      public static final int adCtaBackground = 2130968613;
      public static final int adCtaTextColor = 2130968614;
      public static final int adDescriptionTextColor = 2130968615;
      public static final int adIconBackground = 2130968616;
      public static final int adTag = 2130968619;
      public static final int adTagTextColor = 2130968620;
      public static final int adTitleBarBackground = 2130968621;
      public static final int adTitleTextColor = 2130968622;
      public static final int ctaElevation = 2130968819;
      public static final int ctaShimmer = 2130968820;
      public static final int fitType = 2130968893;
      public static final int fluytCornerOnLeftBottom = 2130968895;
      public static final int fluytCornerOnLeftTop = 2130968896;
      public static final int fluytCornerOnRightBottom = 2130968897;
      public static final int fluytCornerOnRightTop = 2130968898;
      public static final int fluytCornerRadius = 2130968899;
      public static final int mediaStyle = 2130969083;

      private attr() {
      }
   }

   public static final class color {
      public static final int ad_action_color = 2131099677;
      public static final int ad_description_color = 2131099678;
      public static final int ad_title_color = 2131099679;
      public static final int button_color = 2131099712;
      public static final int button_color_h = 2131099713;
      public static final int dialog_style_large_color_primary = 2131099803;
      public static final int feeds_strip_ad_cta_color = 2131099813;
      public static final int feeds_strip_v2_ad_description_text_color = 2131099814;
      public static final int feeds_strip_v2_ad_shadow_color = 2131099815;
      public static final int material_tag_text_color = 2131099861;
      public static final int native_interstitial_ad_bg = 2131099937;
      public static final int transparent_ad_cta_color = 2131099974;
      public static final int transparent_ad_description_color = 2131099975;
      public static final int transparent_ad_text_color = 2131099976;
      public static final int white_ad_cta_color = 2131100030;
      public static final int white_ad_description_color = 2131100031;
      public static final int white_ad_text_color = 2131100032;

      private color() {
      }
   }

   public static final class dimen {
      public static final int activity_padding = 2131165266;
      public static final int ad_corner = 2131165269;
      public static final int ad_no_padding = 2131165270;
      public static final int ad_padding = 2131165271;
      public static final int album_media_padding = 2131165274;
      public static final int banner_60_wider_cta_cta_height = 2131165284;
      public static final int banner_60_wider_cta_height = 2131165285;
      public static final int button_height = 2131165290;
      public static final int button_width = 2131165291;
      public static final int corner = 2131165318;
      public static final int dialog_style_ad_padding = 2131165367;
      public static final int dialog_style_button_height = 2131165368;
      public static final int dialog_style_margin_bottom = 2131165369;
      public static final int dialog_style_margin_top = 2131165370;
      public static final int dialog_style_small_icon_margin = 2131165371;
      public static final int dialog_style_small_v2_ad_padding = 2131165372;
      public static final int dialog_style_small_v2_margin_bottom = 2131165373;
      public static final int dialog_style_small_v3_icon_width = 2131165374;
      public static final int feeds_banner_ad_image_height = 2131165383;
      public static final int feeds_button_padding = 2131165384;
      public static final int feeds_strip_ad_image_height = 2131165388;
      public static final int feeds_strip_ad_image_width = 2131165389;
      public static final int feeds_strip_height = 2131165390;
      public static final int feeds_strip_v2_ad_height = 2131165392;
      public static final int feeds_strip_v2_ad_image_height = 2131165393;
      public static final int feeds_strip_v2_ad_image_width = 2131165394;
      public static final int full_screen_icon_corner = 2131165400;
      public static final int full_screen_mopub_height = 2131165401;
      public static final int full_screen_mopub_width = 2131165402;
      public static final int half_icon_large_size = 2131165404;
      public static final int icon_corner = 2131165437;
      public static final int icon_large_size = 2131165438;
      public static final int icon_size = 2131165439;
      public static final int ime_keyboard_banner_cta_height = 2131165440;
      public static final int ime_keyboard_banner_cta_height_60 = 2131165441;
      public static final int ime_keyboard_banner_cta_width = 2131165442;
      public static final int ime_keyboard_banner_cta_width_60 = 2131165443;
      public static final int ime_keyboard_banner_height = 2131165444;
      public static final int ime_keyboard_banner_height_60 = 2131165446;
      public static final int ime_keyboard_banner_icon_size = 2131165447;
      public static final int ime_keyboard_banner_tag_size = 2131165448;
      public static final int interstitial_button_height = 2131165450;
      public static final int interstitial_button_text_size = 2131165451;
      public static final int interstitial_description_size = 2131165452;
      public static final int interstitial_icon_size = 2131165453;
      public static final int interstitial_title_size = 2131165454;
      public static final int large_button_height = 2131165459;
      public static final int max_button_width = 2131165475;
      public static final int min_button_height = 2131165476;
      public static final int min_button_width = 2131165477;
      public static final int one_dp = 2131165648;
      public static final int pill_radius = 2131165649;
      public static final int six_dp = 2131165653;
      public static final int sixty_four_dp = 2131165654;
      public static final int small_button_height = 2131165655;
      public static final int small_button_padding = 2131165656;
      public static final int small_button_width = 2131165657;
      public static final int tag_height = 2131165666;
      public static final int tag_margin = 2131165667;
      public static final int tag_radius = 2131165668;
      public static final int tag_width = 2131165669;

      private dimen() {
      }
   }

   public static final class drawable {
      public static final int blue_pill_cta_bg = 2131230880;
      public static final int feed_strip_label_background = 2131230937;
      public static final int material_tag_bg = 2131230980;
      public static final int transparent_material_bg = 2131231078;
      public static final int transparent_material_cta_bg = 2131231079;
      public static final int white_material_bg = 2131231200;
      public static final int white_material_cta_bg = 2131231201;

      private drawable() {
      }
   }

   public static final class id {
      public static final int album = 2131296325;
      public static final int crop = 2131296393;
      public static final int inside = 2131296502;
      public static final int original = 2131296645;

      private id() {
      }
   }

   public static final class string {
      public static final int app_name = 2131755050;

      private string() {
      }
   }

   public static final class style {
      public static final int AdFeedsBanner = 2131820544;
      public static final int AdFeedsStrip = 2131820545;
      public static final int AdFeedsStrip_Right = 2131820546;
      public static final int AdTransparent = 2131820547;
      public static final int AdWhite = 2131820548;
      public static final int FeedsCardTitleTextStyle = 2131820774;
      public static final int FullScreenNativeAd = 2131820775;

      private style() {
      }
   }

   public static final class styleable {
      public static final int[] ArmadaImgViewCompat;
      public static final int ArmadaImgViewCompat_fluytCornerOnLeftBottom = 0;
      public static final int ArmadaImgViewCompat_fluytCornerOnLeftTop = 1;
      public static final int ArmadaImgViewCompat_fluytCornerOnRightBottom = 2;
      public static final int ArmadaImgViewCompat_fluytCornerOnRightTop = 3;
      public static final int ArmadaImgViewCompat_fluytCornerRadius = 4;
      public static final int[] ArmadaMdViewCompat;
      public static final int ArmadaMdViewCompat_fitType = 0;
      public static final int ArmadaMdViewCompat_fluytCornerOnLeftBottom = 1;
      public static final int ArmadaMdViewCompat_fluytCornerOnLeftTop = 2;
      public static final int ArmadaMdViewCompat_fluytCornerOnRightBottom = 3;
      public static final int ArmadaMdViewCompat_fluytCornerOnRightTop = 4;
      public static final int ArmadaMdViewCompat_fluytCornerRadius = 5;
      public static final int ArmadaMdViewCompat_mediaStyle = 6;
      public static final int[] ArmadaViewCompat;
      public static final int ArmadaViewCompat_adBackground = 0;
      public static final int ArmadaViewCompat_adContentPadding = 1;
      public static final int ArmadaViewCompat_adCtaBackground = 2;
      public static final int ArmadaViewCompat_adCtaTextColor = 3;
      public static final int ArmadaViewCompat_adDescriptionTextColor = 4;
      public static final int ArmadaViewCompat_adIconBackground = 5;
      public static final int ArmadaViewCompat_adTag = 6;
      public static final int ArmadaViewCompat_adTagTextColor = 7;
      public static final int ArmadaViewCompat_adTitleBarBackground = 8;
      public static final int ArmadaViewCompat_adTitleTextColor = 9;
      public static final int ArmadaViewCompat_ctaElevation = 10;
      public static final int ArmadaViewCompat_ctaShimmer = 11;

      static {
         ArmadaImgViewCompat = new int[]{2130968895, 2130968896, 2130968897, 2130968898, 2130968899};
         ArmadaMdViewCompat = new int[]{2130968893, 2130968895, 2130968896, 2130968897, 2130968898, 2130968899, 2130969083};
         ArmadaViewCompat = new int[]{2130968611, 2130968612, 2130968613, 2130968614, 2130968615, 2130968616, 2130968619, 2130968620, 2130968621, 2130968622, 2130968819, 2130968820};
      }

      private styleable() {
      }
   }
}
