/*
 * Declares 664 named int constants and nothing else: no methods, no instance state and no static
 * initializer logic. Each field is public, static and final with a literal value, so other code
 * reads the numbers by name and nothing here changes at run time. The values are all distinct and
 * together fill every integer from 2131492864 to 2131493527 without a gap, since 2131493527 -
 * 2131492864 + 1 = 664. The fields are listed by name, uppercase names before lowercase ones, so a
 * field's place in the list says nothing about its value.
 */
package com.jalreto.mcclient.gui;

/**
 * Every field is a constant variable under the Java language rules, because it is static final, of
 * primitive type, and set from a literal. The compiler copies such values into each class that
 * names them. So a changed number here reaches callers only after they are recompiled too. Such
 * constants can also serve as switch case labels. Because the values are distinct, two of these
 * names can share one switch without a duplicate-label compile error.
 */
public final class StringResourceIds {
    /**
     * DTMF_ID_101 through DTMF_ID_195 take consecutive values. Each equals its name's number plus
     * 2131493099. For example, 101 + 2131493099 = 2131493200, and 195 + 2131493099 = 2131493294.
     * The offset only holds inside this run, so don't use it to work out a value for a name in
     * another run.
     */
    public static final int DTMF_ID_101 = 2131493200;
    public static final int DTMF_ID_102 = 2131493201;
    public static final int DTMF_ID_103 = 2131493202;
    public static final int DTMF_ID_104 = 2131493203;
    public static final int DTMF_ID_105 = 2131493204;
    public static final int DTMF_ID_106 = 2131493205;
    public static final int DTMF_ID_107 = 2131493206;
    public static final int DTMF_ID_108 = 2131493207;
    public static final int DTMF_ID_109 = 2131493208;
    public static final int DTMF_ID_110 = 2131493209;
    public static final int DTMF_ID_111 = 2131493210;
    public static final int DTMF_ID_112 = 2131493211;
    public static final int DTMF_ID_113 = 2131493212;
    public static final int DTMF_ID_114 = 2131493213;
    public static final int DTMF_ID_115 = 2131493214;
    public static final int DTMF_ID_116 = 2131493215;
    public static final int DTMF_ID_117 = 2131493216;
    public static final int DTMF_ID_118 = 2131493217;
    public static final int DTMF_ID_119 = 2131493218;
    public static final int DTMF_ID_120 = 2131493219;
    public static final int DTMF_ID_121 = 2131493220;
    public static final int DTMF_ID_122 = 2131493221;
    public static final int DTMF_ID_123 = 2131493222;
    public static final int DTMF_ID_124 = 2131493223;
    public static final int DTMF_ID_125 = 2131493224;
    public static final int DTMF_ID_126 = 2131493225;
    public static final int DTMF_ID_127 = 2131493226;
    public static final int DTMF_ID_128 = 2131493227;
    public static final int DTMF_ID_129 = 2131493228;
    public static final int DTMF_ID_130 = 2131493229;
    public static final int DTMF_ID_131 = 2131493230;
    public static final int DTMF_ID_132 = 2131493231;
    public static final int DTMF_ID_133 = 2131493232;
    public static final int DTMF_ID_134 = 2131493233;
    public static final int DTMF_ID_135 = 2131493234;
    public static final int DTMF_ID_136 = 2131493235;
    public static final int DTMF_ID_137 = 2131493236;
    public static final int DTMF_ID_138 = 2131493237;
    public static final int DTMF_ID_139 = 2131493238;
    public static final int DTMF_ID_140 = 2131493239;
    public static final int DTMF_ID_141 = 2131493240;
    public static final int DTMF_ID_142 = 2131493241;
    public static final int DTMF_ID_143 = 2131493242;
    public static final int DTMF_ID_144 = 2131493243;
    public static final int DTMF_ID_145 = 2131493244;
    public static final int DTMF_ID_146 = 2131493245;
    public static final int DTMF_ID_147 = 2131493246;
    public static final int DTMF_ID_148 = 2131493247;
    /**
     * In the middle of the first run, DTMF_ID_149 = 149 + 2131493099 = 2131493248. That agrees
     * with the fixed offset.
     */
    public static final int DTMF_ID_149 = 2131493248;
    public static final int DTMF_ID_150 = 2131493249;
    public static final int DTMF_ID_151 = 2131493250;
    public static final int DTMF_ID_152 = 2131493251;
    public static final int DTMF_ID_153 = 2131493252;
    public static final int DTMF_ID_154 = 2131493253;
    public static final int DTMF_ID_155 = 2131493254;
    public static final int DTMF_ID_156 = 2131493255;
    public static final int DTMF_ID_157 = 2131493256;
    public static final int DTMF_ID_158 = 2131493257;
    public static final int DTMF_ID_159 = 2131493258;
    public static final int DTMF_ID_160 = 2131493259;
    public static final int DTMF_ID_161 = 2131493260;
    public static final int DTMF_ID_162 = 2131493261;
    public static final int DTMF_ID_163 = 2131493262;
    public static final int DTMF_ID_164 = 2131493263;
    public static final int DTMF_ID_165 = 2131493264;
    public static final int DTMF_ID_166 = 2131493265;
    public static final int DTMF_ID_167 = 2131493266;
    public static final int DTMF_ID_168 = 2131493267;
    public static final int DTMF_ID_169 = 2131493268;
    public static final int DTMF_ID_170 = 2131493269;
    public static final int DTMF_ID_171 = 2131493270;
    public static final int DTMF_ID_172 = 2131493271;
    public static final int DTMF_ID_173 = 2131493272;
    public static final int DTMF_ID_174 = 2131493273;
    public static final int DTMF_ID_175 = 2131493274;
    public static final int DTMF_ID_176 = 2131493275;
    public static final int DTMF_ID_177 = 2131493276;
    public static final int DTMF_ID_178 = 2131493277;
    public static final int DTMF_ID_179 = 2131493278;
    public static final int DTMF_ID_180 = 2131493279;
    public static final int DTMF_ID_181 = 2131493280;
    public static final int DTMF_ID_182 = 2131493281;
    public static final int DTMF_ID_183 = 2131493282;
    public static final int DTMF_ID_184 = 2131493283;
    public static final int DTMF_ID_185 = 2131493284;
    public static final int DTMF_ID_186 = 2131493285;
    public static final int DTMF_ID_187 = 2131493286;
    public static final int DTMF_ID_188 = 2131493287;
    public static final int DTMF_ID_189 = 2131493288;
    public static final int DTMF_ID_190 = 2131493289;
    public static final int DTMF_ID_191 = 2131493290;
    public static final int DTMF_ID_192 = 2131493291;
    public static final int DTMF_ID_193 = 2131493292;
    public static final int DTMF_ID_194 = 2131493293;
    /**
     * DTMF_ID_195 ends the first run at 2131493294. The very next integer, 2131493295, goes to
     * DTMF_ID_201, with no unused value between them.
     */
    public static final int DTMF_ID_195 = 2131493294;
    /**
     * The names jump from 195 to 201, a step of six, but the values step by only one, from
     * 2131493294 to 2131493295. So the offset for this run is 2131493094, not 2131493099.
     * DTMF_ID_201 = 201 + 2131493094 = 2131493295.
     */
    public static final int DTMF_ID_201 = 2131493295;
    public static final int DTMF_ID_202 = 2131493296;
    public static final int DTMF_ID_203 = 2131493297;
    public static final int DTMF_ID_204 = 2131493298;
    public static final int DTMF_ID_205 = 2131493299;
    public static final int DTMF_ID_206 = 2131493300;
    public static final int DTMF_ID_207 = 2131493301;
    public static final int DTMF_ID_208 = 2131493302;
    public static final int DTMF_ID_209 = 2131493303;
    public static final int DTMF_ID_210 = 2131493304;
    public static final int DTMF_ID_211 = 2131493305;
    public static final int DTMF_ID_212 = 2131493306;
    public static final int DTMF_ID_213 = 2131493307;
    public static final int DTMF_ID_214 = 2131493308;
    public static final int DTMF_ID_215 = 2131493309;
    public static final int DTMF_ID_216 = 2131493310;
    public static final int DTMF_ID_217 = 2131493311;
    public static final int DTMF_ID_218 = 2131493312;
    public static final int DTMF_ID_219 = 2131493313;
    public static final int DTMF_ID_220 = 2131493314;
    public static final int DTMF_ID_221 = 2131493315;
    public static final int DTMF_ID_222 = 2131493316;
    public static final int DTMF_ID_223 = 2131493317;
    public static final int DTMF_ID_224 = 2131493318;
    public static final int DTMF_ID_225 = 2131493319;
    public static final int DTMF_ID_226 = 2131493320;
    public static final int DTMF_ID_227 = 2131493321;
    public static final int DTMF_ID_228 = 2131493322;
    public static final int DTMF_ID_229 = 2131493323;
    public static final int DTMF_ID_230 = 2131493324;
    public static final int DTMF_ID_231 = 2131493325;
    public static final int DTMF_ID_232 = 2131493326;
    public static final int DTMF_ID_233 = 2131493327;
    public static final int DTMF_ID_234 = 2131493328;
    public static final int DTMF_ID_235 = 2131493329;
    public static final int DTMF_ID_236 = 2131493330;
    public static final int DTMF_ID_237 = 2131493331;
    public static final int DTMF_ID_238 = 2131493332;
    public static final int DTMF_ID_239 = 2131493333;
    public static final int DTMF_ID_240 = 2131493334;
    public static final int DTMF_ID_241 = 2131493335;
    public static final int DTMF_ID_242 = 2131493336;
    public static final int DTMF_ID_243 = 2131493337;
    public static final int DTMF_ID_244 = 2131493338;
    public static final int DTMF_ID_245 = 2131493339;
    public static final int DTMF_ID_246 = 2131493340;
    public static final int DTMF_ID_247 = 2131493341;
    public static final int DTMF_ID_248 = 2131493342;
    public static final int DTMF_ID_249 = 2131493343;
    /**
     * A check inside the second run: DTMF_ID_250 = 250 + 2131493094 = 2131493344.
     */
    public static final int DTMF_ID_250 = 2131493344;
    public static final int DTMF_ID_251 = 2131493345;
    public static final int DTMF_ID_252 = 2131493346;
    public static final int DTMF_ID_253 = 2131493347;
    public static final int DTMF_ID_254 = 2131493348;
    public static final int DTMF_ID_255 = 2131493349;
    public static final int DTMF_ID_256 = 2131493350;
    public static final int DTMF_ID_257 = 2131493351;
    public static final int DTMF_ID_258 = 2131493352;
    public static final int DTMF_ID_259 = 2131493353;
    public static final int DTMF_ID_260 = 2131493354;
    public static final int DTMF_ID_261 = 2131493355;
    public static final int DTMF_ID_262 = 2131493356;
    public static final int DTMF_ID_263 = 2131493357;
    public static final int DTMF_ID_264 = 2131493358;
    public static final int DTMF_ID_265 = 2131493359;
    public static final int DTMF_ID_266 = 2131493360;
    public static final int DTMF_ID_267 = 2131493361;
    public static final int DTMF_ID_268 = 2131493362;
    public static final int DTMF_ID_269 = 2131493363;
    public static final int DTMF_ID_270 = 2131493364;
    public static final int DTMF_ID_271 = 2131493365;
    public static final int DTMF_ID_272 = 2131493366;
    public static final int DTMF_ID_273 = 2131493367;
    public static final int DTMF_ID_274 = 2131493368;
    public static final int DTMF_ID_275 = 2131493369;
    public static final int DTMF_ID_276 = 2131493370;
    public static final int DTMF_ID_277 = 2131493371;
    public static final int DTMF_ID_278 = 2131493372;
    public static final int DTMF_ID_279 = 2131493373;
    public static final int DTMF_ID_280 = 2131493374;
    public static final int DTMF_ID_281 = 2131493375;
    public static final int DTMF_ID_282 = 2131493376;
    public static final int DTMF_ID_283 = 2131493377;
    public static final int DTMF_ID_284 = 2131493378;
    public static final int DTMF_ID_285 = 2131493379;
    public static final int DTMF_ID_286 = 2131493380;
    public static final int DTMF_ID_287 = 2131493381;
    public static final int DTMF_ID_288 = 2131493382;
    public static final int DTMF_ID_289 = 2131493383;
    public static final int DTMF_ID_290 = 2131493384;
    public static final int DTMF_ID_291 = 2131493385;
    public static final int DTMF_ID_292 = 2131493386;
    public static final int DTMF_ID_293 = 2131493387;
    public static final int DTMF_ID_294 = 2131493388;
    /**
     * DTMF_ID_295 ends the second run at 2131493389. The next 64 values, 2131493390 through
     * 2131493453, belong to other names such as recentCalls_editNumberBeforeCall and
     * call_card_via_office. The DTMF runs pick up again only at 2131493454.
     */
    public static final int DTMF_ID_295 = 2131493389;
    /**
     * DTMF_ID_700 through DTMF_ID_715 run from 2131493454 to 2131493469. Here the offset is
     * 2131492754, since 700 + 2131492754 = 2131493454 and 715 + 2131492754 = 2131493469.
     */
    public static final int DTMF_ID_700 = 2131493454;
    public static final int DTMF_ID_701 = 2131493455;
    public static final int DTMF_ID_702 = 2131493456;
    public static final int DTMF_ID_703 = 2131493457;
    public static final int DTMF_ID_704 = 2131493458;
    public static final int DTMF_ID_705 = 2131493459;
    public static final int DTMF_ID_706 = 2131493460;
    public static final int DTMF_ID_707 = 2131493461;
    public static final int DTMF_ID_708 = 2131493462;
    public static final int DTMF_ID_709 = 2131493463;
    public static final int DTMF_ID_710 = 2131493464;
    public static final int DTMF_ID_711 = 2131493465;
    public static final int DTMF_ID_712 = 2131493466;
    public static final int DTMF_ID_713 = 2131493467;
    public static final int DTMF_ID_714 = 2131493468;
    public static final int DTMF_ID_715 = 2131493469;
    /**
     * The names jump from 715 to 770, but the values go straight on from 2131493469 to 2131493470.
     * So the offset here is 2131492700. DTMF_ID_776 = 776 + 2131492700 = 2131493476, and the next
     * value, 2131493477, belongs to connecting.
     */
    public static final int DTMF_ID_770 = 2131493470;
    public static final int DTMF_ID_771 = 2131493471;
    public static final int DTMF_ID_772 = 2131493472;
    public static final int DTMF_ID_773 = 2131493473;
    public static final int DTMF_ID_774 = 2131493474;
    public static final int DTMF_ID_775 = 2131493475;
    public static final int DTMF_ID_776 = 2131493476;
    /**
     * The name is spelled EXCUTE, and any caller must use that exact spelling. Its value,
     * 2131493482, falls between more_clients_alert_msg (2131493481) and field_not_set_alert
     * (2131493483).
     */
    public static final int EXCUTE_CALL_THROUGH = 2131493482;
    /**
     * The EXTRA_FEATURE names are not one block of values. HANDOVER, VOICEMAIL, SIM_SWITCH and
     * HERO_CALL take 2131493196 through 2131493199, just below DTMF_ID_101 at 2131493200.
     * FORWARDINF_STATUS, at 2131493418, sits between bluetooth_off (2131493417) and
     * call_forwarding_not_available (2131493419).
     */
    public static final int EXTRA_FEATURE_FORWARDINF_STATUS = 2131493418;
    public static final int EXTRA_FEATURE_HANDOVER = 2131493196;
    public static final int EXTRA_FEATURE_HERO_CALL = 2131493199;
    public static final int EXTRA_FEATURE_SIM_SWITCH = 2131493198;
    public static final int EXTRA_FEATURE_VOICEMAIL = 2131493197;
    /**
     * Searching starts with a capital letter, so it sorts before the lowercase names. Its value,
     * 2131493415, lies between please_wait (2131493414) and bluetooth_on (2131493416).
     */
    public static final int Searching = 2131493415;
    /**
     * In several of the path pairs, the dtfm path is one below its config path: 2131492886 and
     * 2131492887, 2131492888 and 2131492889, 2131492890 and 2131492891. The lone path constants
     * after them fill 2131492892 through 2131492909.
     */
    public static final int aastra_config_file_full_path = 2131492887;
    /**
     * The received, restart, download-failure, factory-reset and sim-switch titles and choices
     * fill 2131493165 through 2131493176. Most titles sit one below their choice:
     * restart_client_title 2131493170 with restart_choice 2131493171, download_failure 2131493172
     * and 2131493173, factory_reset 2131493174 and 2131493175. The received title is the
     * exception: 2131493165, against a choice at 2131493169, because the three other received
     * titles take 2131493166 to 2131493168 in between.
     */
    public static final int aastra_config_settings_received_title = 2131493166;
    public static final int aastra_dtfm_config_files_full_path = 2131492886;
    public static final int aastra_license_reset_settings_received_title = 2131493168;
    public static final int aastra_license_settings_received_title = 2131493167;
    /**
     * The settings constants in this prefixed block fill 2131493011 through 2131493056. Their
     * values follow a different order from their names: aboutinfo is 2131493011, autologin
     * 2131493012 and usercallnumber 2131493013, while alarmnumber, listed second, is 2131493025.
     */
    public static final int aastra_settings_aboutinfo_settings = 2131493011;
    public static final int aastra_settings_alarmnumber_settings = 2131493025;
    public static final int aastra_settings_autologin_settings = 2131493012;
    public static final int aastra_settings_autostart_settings = 2131493033;
    public static final int aastra_settings_dialmode_settings = 2131493030;
    public static final int aastra_settings_download_failure_choice = 2131493173;
    public static final int aastra_settings_download_failure_title = 2131493172;
    public static final int aastra_settings_dtmfdelay_settings = 2131493023;
    public static final int aastra_settings_extendeddtmf_settings = 2131493022;
    public static final int aastra_settings_factory_reset_choice = 2131493175;
    public static final int aastra_settings_factory_reset_title = 2131493174;
    public static final int aastra_settings_fastforwardnumber_settings = 2131493031;
    public static final int aastra_settings_hidefeature_settings = 2131493027;
    public static final int aastra_settings_hidesettings_settings = 2131493026;
    public static final int aastra_settings_identification_clip_settings = 2131493054;
    public static final int aastra_settings_internal_extension_length = 2131493052;
    public static final int aastra_settings_keyboardautolockinterval_settings = 2131493029;
    public static final int aastra_settings_keypad_autolock_period_settings = 2131493055;
    /**
     * Each _label field in this block is one above its base field. keypad_autolock_period_settings
     * is 2131493055 and its label is 2131493056. The same holds for calling_number (2131493035 and
     * 2131493036), phone_number (2131493037 and 2131493038), customized_feature (2131493046 and
     * 2131493047) and simnumber (2131493049 and 2131493050).
     */
    public static final int aastra_settings_keypad_autolock_period_settings_label = 2131493056;
    public static final int aastra_settings_mcconfig_calling_number_settings = 2131493035;
    public static final int aastra_settings_mcconfig_calling_number_settings_label = 2131493036;
    /**
     * The server host and port fields pair up by value. cbserverhost is 2131493039 and
     * cbserverport 2131493040; lcrserverhost is 2131493041 and lcrserverport 2131493042.
     */
    public static final int aastra_settings_mcconfig_cbserverhost_settings = 2131493039;
    public static final int aastra_settings_mcconfig_cbserverport_settings = 2131493040;
    public static final int aastra_settings_mcconfig_custom_dialer_settings = 2131493048;
    public static final int aastra_settings_mcconfig_customized_feature_settings = 2131493046;
    public static final int aastra_settings_mcconfig_customized_feature_settings_label = 2131493047;
    public static final int aastra_settings_mcconfig_ecn_number_settings = 2131493044;
    public static final int aastra_settings_mcconfig_lcr_download_interval_settings = 2131493045;
    public static final int aastra_settings_mcconfig_lcr_settings = 2131493034;
    public static final int aastra_settings_mcconfig_lcrserverhost_settings = 2131493041;
    public static final int aastra_settings_mcconfig_lcrserverport_settings = 2131493042;
    public static final int aastra_settings_mcconfig_operator_supp_dialing_settings = 2131493043;
    public static final int aastra_settings_mcconfig_phone_number_settings = 2131493037;
    public static final int aastra_settings_mcconfig_phone_number_settings_label = 2131493038;
    public static final int aastra_settings_minimumexternallength_settings = 2131493028;
    public static final int aastra_settings_mtcnumber_settings = 2131493019;
    public static final int aastra_settings_mwiclip_settings = 2131493018;
    public static final int aastra_settings_pbxdialinginnumber_settings = 2131493015;
    public static final int aastra_settings_pbxexchangeaccessbuisneddcode_settings = 2131493020;
    public static final int aastra_settings_pbxinternationalaccesscode_settings = 2131493021;
    public static final int aastra_settings_pbxversion_settings = 2131493024;
    public static final int aastra_settings_pin_settings = 2131493014;
    public static final int aastra_settings_received_choice = 2131493169;
    public static final int aastra_settings_received_title = 2131493165;
    public static final int aastra_settings_restart_choice = 2131493171;
    public static final int aastra_settings_restart_client_title = 2131493170;
    public static final int aastra_settings_setadditionalconfigtodefault_settings = 2131493032;
    public static final int aastra_settings_sim_switch_title = 2131493176;
    public static final int aastra_settings_simnumber_settings = 2131493049;
    public static final int aastra_settings_simnumber_settings_label = 2131493050;
    public static final int aastra_settings_takenumber_settings = 2131493017;
    public static final int aastra_settings_termination_character = 2131493053;
    public static final int aastra_settings_travelsim_settings = 2131493051;
    public static final int aastra_settings_usercallnumber_settings = 2131493013;
    public static final int aastra_settings_voicemailnumber_settings = 2131493016;
    /**
     * The double-underscore group holds the lowest values in the class, 2131492864 through
     * 2131492876. The searchview fields run search 2131492872, query 2131492873, clear 2131492874,
     * submit 2131492875 and voice 2131492876, an order that differs from their listing. The two
     * shareactionprovider fields, 2131492870 and 2131492871, come between chooser 2131492869 and
     * search.
     */
    public static final int abs__action_bar_home_description = 2131492864;
    public static final int abs__action_bar_up_description = 2131492865;
    public static final int abs__action_menu_overflow_description = 2131492866;
    public static final int abs__action_mode_done = 2131492867;
    public static final int abs__activity_chooser_view_see_all = 2131492868;
    public static final int abs__activitychooserview_choose_application = 2131492869;
    public static final int abs__searchview_description_clear = 2131492874;
    public static final int abs__searchview_description_query = 2131492873;
    public static final int abs__searchview_description_search = 2131492872;
    public static final int abs__searchview_description_submit = 2131492875;
    public static final int abs__searchview_description_voice = 2131492876;
    public static final int abs__shareactionprovider_share_with = 2131492870;
    public static final int abs__shareactionprovider_share_with_application = 2131492871;
    /**
     * activate_dyn_mic_volume (2131493074) sits between max_loops_label (2131493073) and
     * peak_threshold (2131493075), not beside the activation fields. Those fill 2131493184 through
     * 2131493195: request_activate 2131493184, request_close 2131493185, request 2131493186,
     * request_message 2131493187, then result success 2131493188, failed 2131493189,
     * success_message 2131493190 and fail_message 2131493191.
     */
    public static final int activate_dyn_mic_volume = 2131493074;
    public static final int activate_later = 2131493194;
    public static final int activation_remainder = 2131493193;
    public static final int activation_request = 2131493186;
    public static final int activation_request_activate = 2131493184;
    public static final int activation_request_close = 2131493185;
    public static final int activation_request_message = 2131493187;
    public static final int activation_result_title_fail_message = 2131493191;
    public static final int activation_result_title_failed = 2131493189;
    public static final int activation_result_title_success = 2131493188;
    public static final int activation_result_title_success_message = 2131493190;
    public static final int activation_trial_period = 2131493195;
    /**
     * add (2131493426) belongs to a run from 2131493423 to 2131493437: dialog_decline, edit, name,
     * add, the quickdial fields, manually, move, sort, dialog_confirm, start,
     * sim_switched_button_later, no_suggestions and all_contacts.
     */
    public static final int add = 2131493426;
    public static final int admin_settings = 2131493488;
    public static final int all_contacts = 2131493437;
    public static final int already_activated = 2131493192;
    /**
     * The general config names run in sequence: config_file_full_path 2131492881, config_file_name
     * 2131492882, dtmf_config_file_name 2131492883, alternative_dtmf_config_file_name 2131492884
     * and dtfm_config_files_full_path 2131492885. The dtmf and dtfm spellings are separate fields.
     */
    public static final int alternative_dtmf_config_file_name = 2131492884;
    public static final int amcplus_config_file_full_path = 2131492889;
    public static final int amcplus_dtfm_config_files_full_path = 2131492888;
    public static final int an_mcphone_config_file_full_path = 2131492907;
    public static final int anonymous_call_prefix = 2131493008;
    public static final int answer_call = 2131493129;
    public static final int anywhere_config_file_full_path = 2131492898;
    public static final int app_name = 2131493077;
    public static final int avc_one_config_file_full_path = 2131492905;
    /**
     * The four highest values in the class run bad_call_quality_alert 2131493524,
     * ignore_battery_optimizations_needed_toast 2131493525, system_battery_optimization 2131493526
     * and battery_optimizations_ignored_already_toast 2131493527.
     */
    public static final int bad_call_quality_alert = 2131493524;
    public static final int battery_optimizations_ignored_already_toast = 2131493527;
    public static final int belgacom_dtfm_config_files_full_path = 2131492901;
    public static final int bluetooth_off = 2131493417;
    public static final int bluetooth_on = 2131493416;
    public static final int blustar_web = 2131493514;
    public static final int bms_config_file_full_path = 2131492891;
    public static final int bms_dtfm_config_files_full_path = 2131492890;
    public static final int bogus_contact_alert = 2131493498;
    public static final int call_after_handover_via_gsm = 2131493497;
    public static final int call_after_handover_via_wifi = 2131493496;
    /**
     * The call_card_ fields (with an underscore) differ from the callcard_ fields below only by
     * that underscore, and they use far apart values. The states dialing, incoming_call, end_call,
     * on_hold and callback take 2131493438 through 2131493442, and menu_call_details is
     * 2131493443. call_card_state_held is 2131493501 and call_card_menu_mic_volume is 2131493487.
     */
    public static final int call_card_menu_call_details = 2131493443;
    public static final int call_card_menu_mic_volume = 2131493487;
    public static final int call_card_state_callback = 2131493442;
    public static final int call_card_state_dialing = 2131493438;
    public static final int call_card_state_end_call = 2131493440;
    public static final int call_card_state_held = 2131493501;
    public static final int call_card_state_incoming_call = 2131493439;
    public static final int call_card_state_on_hold = 2131493441;
    public static final int call_card_via_office = 2131493453;
    public static final int call_forwarding_not_available = 2131493419;
    public static final int call_not_muted_anymore = 2131493486;
    public static final int call_via_gsm = 2131493492;
    public static final int call_voip_via_3g = 2131493495;
    public static final int call_voip_via_wifi = 2131493494;
    public static final int callback_via_gsm = 2131493493;
    /**
     * callcard_utitle_ fields fill 2131493134 through 2131493140 (failed, endcall, incall,
     * incoming, dialing, callback, callforwarding). callcard_ltitle_ fields then fill 2131493141
     * through 2131493147 (dialing, in_progress, conf_call, incoming_call, call_ended, on_hold,
     * hanging_up).
     */
    public static final int callcard_ltitle_call_ended = 2131493145;
    public static final int callcard_ltitle_conf_call = 2131493143;
    public static final int callcard_ltitle_dialing = 2131493141;
    public static final int callcard_ltitle_hanging_up = 2131493147;
    public static final int callcard_ltitle_in_progress = 2131493142;
    public static final int callcard_ltitle_incoming_call = 2131493144;
    public static final int callcard_ltitle_on_hold = 2131493146;
    public static final int callcard_utitle_callback = 2131493139;
    public static final int callcard_utitle_callforwarding = 2131493140;
    public static final int callcard_utitle_dialing = 2131493138;
    public static final int callcard_utitle_endcall = 2131493135;
    public static final int callcard_utitle_failed = 2131493134;
    public static final int callcard_utitle_incall = 2131493136;
    public static final int callcard_utitle_incoming = 2131493137;
    public static final int change_presence_state = 2131493445;
    public static final int chat = 2131493449;
    /**
     * The five choose_call_type fields run reg_enterprise 2131493148, reg_gsm 2131493149,
     * unreg_enterprise 2131493150, unreg_enterprise_callback 2131493151 and unreg_gsm 2131493152.
     */
    public static final int choose_call_type_reg_enterprise = 2131493148;
    public static final int choose_call_type_reg_gsm = 2131493149;
    public static final int choose_call_type_unreg_enterprise = 2131493150;
    public static final int choose_call_type_unreg_enterprise_callback = 2131493151;
    public static final int choose_call_type_unreg_gsm = 2131493152;
    public static final int clip_log = 2131493069;
    public static final int close_drawer = 2131493512;
    public static final int confCall = 2131493122;
    public static final int config_file_full_path = 2131492881;
    public static final int config_file_name = 2131492882;
    public static final int configure_ota_url_manually = 2131493491;
    public static final int connecting = 2131493477;
    /**
     * The contact card fields fill 2131492918 through 2131492929. contact_card is 2131492918, n
     * 2131492919 and fn 2131492920, followed by cell, home, work, email_work, pager, fax, other,
     * main and callback.
     */
    public static final int contact_card = 2131492918;
    public static final int contact_card_email_work = 2131492924;
    public static final int contact_card_fn = 2131492920;
    public static final int contact_card_n = 2131492919;
    public static final int contact_card_tel_callback = 2131492929;
    public static final int contact_card_tel_cell = 2131492921;
    public static final int contact_card_tel_fax = 2131492926;
    public static final int contact_card_tel_home = 2131492922;
    public static final int contact_card_tel_main = 2131492928;
    public static final int contact_card_tel_other = 2131492927;
    public static final int contact_card_tel_pager = 2131492925;
    public static final int contact_card_tel_work = 2131492923;
    public static final int copy_to_clipboard = 2131493516;
    public static final int corporate_phonebook_request_failed = 2131493095;
    public static final int could_not_write_to_external_storage = 2131493108;
    /**
     * crash_dialog_header (2131492877) comes right after the top of the double-underscore group.
     * It is followed by favorites 2131492878, favorites_add 2131492879 and feature_dnd_active
     * 2131492880.
     */
    public static final int crash_dialog_header = 2131492877;
    public static final int data_privacy = 2131493523;
    /**
     * The dialog button fields are scattered. dialog_ok is 2131493101 and dialog_cancel
     * 2131493102, but dialog_decline is 2131493423, dialog_confirm 2131493433 and dialog_approve
     * 2131493522.
     */
    public static final int dialerKeyboardHintText = 2131493127;
    public static final int dialog_approve = 2131493522;
    public static final int dialog_cancel = 2131493102;
    public static final int dialog_confirm = 2131493433;
    public static final int dialog_decline = 2131493423;
    public static final int dialog_ok = 2131493101;
    public static final int digital_phone_config_file_full_path = 2131492909;
    public static final int dnd = 2131493076;
    public static final int download_failed = 2131493093;
    public static final int download_succeed = 2131493092;
    public static final int download_try_again = 2131493094;
    public static final int dtfm_config_files_full_path = 2131492885;
    public static final int dtmfDialpadHandleLabel = 2131493128;
    public static final int dtmfDialpadHintText = 2131493126;
    public static final int dtmf_config_file_name = 2131492883;
    /**
     * The dual_mode_settings fields fill 2131492940 through 2131492949. Where a _summary field
     * exists it is one above its base: network_mode 2131492941 and 2131492942, gprs_settings
     * 2131492943 and 2131492944. log_level (2131492940) and voip_3g (2131492945) have no summary.
     */
    public static final int dual_mode_settings_dial_mode = 2131492946;
    public static final int dual_mode_settings_dial_mode_summary = 2131492947;
    public static final int dual_mode_settings_gprs_settings = 2131492943;
    public static final int dual_mode_settings_gprs_settings_summary = 2131492944;
    public static final int dual_mode_settings_handover = 2131492948;
    public static final int dual_mode_settings_handover_summary = 2131492949;
    public static final int dual_mode_settings_log_level = 2131492940;
    public static final int dual_mode_settings_network_mode = 2131492941;
    public static final int dual_mode_settings_network_mode_summary = 2131492942;
    public static final int dual_mode_settings_voip_3g = 2131492945;
    public static final int edit = 2131493424;
    public static final int enter_name = 2131493520;
    /**
     * Two prefixes, enterprise_number_ and enterprise_numbers_, share one run from 2131492950 to
     * 2131492962. It starts with the plural call_through_number at 2131492950, pbx_dialin
     * 2131492951 and sim_switch 2131492952, then continues with the singular fields from callback
     * 2131492953 to call_reverse 2131492962.
     */
    public static final int enterprise_number_settings_add_new_number = 2131492960;
    public static final int enterprise_number_settings_call_reverse_number = 2131492962;
    public static final int enterprise_number_settings_callback_number = 2131492953;
    public static final int enterprise_number_settings_delete = 2131492961;
    public static final int enterprise_number_settings_desk_phone = 2131492958;
    public static final int enterprise_number_settings_exception_numbers = 2131492959;
    public static final int enterprise_number_settings_ims_cellular = 2131492956;
    public static final int enterprise_number_settings_ims_wlan = 2131492954;
    public static final int enterprise_number_settings_mtc_number = 2131492955;
    public static final int enterprise_number_settings_voice_mail_number = 2131492957;
    public static final int enterprise_numbers_settings_call_pbx_dialin_number = 2131492951;
    public static final int enterprise_numbers_settings_call_through_number = 2131492950;
    public static final int enterprise_numbers_settings_sim_switch_numer = 2131492952;
    public static final int eula_title = 2131493521;
    /**
     * Three separate factory reset texts exist. factory_reset is 2131493103, with
     * factory_reset_done one above at 2131493104. menu_factory_reset is 2131493082. The title and
     * choice pair in the prefixed block is 2131493174 and 2131493175.
     */
    public static final int factory_reset = 2131493103;
    public static final int factory_reset_done = 2131493104;
    public static final int favorites = 2131492878;
    public static final int favorites_add = 2131492879;
    public static final int feature_dnd_active = 2131492880;
    public static final int fibernetics_dtfm_config_files_full_path = 2131492896;
    public static final int field_not_set_alert = 2131493483;
    public static final int filtered_value = 2131493405;
    public static final int firmware_tampering_detected = 2131493500;
    public static final int gcm_config_file_full_path = 2131492897;
    public static final int gprs_off = 2131493096;
    /**
     * The handover settings fill 2131492963 through 2131492974. Each _example field is one above
     * its base: weak_wifi 2131492967 and 2131492968, strong_wifi 2131492969 and 2131492970, alpha
     * 2131492972 and 2131492973.
     */
    public static final int handover_settings_alpha = 2131492972;
    public static final int handover_settings_alpha_example = 2131492973;
    public static final int handover_settings_auto_handover = 2131492965;
    public static final int handover_settings_invalid_input = 2131492974;
    public static final int handover_settings_jitter = 2131492963;
    public static final int handover_settings_label = 2131492971;
    public static final int handover_settings_packet_loss = 2131492964;
    public static final int handover_settings_server_recommend_handover = 2131492966;
    public static final int handover_settings_strong_wifi = 2131492969;
    public static final int handover_settings_strong_wifi_example = 2131492970;
    public static final int handover_settings_weak_wifi = 2131492967;
    public static final int handover_settings_weak_wifi_example = 2131492968;
    /**
     * hotspot_authentication_reminder (2131493504) comes before sim_switch_alert_not_registered
     * (2131493505) and the missed-call run 2131493506 through 2131493508.
     */
    public static final int hotspot_authentication_reminder = 2131493504;
    public static final int ignore_battery_optimizations_needed_toast = 2131493525;
    /**
     * The im_ fields are spread out. im_settings is 2131493063 and im_host 2131493064, but
     * im_owner is 2131493444, im_host_not_set 2131493450 and im_msg_send_failure_not_registered
     * 2131493451.
     */
    public static final int im_host = 2131493064;
    public static final int im_host_not_set = 2131493450;
    public static final int im_msg_send_failure_not_registered = 2131493451;
    public static final int im_owner = 2131493444;
    public static final int im_settings = 2131493063;
    /**
     * Most licensing_settings fields take 2131493154 through 2131493160 (the settings entry, its
     * desc, imei, expire, key, key_label, server_based_licensing). cannot_read_license_agreement
     * is 2131493183, next to activation_request_activate, and install is 2131493421.
     */
    public static final int licensing_settings_cannot_read_license_agreement = 2131493183;
    public static final int licensing_settings_expire = 2131493157;
    public static final int licensing_settings_imei = 2131493156;
    public static final int licensing_settings_install = 2131493421;
    public static final int licensing_settings_key = 2131493158;
    public static final int licensing_settings_key_label = 2131493159;
    public static final int licensing_settings_server_based_licensing = 2131493160;
    public static final int limited_functionality = 2131493502;
    public static final int limited_functionality_popup = 2131493503;
    public static final int manually = 2131493429;
    /**
     * Each _label field here is one above its base: max_idx_spread 2131493070 and 2131493071,
     * max_loops 2131493072 and 2131493073.
     */
    public static final int max_idx_spread = 2131493070;
    public static final int max_idx_spread_label = 2131493071;
    public static final int max_loops = 2131493072;
    public static final int max_loops_label = 2131493073;
    public static final int maxi_mobile_config_file_full_path = 2131492906;
    public static final int measured_value = 2131493404;
    /**
     * The menu_ fields come in several runs. menu_dialer to menu_exit_dialog take 2131493078
     * through 2131493089; menu_native_dialer to menu_showDialpad take 2131493177 through
     * 2131493180; menu_viewContact, menu_sendTextMessage and menu_rssi_value take 2131493401
     * through 2131493403. menu_new_message is 2131493446 and menu_sendTrace 2131493452.
     */
    public static final int menuButtonHint = 2131493124;
    public static final int menu_call_type_preselection = 2131493084;
    public static final int menu_connect = 2131493085;
    public static final int menu_corporator_phonebook = 2131493083;
    public static final int menu_dialer = 2131493078;
    public static final int menu_exit = 2131493081;
    public static final int menu_exit_dialog = 2131493089;
    public static final int menu_factory_reset = 2131493082;
    public static final int menu_feature_download = 2131493087;
    public static final int menu_hide = 2131493080;
    public static final int menu_lcr_download = 2131493086;
    public static final int menu_native_dialer = 2131493177;
    public static final int menu_new_message = 2131493446;
    public static final int menu_noData_noFeature = 2131493179;
    public static final int menu_noFeature = 2131493178;
    public static final int menu_ota_download = 2131493088;
    public static final int menu_rssi_value = 2131493403;
    public static final int menu_sendTextMessage = 2131493402;
    public static final int menu_sendTrace = 2131493452;
    public static final int menu_settings = 2131493079;
    public static final int menu_showDialpad = 2131493180;
    public static final int menu_viewContact = 2131493401;
    /**
     * The misc_settings fields fill 2131492975 through 2131492980. https_port_summary (2131492979)
     * is one above https_port (2131492978).
     */
    public static final int misc_settings_call_reverse_enabled = 2131492980;
    public static final int misc_settings_https_port = 2131492978;
    public static final int misc_settings_https_port_summary = 2131492979;
    public static final int misc_settings_max_number_length = 2131492976;
    public static final int misc_settings_plus_replacement = 2131492975;
    public static final int misc_settings_protocols = 2131492977;
    /**
     * missed_call 2131493506, missed_calls 2131493507 and missed_calls_nr 2131493508 are
     * consecutive. They are followed by retry 2131493509 and start_chat 2131493510.
     */
    public static final int missed_call = 2131493506;
    public static final int missed_calls = 2131493507;
    public static final int missed_calls_nr = 2131493508;
    public static final int more_clients_alert_msg = 2131493481;
    public static final int move = 2131493431;
    public static final int name = 2131493425;
    public static final int network_quality = 2131493515;
    public static final int nfon_config_file_full_path = 2131492892;
    public static final int nfon_elephant_config_file_full_path = 2131492894;
    public static final int nfon_global_config_file_full_path = 2131492899;
    public static final int nfonneutral_config_file_full_path = 2131492893;
    public static final int no_callthrough_number_alert = 2131493091;
    public static final int no_suggestions = 2131493436;
    public static final int notification_callback = 2131493130;
    public static final int notification_feature_failure = 2131493131;
    public static final int notification_number_not_set = 2131493132;
    public static final int notification_ongoing_call_format = 2131493181;
    public static final int notification_wi_fi_lost = 2131493133;
    public static final int notifierf_internal_extention_length_not_set = 2131493090;
    public static final int onHold = 2131493121;
    public static final int ongoing = 2131493120;
    public static final int open_drawer = 2131493511;
    /**
     * The OTA download results run ota_download_succeed 2131493109, ota_download_failed
     * 2131493110, ota_empty 2131493111 and ota_empty_nfon 2131493112. The plain download_ results
     * take 2131493092 through 2131493094.
     */
    public static final int ota_download_failed = 2131493110;
    public static final int ota_download_succeed = 2131493109;
    public static final int ota_empty = 2131493111;
    public static final int ota_empty_nfon = 2131493112;
    public static final int ota_settings_download_confirmation = 2131493001;
    public static final int ota_settings_download_confirmation_summ = 2131493002;
    /**
     * The ota_settings fields fill 2131492930 through 2131492939. For username, password and url,
     * the label is one above the base (2131492933 and 2131492934, 2131492935 and 2131492936,
     * 2131492937 and 2131492938). For registrar the label is two above, 2131492932 against
     * 2131492930, because registrar_example takes 2131492931.
     */
    public static final int ota_settings_password = 2131492935;
    public static final int ota_settings_password_label = 2131492936;
    public static final int ota_settings_proxy = 2131492939;
    public static final int ota_settings_registrar = 2131492930;
    public static final int ota_settings_registrar_example = 2131492931;
    public static final int ota_settings_registrar_label = 2131492932;
    public static final int ota_settings_url = 2131492937;
    public static final int ota_settings_url_label = 2131492938;
    public static final int ota_settings_username = 2131492933;
    public static final int ota_settings_username_label = 2131492934;
    public static final int otgoung_call_type_selector_dialog_header = 2131493153;
    public static final int outcall_feature_text_in_incall_screen = 2131493125;
    public static final int outgoing_call = 2131493479;
    public static final int password = 2131493489;
    public static final int payphone = 2131493399;
    public static final int peak_threshold = 2131493075;
    public static final int please_hangup_manually = 2131493517;
    public static final int please_wait = 2131493414;
    public static final int prepare_call = 2131493480;
    public static final int private_num = 2131493398;
    public static final int quickdial = 2131493430;
    public static final int quickdial_no_name = 2131493427;
    public static final int quickdial_no_number = 2131493428;
    public static final int quitting = 2131493490;
    /**
     * The recentCalls_ fields editNumberBeforeCall through change_call_type fill 2131493390
     * through 2131493395. recentCalls_callNumber is apart from them at 2131493400, after
     * voicemail, unknown, private_num and payphone at 2131493396 through 2131493399.
     */
    public static final int recentCalls_addToContact = 2131493391;
    public static final int recentCalls_callNumber = 2131493400;
    public static final int recentCalls_change_call_type = 2131493395;
    public static final int recentCalls_deleteAll = 2131493393;
    public static final int recentCalls_editNumberBeforeCall = 2131493390;
    public static final int recentCalls_empty = 2131493394;
    public static final int recentCalls_removeFromRecentList = 2131493392;
    public static final int redirect_server_request_fail = 2131493407;
    public static final int redirect_server_wrong_pin = 2131493478;
    public static final int request_timeout = 2131493406;
    public static final int retry = 2131493509;
    public static final int roaming_handover_reminder = 2131493422;
    public static final int samubycom_config_file_full_path = 2131492903;
    public static final int security_mismatch = 2131493499;
    public static final int set_filter = 2131493513;
    public static final int setting_changed = 2131493105;
    /**
     * The settings_about_info fields fill 2131492990 through 2131492998, in the order about_info,
     * desc, software_version, build, build_date, configuration, last_update, update_never,
     * licenses. settings_about_info_copyright is far away at 2131493413.
     */
    public static final int settings_about_info = 2131492990;
    public static final int settings_about_info_build = 2131492993;
    public static final int settings_about_info_build_date = 2131492994;
    public static final int settings_about_info_configuration = 2131492995;
    public static final int settings_about_info_copyright = 2131493413;
    public static final int settings_about_info_desc = 2131492991;
    public static final int settings_about_info_last_update = 2131492996;
    public static final int settings_about_info_licenses = 2131492998;
    public static final int settings_about_info_software_version = 2131492992;
    public static final int settings_about_info_update_never = 2131492997;
    /**
     * settings_audio_separation is 2131493005 and its desc, spelled separatio, is one above at
     * 2131493006. Callers must name that desc field by its exact spelling.
     */
    public static final int settings_audio_separatio_desc = 2131493006;
    public static final int settings_audio_separation = 2131493005;
    public static final int settings_autostart = 2131492999;
    public static final int settings_autostart_desc = 2131493000;
    public static final int settings_disable = 2131493062;
    /**
     * A _desc field is not always one above its base. The network, misc, about_info and licensing
     * pairs are adjacent (2131492986 and 2131492987, for example). But settings_sip_settings is
     * 2131492983 while its desc is 2131493003, and settings_dual_mode_settings is 2131492985 while
     * its desc is 2131493004.
     */
    public static final int settings_dual_mode_settings = 2131492985;
    public static final int settings_dual_mode_settings_desc = 2131493004;
    public static final int settings_enable = 2131493061;
    public static final int settings_enterprise_numbers = 2131492981;
    public static final int settings_enterprise_numbers_desc = 2131492982;
    public static final int settings_feature_access_number = 2131493010;
    public static final int settings_jitter_buffer = 2131493009;
    public static final int settings_licensing_settings = 2131493154;
    public static final int settings_licensing_settings_desc = 2131493155;
    public static final int settings_misc_settings = 2131492988;
    public static final int settings_misc_settings_desc = 2131492989;
    public static final int settings_network_settings = 2131492986;
    public static final int settings_network_settings_desc = 2131492987;
    public static final int settings_not_saved = 2131493107;
    public static final int settings_operator_support_dialing = 2131493007;
    public static final int settings_ota_settings = 2131492984;
    /**
     * The codec fields run pref_voip_codec 2131493058, ilbc 2131493059 and ulaw 2131493060. They
     * are followed by settings_enable 2131493061 and settings_disable 2131493062.
     */
    public static final int settings_pref_voip_codec = 2131493058;
    public static final int settings_redirect_server_phone_number_label = 2131493057;
    public static final int settings_redirect_server_pin_label = 2131493065;
    public static final int settings_saved = 2131493106;
    public static final int settings_sip_settings = 2131492983;
    public static final int settings_sip_settings_desc = 2131493003;
    public static final int settings_voip_codec_ilbc = 2131493059;
    public static final int settings_voip_codec_ulaw = 2131493060;
    public static final int settings_voip_echo_cancellation = 2131493067;
    public static final int settings_voip_echo_cancellation_summary = 2131493068;
    /**
     * The SIM-related fields are split up. sim_switched_title, success, failure and choice take
     * 2131493161 through 2131493164. sim_not_ready is 2131493484, sim_switched_button_later
     * 2131493435 and sim_switch_alert_not_registered 2131493505.
     */
    public static final int sim_not_ready = 2131493484;
    public static final int sim_switch_alert_not_registered = 2131493505;
    public static final int sim_switched_button_later = 2131493435;
    public static final int sim_switched_choice = 2131493164;
    public static final int sim_switched_failure_title = 2131493163;
    public static final int sim_switched_success_title = 2131493162;
    public static final int sim_switched_title = 2131493161;
    /**
     * sip_features_number_label (2131493182) lies far from the other sip_ fields. The
     * sip_settings_ fields fill 2131492910 through 2131492917. port_label (2131492914) is one
     * above port (2131492913), but registrar_label (2131492912) is two above registrar because
     * registrar_example takes 2131492911.
     */
    public static final int sip_features_number_label = 2131493182;
    public static final int sip_no_connection = 2131493115;
    public static final int sip_or_gsm_GSM = 2131493118;
    public static final int sip_or_gsm_SIP = 2131493117;
    public static final int sip_or_gsm_title = 2131493116;
    /**
     * The registration states run sip_registered 2131493113, sip_unregistered 2131493114 and
     * sip_no_connection 2131493115. The sip_or_gsm title, SIP and GSM fields then take 2131493116
     * through 2131493118.
     */
    public static final int sip_registered = 2131493113;
    public static final int sip_settings_password = 2131492916;
    public static final int sip_settings_port = 2131492913;
    public static final int sip_settings_port_label = 2131492914;
    public static final int sip_settings_proxy = 2131492917;
    public static final int sip_settings_registrar = 2131492910;
    public static final int sip_settings_registrar_example = 2131492911;
    public static final int sip_settings_registrar_label = 2131492912;
    public static final int sip_settings_username = 2131492915;
    public static final int sip_unregistered = 2131493114;
    public static final int socket_time_out = 2131493119;
    public static final int sort = 2131493432;
    public static final int start = 2131493434;
    public static final int start_chat = 2131493510;
    public static final int sunrise_config_file_full_path = 2131492902;
    public static final int system_battery_optimization = 2131493526;
    /**
     * The tab_ fields fill 2131493408 through 2131493412 in the value order dialer, contacts,
     * history, features, presence. Name order lists features before history, so their places in
     * the list do not match their values.
     */
    public static final int tab_contacts = 2131493409;
    public static final int tab_dialer = 2131493408;
    public static final int tab_features = 2131493411;
    public static final int tab_history = 2131493410;
    public static final int tab_presence = 2131493412;
    public static final int telecom_italia_config_file_full_path = 2131492904;
    public static final int teles_config_file_full_path = 2131492895;
    public static final int timecloudcomms_config_file_full_path = 2131492908;
    public static final int trucco_sistemi_config_file_full_path = 2131492900;
    /**
     * unknown (2131493397) and unknownName (2131493123) are separate fields with unrelated values.
     */
    public static final int unknown = 2131493397;
    public static final int unknownName = 2131493123;
    public static final int unread_message = 2131493447;
    public static final int unread_messages = 2131493448;
    public static final int via = 2131493518;
    public static final int voice_messages = 2131493420;
    public static final int voicemail = 2131493396;
    public static final int voip_over_3g = 2131493519;
    /**
     * Three microphone-volume fields use unrelated values: voip_settings_mic_volumn 2131493066,
     * activate_dyn_mic_volume 2131493074 and call_card_menu_mic_volume 2131493487. The first keeps
     * its volumn spelling.
     */
    public static final int voip_settings_mic_volumn = 2131493066;
    public static final int warning = 2131493485;
    /**
     * The wifi_dialog fields run yes 2131493097, no 2131493098, title 2131493099 and content
     * 2131493100. Name order lists content first and yes last, the reverse of their values.
     */
    public static final int wifi_dialog_content = 2131493100;
    public static final int wifi_dialog_no = 2131493098;
    public static final int wifi_dialog_title = 2131493099;
    public static final int wifi_dialog_yes = 2131493097;
}
