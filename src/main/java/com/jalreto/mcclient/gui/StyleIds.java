/*
 * Integer ids of style resources, held as public static final int constants. The 105 values are
 * pairwise distinct and fill every value from 0x7f0d0000 to 0x7f0d0068 with no gap, but they are
 * declared out of numeric order, so find an entry by searching for its name or value rather than
 * by position. As compile-time constants they are copied into every class that reads them, so a
 * changed value reaches a caller only when that caller is recompiled. Nothing here checks them
 * against the packaged resources.
 */
package com.jalreto.mcclient.gui;

/**
 * Style resource ids.
 */
public final class StyleIds {

	/**
	 * Inverse entries sit right after the entry they extend: Light_ActionBar_Solid is 0x7f0d0005
	 * and this one is 0x7f0d0006.
	 */
	public static final int Widget_Sherlock_Light_ActionBar_Solid_Inverse = 0x7f0d0006;
	public static final int Theme_PageIndicatorDefaults = 0x7f0d005d;
	public static final int Widget_Sherlock_Light_PopupMenu = 0x7f0d001d;
	public static final int Widget_Sherlock_PopupWindow_ActionMode = 0x7f0d002c;
	/**
	 * Many dark and Light pairs are adjacent, dark first: ActionButton 0x7f0d0010 and Light
	 * 0x7f0d0011, CloseMode 0x7f0d0012 and 0x7f0d0013, Overflow 0x7f0d0014 and 0x7f0d0015.
	 */
	public static final int Widget_Sherlock_ActionButton = 0x7f0d0010;
	/**
	 * Each Sherlock___ entry sits just below the entries that share its tail; these three theme
	 * entries, 0x7f0d0051 to 0x7f0d0053, precede Theme_Sherlock, Theme_Sherlock_Light and
	 * Theme_Sherlock_Light_DarkActionBar at 0x7f0d0054 to 0x7f0d0056.
	 */
	public static final int Sherlock___Theme_Light = 0x7f0d0052;
	public static final int Dialog_ActionMode_Light_DarkActionBar = 0x7f0d0061;
	public static final int TextAppearance_Sherlock_Light_SearchResult_Title = 0x7f0d004f;
	public static final int Widget_Sherlock_Light_ActionButton = 0x7f0d0011;
	public static final int Theme_NoTitleBar_Dark = 0x7f0d0066;
	public static final int DialpadButtonStyle = 0x7f0d0065;
	/**
	 * TextAppearance_Sherlock entries occupy 0x7f0d0036 to 0x7f0d0050 apart from
	 * Sherlock___TextAppearance_Small at 0x7f0d0046; each Inverse text appearance follows its
	 * plain one, here ActionMode_Title 0x7f0d003b then 0x7f0d003c.
	 */
	public static final int TextAppearance_Sherlock_Widget_ActionMode_Title_Inverse = 0x7f0d003c;
	public static final int Widget_Sherlock_Light_Spinner_DropDown_ActionBar = 0x7f0d0025;
	public static final int Theme_Default = 0x7f0d005f;
	public static final int TextAppearance_Sherlock_SearchResult_Title = 0x7f0d004c;
	public static final int Widget_Sherlock_TextView_SpinnerItem = 0x7f0d0032;
	/**
	 * StyledActionBar holds the highest value, 0x7f0d0068, so 0x7f0d0069 is the first value above
	 * the set.
	 */
	public static final int StyledActionBar = 0x7f0d0068;
	public static final int Widget_Sherlock_ActionButton_Overflow = 0x7f0d0014;
	/**
	 * Apart from Widget at 0x7f0d0000, every name without Sherlock has a value from 0x7f0d0059 up,
	 * above all Sherlock entries, which end at 0x7f0d0058.
	 */
	public static final int TextAppearance_SlidingTabActive = 0x7f0d005a;
	public static final int TextAppearance_Sherlock_Widget_TextView_SpinnerItem = 0x7f0d0044;
	public static final int TextAppearance_Sherlock_Widget_ActionBar_Title = 0x7f0d0037;
	public static final int Sherlock___Widget_Holo_DropDownItem = 0x7f0d0029;
	public static final int Styled_ActionMode_Subtitle = 0x7f0d0063;
	public static final int Sherlock___Widget_SearchAutoCompleteTextView = 0x7f0d0033;
	public static final int Sherlock___Theme_DarkActionBar = 0x7f0d0053;
	/**
	 * Widget_Sherlock_ActionBar is 0x7f0d0002 and this Solid form 0x7f0d0003, while the Light
	 * forms are 0x7f0d0004 and 0x7f0d0005, so not every pair is adjacent.
	 */
	public static final int Widget_Sherlock_ActionBar_Solid = 0x7f0d0003;
	public static final int Theme_NoTitleBar_Light = 0x7f0d0067;
	public static final int TextAppearance_Sherlock_Light_Small = 0x7f0d0048;
	/**
	 * The Spinner_DropDown_ActionBar pair is this 0x7f0d0024 and Light 0x7f0d0025, just after
	 * Sherlock___Widget_Holo_Spinner at 0x7f0d0023.
	 */
	public static final int Widget_Sherlock_Spinner_DropDown_ActionBar = 0x7f0d0024;
	public static final int TextAppearance_Sherlock_Widget_DropDownItem = 0x7f0d0045;
	public static final int Widget_Sherlock_DropDownItem_Spinner = 0x7f0d002a;
	public static final int Widget_Sherlock_PopupMenu = 0x7f0d001c;
	public static final int StyledActionMode = 0x7f0d0064;
	public static final int Widget_Sherlock_ActionBar_TabBar = 0x7f0d000a;
	public static final int Widget_Sherlock_ListView_DropDown = 0x7f0d0027;
	public static final int Sherlock___TextAppearance_Small = 0x7f0d0046;
	public static final int Widget_Sherlock_ActionButton_CloseMode = 0x7f0d0012;
	public static final int Theme_Translucent = 0x7f0d005c;
	public static final int Widget_Sherlock_Button_Small = 0x7f0d0021;
	public static final int TextAppearance_Sherlock = 0x7f0d004a;
	public static final int Widget_Sherlock_ProgressBar = 0x7f0d002e;
	public static final int Theme_Sherlock_Light_DarkActionBar = 0x7f0d0056;
	public static final int Widget_Sherlock_Light_SearchAutoCompleteTextView = 0x7f0d0035;
	public static final int Widget_Sherlock_Light_DropDownItem_Spinner = 0x7f0d002b;
	public static final int Styled_ActionMode_Title = 0x7f0d0062;
	/**
	 * The Sherlock theme entries end with the NoActionBar forms, 0x7f0d0057 and Light 0x7f0d0058.
	 */
	public static final int Theme_Sherlock_NoActionBar = 0x7f0d0057;
	public static final int Widget_Sherlock_Light_ActionMode = 0x7f0d0018;
	public static final int Theme_Sherlock_Light = 0x7f0d0055;
	public static final int TextAppearance_Sherlock_Widget_ActionMode_Title = 0x7f0d003b;
	public static final int Widget_Sherlock_Light_ActionMode_Inverse = 0x7f0d0019;
	/**
	 * TabBar, TabView and TabText each come as dark, Light and Light Inverse in a row, for example
	 * TabBar 0x7f0d000a, 0x7f0d000b and 0x7f0d000c.
	 */
	public static final int Widget_Sherlock_Light_ActionBar_TabBar_Inverse = 0x7f0d000c;
	public static final int Widget_Sherlock_ActionBar_TabView = 0x7f0d0007;
	public static final int Widget_Sherlock_Light_ActivityChooserView = 0x7f0d0020;
	public static final int Widget_Sherlock_Light_ProgressBar_Horizontal = 0x7f0d0031;
	public static final int Theme_Sherlock_Light_NoActionBar = 0x7f0d0058;
	public static final int TextAppearance_Sherlock_SearchResult_Subtitle = 0x7f0d004d;
	public static final int TextAppearance_SlidingTabNormal = 0x7f0d0059;
	/**
	 * Widget holds the lowest value, 0x7f0d0000.
	 */
	public static final int Widget = 0x7f0d0000;
	public static final int Widget_Sherlock_Light_ActionBar = 0x7f0d0004;
	/**
	 * ProgressBar and its Horizontal form pair as 0x7f0d002e with 0x7f0d002f and 0x7f0d0030 with
	 * 0x7f0d0031, dark before Light.
	 */
	public static final int Widget_Sherlock_ProgressBar_Horizontal = 0x7f0d0030;
	public static final int Widget_Sherlock_Light_ActionBar_TabBar = 0x7f0d000b;
	public static final int TextAppearance_Sherlock_SearchResult = 0x7f0d004b;
	public static final int Widget_Sherlock_Light_ListPopupWindow = 0x7f0d001b;
	public static final int Widget_Sherlock_ActionBar = 0x7f0d0002;
	public static final int Widget_Sherlock_Light_ActionBar_TabView = 0x7f0d0008;
	public static final int TextAppearance_Sherlock_Widget_PopupMenu_Large = 0x7f0d0040;
	public static final int Widget_Sherlock_Light_ActionButton_CloseMode = 0x7f0d0013;
	public static final int TextAppearance_Sherlock_Light_SearchResult_Subtitle = 0x7f0d0050;
	public static final int Widget_Sherlock_ActionBar_TabText = 0x7f0d000d;
	public static final int Widget_Sherlock_ListPopupWindow = 0x7f0d001a;
	public static final int Sherlock___Theme = 0x7f0d0051;
	public static final int Sherlock___Widget_ActionBar = 0x7f0d0001;
	public static final int TextAppearance_Sherlock_Light_Widget_PopupMenu_Small = 0x7f0d0043;
	public static final int Widget_Sherlock_SearchAutoCompleteTextView = 0x7f0d0034;
	public static final int Widget_Sherlock_ActionMode = 0x7f0d0017;
	public static final int TextAppearance_Sherlock_Widget_PopupMenu = 0x7f0d003f;
	public static final int Widget_Sherlock_Light_ProgressBar = 0x7f0d002f;
	public static final int TextAppearance_Sherlock_Widget_DropDownHint = 0x7f0d0049;
	public static final int Widget_TitlePageIndicator = 0x7f0d005e;
	public static final int Widget_Sherlock_Light_ListView_DropDown = 0x7f0d0028;
	public static final int TextAppearance_Sherlock_Widget_ActionBar_Title_Inverse = 0x7f0d0038;
	public static final int TextAppearance_Tab = 0x7f0d005b;
	public static final int Widget_Sherlock_Light_ActionBar_Solid = 0x7f0d0005;
	public static final int Widget_Sherlock_Light_Button_Small = 0x7f0d0022;
	public static final int Sherlock___Widget_Holo_ListView = 0x7f0d0026;
	public static final int TextAppearance_Sherlock_Widget_ActionBar_Subtitle = 0x7f0d0039;
	public static final int TextAppearance_Sherlock_Light_Widget_PopupMenu_Large = 0x7f0d0041;
	public static final int Widget_Sherlock_Light_ActionBar_TabText_Inverse = 0x7f0d000f;
	public static final int TextAppearance_Sherlock_Widget_ActionBar_Menu = 0x7f0d0036;
	public static final int Sherlock___Widget_Holo_Spinner = 0x7f0d0023;
	public static final int Widget_Sherlock_Light_ActionBar_TabText = 0x7f0d000e;
	public static final int TextAppearance_Sherlock_Small = 0x7f0d0047;
	public static final int TextAppearance_Sherlock_Widget_ActionMode_Subtitle = 0x7f0d003d;
	public static final int Widget_Sherlock_Light_ActionBar_TabView_Inverse = 0x7f0d0009;
	public static final int TextAppearance_Sherlock_Widget_PopupMenu_Small = 0x7f0d0042;
	public static final int TextAppearance_Sherlock_Widget_ActionBar_Subtitle_Inverse = 0x7f0d003a;
	public static final int TextAppearance_Sherlock_Light_SearchResult = 0x7f0d004e;
	public static final int Theme_Dialog_Light = 0x7f0d0060;
	public static final int TextAppearance_Sherlock_Widget_ActionMode_Subtitle_Inverse = 0x7f0d003e;
	public static final int Theme_Sherlock = 0x7f0d0054;
	public static final int Sherlock___Widget_ActionMode = 0x7f0d0016;
	public static final int Sherlock___Widget_ActivityChooserView = 0x7f0d001e;
	public static final int Widget_Sherlock_ActivityChooserView = 0x7f0d001f;
	public static final int Widget_Sherlock_Light_ActionButton_Overflow = 0x7f0d0015;
	public static final int Widget_Sherlock_Light_PopupWindow_ActionMode = 0x7f0d002d;

}
